/*
 * Logs a named event with no parameters to Firebase Analytics through the app-wide instance, after
 * writing a debug line; the two constants are event names for callers.
 */
package com.galrivia.emojidom.utils;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.galrivia.emojidom.MyApplication;

import org.slf4j.Logger;

public class FirebaseAnalyticsHelper {
    private static final Logger sLogger = LogUtils.getLogger(FirebaseAnalyticsHelper.class.getSimpleName());

    public static final String OPEN_COLLECTIONS_EVENT = "open_collections";
    public static final String OPEN_PACK_EVENT = "open_pack";

    public static void trackEvent(String event) {
        sLogger.debug("trackEvent() called with: event = [" + event + "]");
        FirebaseAnalytics firebaseAnalytics = MyApplication.getInstance().getFirebaseAnalytics();
        firebaseAnalytics.logEvent(event, null);
    }
}
