package com.galrivia.floatingicon.callbacks;

/**
 * Called when loading the apps list for the floating icon runs out of memory
 */
public interface OutOfMemoryErrorCallback {

    void askUserToRestartApp();
}
