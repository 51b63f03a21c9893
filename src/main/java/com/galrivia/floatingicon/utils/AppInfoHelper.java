/*
 * Reports whether the device runs at least Lollipop (API 21), Marshmallow (API 23) or Oreo (API
 * 26), by comparing Build.VERSION.SDK_INT with the platform's version codes.
 */
package com.galrivia.floatingicon.utils;

import android.os.Build;

/**
 * Checks of the device API level
 */
public class AppInfoHelper {

    public static boolean hasLollipop() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
    }

    public static boolean hasMarshmallow() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
    }

    public static boolean hasOreo() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.O;
    }
}
