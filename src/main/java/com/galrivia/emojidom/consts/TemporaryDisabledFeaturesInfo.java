package com.galrivia.emojidom.consts;

/**
 * This helper simple class is useful for storing information about features that can be
 * temporary disabled, e.g. the floating icon
 */
public class TemporaryDisabledFeaturesInfo {
    public static final boolean FLOATING_ICON_FEATURE_ENABLED = true;
}
