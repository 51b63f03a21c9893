/*
 * Sends two Answers custom events, one for any user and one for new users. Each carries the
 * default locale as its device-language attribute. Both methods are static and keep no state, so
 * which one to send, and when, is up to the caller.
 */
package com.galrivia.emojidom.utils;

import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;

import java.util.Locale;

import org.slf4j.Logger;

public class FabricAnalyticsHelper {

    private static final Logger sLogger = LogUtils.getLogger(FabricAnalyticsHelper.class.getSimpleName());

    private static final String FABRIC_EVENT_USER_INFO = "User information";
    private static final String FABRIC_EVENT_NEW_USER_INFO = "New user information";
    private static final String FABRIC_ATTRIBUTE_DEVICE_LANGUAGE = "Device language";

    public static void sendUserInfoFabricEvent(){
        sLogger.debug("sendUserInfoFabricEvent() is called");
        CustomEvent event = new CustomEvent(FABRIC_EVENT_USER_INFO);
        // Locale.toString gives forms such as "en_US", so the region is included when the locale
        // has one.
        event.putCustomAttribute(FABRIC_ATTRIBUTE_DEVICE_LANGUAGE, Locale.getDefault().toString());
        Answers.getInstance().logCustom(event);
    }

    public static void sendNewUserInfoFabricEvent(){
        sLogger.debug("sendNewUserInfoFabricEvent() is called");
        CustomEvent event = new CustomEvent(FABRIC_EVENT_NEW_USER_INFO);
        event.putCustomAttribute(FABRIC_ATTRIBUTE_DEVICE_LANGUAGE, Locale.getDefault().toString());
        Answers.getInstance().logCustom(event);
    }

}
