// Stand-in for Crashlytics: accepts log lines and user details and sends nothing (log is hit for every app log line, so it does nothing).
package com.crashlytics.android;

import io.fabric.sdk.android.Kit;

public class Crashlytics extends Kit {

    public static void log(String message) {
    }

    public static void setUserEmail(String email) {
    }
}
