/*
 * Provides API-level checks, each true when the device runs that Android version or any newer one,
 * and builds a log line holding the start of the device's Android ID.
 */
package com.galrivia.emojidom.utils;

import android.os.Build;
import android.provider.Settings;

import com.galrivia.emojidom.MyApplication;

/**
 * Checks of the device API level and device info for the logs
 */
public class AppInfo {

    /**
     * Number of leading Android ID characters kept in the log line.
     */
    private static final int ANDROID_ID_SHORTENED_LENGTH = 8;

    public static boolean hasHoneycomb() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB;
    }

    public static boolean hasIceCreamSandwich() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH;
    }

    public static boolean hasJellyBean() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN;
    }

    public static boolean hasKitKat() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT;
    }

    public static boolean hasLollipop() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
    }

    public static boolean hasMarshmallow() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
    }

    public static boolean hasNougat() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.N;
    }

    public static boolean hasOreo() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.O;
    }

    /**
     * @return the first characters of the device's Android ID, for the logs
     */
    public static String getAndroidIdShortened() {
        String androidId = Settings.Secure.getString(MyApplication.getInstance().getContentResolver(),
                Settings.Secure.ANDROID_ID);
        // The null check covers an absent setting. IDs of 8 characters or fewer are kept whole,
        // and a 16-character ID is cut to its first 8.
        if (androidId != null && androidId.length() > ANDROID_ID_SHORTENED_LENGTH) {
            androidId = androidId.substring(0, ANDROID_ID_SHORTENED_LENGTH);
        }
        // When the ID is null, string concatenation puts the text "null" into the line.
        return "Android ID (shortened) : " + androidId;
    }
}
