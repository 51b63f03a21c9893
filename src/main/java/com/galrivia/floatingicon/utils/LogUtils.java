/*
 * Sends log messages to the application object when it implements LoggingCallback, passing the
 * priority along. Otherwise it falls back to android.util.Log. The five wrappers only fix the
 * priority to the matching Log constant.
 */
package com.galrivia.floatingicon.utils;

import android.content.Context;
import android.util.Log;

import com.galrivia.floatingicon.callbacks.LoggingCallback;

public class LogUtils {

    public static void Log(Context context, String TAG, String message, int priority) {
        if (context.getApplicationContext() != null && context.getApplicationContext() instanceof LoggingCallback) {
            ((LoggingCallback)context.getApplicationContext()).Log(TAG, message, priority);
        } else {
            // In this fallback the priority argument is ignored: every message is written at debug
            // level, including warn and error.
            Log.d(TAG, message);
        }
    }

    public static void debug(Context context, String TAG, String message) {
        Log(context, TAG, message, Log.DEBUG);
    }

    public static void verbose(Context context, String TAG, String message) {
        Log(context, TAG, message, Log.VERBOSE);
    }

    public static void warn(Context context, String TAG, String message) {
        Log(context, TAG, message, Log.WARN);
    }

    public static void error(Context context, String TAG, String message) {
        Log(context, TAG, message, Log.ERROR);
    }

    public static void info(Context context, String TAG, String message) {
        Log(context, TAG, message, Log.INFO);
    }

}
