/*
 * Builds and updates the progress notification for an image download. buildForegroundNotification
 * creates the notification, stores its builder, and returns the built Notification to the caller.
 * notifyProgress reuses that stored builder to repost under NOTIFICATION_ID_DOWNLOAD_PROGRESS, and
 * it does nothing until buildForegroundNotification has run. Tapping the notification opens
 * ActivityStartupMainFlow, and its Cancel button broadcasts to
 * OngoingNotificationBroadcastReceiver.
 */
package com.galrivia.emojidom.utils.notifications;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.annotation.RequiresApi;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;

import com.galrivia.emojidom.R;
import com.galrivia.emojidom.activities.ActivityStartupMainFlow;
import com.galrivia.emojidom.receivers.OngoingNotificationBroadcastReceiver;
import com.galrivia.emojidom.utils.AppInfo;

import static com.galrivia.emojidom.utils.notifications.NotificationsHelper.NOTIFICATION_CHANNEL_ID_DOWNLOAD_PROGRESS;
import static com.galrivia.emojidom.utils.notifications.NotificationsHelper.NOTIFICATION_ID_DOWNLOAD_PROGRESS;

public class ImageDownloadOngoingNotification {

    private final Context mContext;
    private final NotificationManagerCompat mNotificationManager;
    /**
     * Stays null until buildForegroundNotification runs; notifyProgress checks for this.
     */
    private NotificationCompat.Builder mNotificationBuider;

    public ImageDownloadOngoingNotification(Context context) {
        mContext = context;
        mNotificationManager = NotificationManagerCompat.from(mContext);
    }

    public Notification buildForegroundNotification() {
        NotificationCompat.Builder b = new NotificationCompat.Builder(mContext,
                NOTIFICATION_CHANNEL_ID_DOWNLOAD_PROGRESS);
        // The later setOngoing(false) overrides the earlier setOngoing(true), so the notification
        // is not marked ongoing and auto-cancel removes it when tapped.
        b.setContentTitle(mContext.getString(R.string.image_download_notification_title))
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setTicker(mContext.getString(R.string.image_download_notification_ticker))
                .setOngoing(true)
                .setAutoCancel(true)
                .setOngoing(false)
                .setPriority(Notification.PRIORITY_LOW)
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC);

        // Build the pending intent that will start the ui.
        Intent contentIntent = new Intent(mContext, ActivityStartupMainFlow.class);
        // SINGLE_TOP reuses the activity if it is already at the top of its task instead of
        // stacking another instance.
        contentIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // FLAG_UPDATE_CURRENT keeps any existing PendingIntent and replaces its extras with these.
        PendingIntent contentPending = PendingIntent.getActivity(mContext, 0, contentIntent,
                PendingIntent.FLAG_UPDATE_CURRENT);
        b.setContentIntent(contentPending);

        Intent cancelIntent = new Intent(mContext, OngoingNotificationBroadcastReceiver.class);
        // The int under "action_code_key" is the action code the receiver gets when Cancel is
        // pressed.
        cancelIntent.putExtra("action_code_key", 2);
        PendingIntent pendingCancel = PendingIntent.getBroadcast(mContext, 0, cancelIntent,
                PendingIntent.FLAG_UPDATE_CURRENT);
        // Icon 0 means the action has no icon; the label is the platform's localized cancel
        // string.
        b.addAction(0, mContext.getString(android.R.string.cancel), pendingCancel);

        // The builder is kept so later progress updates carry over the title, intents and Cancel
        // action.
        mNotificationBuider = b;
        return b.build();
    }

    /**
     * Returns early before Oreo, so createNotificationChannel only runs where channels exist.
     */
    public static void createChannel(Context context) {
        if (!AppInfo.hasOreo()) return;
        NotificationManager manager = context.getSystemService(NotificationManager.class);
        if (manager != null) createNotificationChannel(manager,
                NOTIFICATION_CHANNEL_ID_DOWNLOAD_PROGRESS, context);
    }

    public void cancelNotification() {
        if (mNotificationManager != null) {
            mNotificationManager.cancel(NOTIFICATION_ID_DOWNLOAD_PROGRESS);
        }
    }

    public void notifyProgress(int progress, int maxProgress) {
        if (mNotificationBuider != null) {
            // Indeterminate is false, so for example progress 3 with maxProgress 10 fills 30% of
            // the bar, and the message is formatted with 3 and 10. A maxProgress of 0 removes the
            // bar.
            mNotificationBuider.setProgress(maxProgress, progress, false);
            String message = mContext.getString(R.string.image_download_notification_message_in_notification,
                    progress, maxProgress);
            mNotificationBuider.setContentText(message);
            // Reposting under the same ID updates the existing notification in place.
            mNotificationManager.notify(NOTIFICATION_ID_DOWNLOAD_PROGRESS, mNotificationBuider.build());
        }
    }

    @RequiresApi(api = Build.VERSION_CODES.O)
    private static void createNotificationChannel(NotificationManager manager, String id, Context context) {
        CharSequence name = context.getString(R.string.notification_channel_download_content);
        int importance = NotificationManager.IMPORTANCE_LOW;
        NotificationChannel channel = new NotificationChannel(id, name, importance);
        manager.createNotificationChannel(channel);
    }
}
