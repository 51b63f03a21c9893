/*
 * Logs each incoming GCM broadcast: first its action, then every extra as a key–value pair, or a
 * warning when the intent carries no extras.
 */
package com.galrivia.emojidom.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.galrivia.emojidom.utils.LogUtils;

import org.slf4j.Logger;

/**
 * Logs the GCM broadcast messages together with their extras.
 */
public class GcmBroadcastReceiver extends BroadcastReceiver {

    private static Logger sLogger = LogUtils.getLogger(GcmBroadcastReceiver.class.getSimpleName());

    @Override
    public void onReceive(Context context, Intent intent) {
        sLogger.debug("Received broadcast message!");

        final String action = intent.getAction();
        sLogger.debug("Action: {}", action);

        Bundle extras = intent.getExtras();
        if (extras == null) {
            sLogger.warn("NO extended data in receives intent");
        } else {
            // Values are read with the untyped Bundle.get, so extras of any type are logged
            // through their string form.
            for (String key: extras.keySet()) {
                sLogger.debug("{}: {}", key, extras.get(key));
            }
        }
    }

}
