/*
 * Handles actions from the ongoing notification. An intent whose integer extra under
 * ACTION_CODE_KEY equals ACTION_CODE_CANCEL stops ImageDownloadIntentService. Any other code,
 * including a missing one, is only logged.
 */
package com.galrivia.emojidom.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.galrivia.emojidom.services.ImageDownloadIntentService;
import com.galrivia.emojidom.utils.LogUtils;

import org.slf4j.Logger;

/**
 * The BroadcastReceiver that handles actions on the OngoingNotification
 */
public class OngoingNotificationBroadcastReceiver extends BroadcastReceiver {

    /**
     * Intent extra key whose int value selects the action to perform.
     */
    public static final String ACTION_CODE_KEY = "action_code_key";

    public static final int ACTION_CODE_CANCEL = 2;

    public final Logger mLogger = LogUtils.getLogger(OngoingNotificationBroadcastReceiver.class.getSimpleName());

    @Override
    public void onReceive(Context context, Intent intent) {
        mLogger.debug("onReceive() called");

        if (intent == null) {
            mLogger.debug("onReceive: received intent is null");
            return;
        }

        // The extra defaults to -1 when it is absent, so an intent without a code lands in the
        // unsupported branch.
        int actionCode = intent.getIntExtra(ACTION_CODE_KEY, -1);
        if (ACTION_CODE_CANCEL == actionCode) {
            // stopService returns false when no matching service was running, and the log reports
            // which case happened.
            boolean result = context.stopService(new Intent(context, ImageDownloadIntentService.class));
            mLogger.debug("onReceive: an attempt to stop ImageDownloadIntentService, {}", result? " the service was stopped" : " the service was not stopped, is it still running?");
        } else {
            mLogger.debug("onReceive: the action code is not supported: {}", actionCode);
        }
    }
}
