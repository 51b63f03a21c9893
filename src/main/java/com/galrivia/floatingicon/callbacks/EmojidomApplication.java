package com.galrivia.floatingicon.callbacks;

/**
 * Implemented by the host application of the floating icon library
 */
public interface EmojidomApplication {

    /**
     * @return activity class to start on floating icon click, null to start the launcher activity
     */
    Class getClassToStartOnFloatingIconClick();
}
