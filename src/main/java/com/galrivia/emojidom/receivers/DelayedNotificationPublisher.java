/*
 * Receives alarm broadcasts that carry an "action" string extra and fires the matching coins or
 * new-content notification when its setting allows it. A null intent or an empty action is dropped
 * silently. A known action whose setting is off is not silently ignored: it falls through to the
 * unknown-action warning.
 */
package com.galrivia.emojidom.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.galrivia.emojidom.MyApplication;
import com.galrivia.emojidom.preferences.AppSettings;
import com.galrivia.emojidom.utils.LogUtils;
import com.galrivia.emojidom.utils.notifications.CoinsNotification;
import com.galrivia.emojidom.utils.notifications.NewContentNotification;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;

/**
 * Publishes notifications that were scheduled with an alarm.
 */
public class DelayedNotificationPublisher extends BroadcastReceiver {

    private Logger mLogger = LogUtils.getLogger(DelayedNotificationPublisher.class);

    @Override
    public void onReceive(Context context, Intent intent) {
        mLogger.debug("onReceive() called");
        if (intent == null) {
            return;
        }

        String action = intent.getStringExtra("action");
        if (StringUtils.isEmpty(action)) {
            return;
        }

        // Each branch returns after triggering, so at most one notification fires per broadcast.
        if ("action_coins_notification".equals(action) && AppSettings.isCoinsNotificationEnabled()) {
            CoinsNotification.triggerNotification();
            return;
        }
        if ("action_new_content_notification".equals(action) && AppSettings.isNewMediaNotificationAvailable()) {
            // The notification gets the application instance rather than the receiver's context.
            NewContentNotification.triggerNotification(MyApplication.getInstance());
            return;
        }
        mLogger.warn("Unknown action from the intent: " + action);
    }
}
