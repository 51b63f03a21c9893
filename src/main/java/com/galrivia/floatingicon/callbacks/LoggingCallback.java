package com.galrivia.floatingicon.callbacks;

/**
 * Implemented by the host application to receive the logs of the floating icon library
 */
public interface LoggingCallback {

    /**
     * @param tag   logger tag
     * @param msg   message
     * @param level android log level ({@link android.util.Log#DEBUG} etc.)
     */
    void Log(String tag, String msg, int level);
}
