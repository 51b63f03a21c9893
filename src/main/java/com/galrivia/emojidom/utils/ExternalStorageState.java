/*
 * Reports whether external storage is mounted with read and write access by comparing the state
 * from Environment with MEDIA_MOUNTED, and logs the outcome at debug level.
 */
package com.galrivia.emojidom.utils;

import android.os.Environment;

public class ExternalStorageState {

    public static boolean isExternalStorageWritable(){
        final String state = Environment.getExternalStorageState();
        // A read-only mount or any other state counts as not writable.
        boolean externalStorageAvailable = Environment.MEDIA_MOUNTED.equals(state);
        LogUtils.getLogger(ExternalStorageState.class.getSimpleName()).debug(
                "External storage {} present and mounted at its mount point with read/write access",
                externalStorageAvailable ? "is" : "is NOT");
        return externalStorageAvailable;
    }
}
