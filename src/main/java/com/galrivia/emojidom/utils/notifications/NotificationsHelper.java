/*
 * Holds the intent extra key and values, channel IDs and notification IDs shared across the
 * notification classes. createChannels registers every app notification channel through each
 * class's own createChannel, using the application context.
 */
package com.galrivia.emojidom.utils.notifications;

import android.os.Build;
import android.support.annotation.RequiresApi;

import com.galrivia.emojidom.MyApplication;
import com.galrivia.floatingicon.utils.FloatingIconNotification;
import com.galrivia.floatingicon.utils.LogUtils;

public class NotificationsHelper {

    /**
     * Key of the intent extra whose value, such as ACTION_COINS_NOTIFICATION, tells the alarm
     * receiver which notification to publish.
     */
    public static final String ACTION = "action";
    public static final String ACTION_COINS_NOTIFICATION = "action_coins_notification";
    public static final String ACTION_NEW_CONTENT_NOTIFICATION = "action_new_content_notification";

    public static final String NOTIFICATION_CHANNEL_ID_COINS = "notification_channel_coins";
    public static final String NOTIFICATION_CHANNEL_ID_NEW_CONTENT = "notification_channel_id_new_content";
    /**
     * The channel ID is the channel's identity, so changing this string registers a new channel
     * and leaves the old one in place.
     */
    public static final String NOTIFICATION_CHANNEL_ID_DOWNLOAD_PROGRESS = "otification_channel_id_download_progress";

    /**
     * Each notification type has its own ID, so posting or cancelling one never replaces another.
     */
    public static final int NOTIFICATION_ID_NEW_CONTENT = 15701;
    public static final int NOTIFICATION_ID_COINS = 15700;
    public static final int NOTIFICATION_ID_DOWNLOAD_PROGRESS = 15702;

    @RequiresApi(api = Build.VERSION_CODES.O)
    public static void createChannels() {
        // Calling this more than once does not duplicate channels, since re-registering an
        // existing ID does not create a new one.
        MyApplication application = MyApplication.getInstance();
        LogUtils.debug(application, NotificationsHelper.class.getSimpleName(), "createChannels() called");
        CoinsNotification.createChannel(application);
        NewContentNotification.createChannel(application);
        ImageDownloadOngoingNotification.createChannel(application);
        FloatingIconNotification.createChannel(application);
    }
}
