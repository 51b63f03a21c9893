/*
 * Starts the Tapjoy SDK for the application, with SDK logging switched off both through TapjoyLog
 * and through the connect flags. Completion is reported through the notifier that is passed in.
 */
package com.galrivia.emojidom.utils;

import com.galrivia.emojidom.MyApplication;
import com.tapjoy.TapjoyConnect;
import com.tapjoy.TapjoyConnectNotifier;
import com.tapjoy.TapjoyLog;

import java.util.Hashtable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Class which handles all Tapjoy stuff
 */
public class TapjoyHelper {
    private static final String TAG = TapjoyHelper.class.getSimpleName();
    private static final Logger sLogger;

    static {
        sLogger = LoggerFactory.getLogger(TAG);
    }

    public static void initTapjoy(TapjoyConnectNotifier tapjoyInitCallback) {
        sLogger.debug("Tapjoy initialization started");

        TapjoyLog.enableLogging(false);

        Hashtable<String,String> flags = new Hashtable<>();
        flags.put("enable_logging", "false");

        // The notifier receives the result of the connect request, and the application instance
        // serves as the context.
        TapjoyConnect.requestTapjoyConnect(MyApplication.getInstance(), "YOUR_TAPJOY_APP_ID",
                "YOUR_TAPJOY_SECRET_KEY", flags, tapjoyInitCallback);
    }
}
