/*
 * Shows the state of an HD sticker download in the notification tray: an ongoing spinner while it
 * runs, then a separate result notification for success or an error. Both use id 0 but different
 * tags, so they are distinct notifications. Posting the result does not remove the spinner, so
 * callers must also call cancelIndeterminateProgress.
 */
package com.galrivia.emojidom.activities;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;

import com.galrivia.emojidom.R;

public class HdStickersNotification {
    /**
     * The tag together with id 0 identifies the spinner notification; cancel must use the same
     * pair.
     */
    private static final String NOTIFICATION_TAG = "HdStickersNotification";
    private NotificationManager mNotificationManager;
    private Context mContext;
    private static final String NOTIFICATION_PROGRESS_TAG = "HdStickersNotificationProgress";

    public HdStickersNotification(Context context) {
        mNotificationManager = (NotificationManager)
                context.getSystemService(Context.NOTIFICATION_SERVICE);

        mContext = context;
    }

    /**
     * The notification is ongoing and not auto-cancelled, so the user cannot dismiss it; it stays
     * until cancelIndeterminateProgress runs.
     */
    public void notifyIndeterminateProgress(){

        NotificationCompat.Builder mNotifyBuilder = new NotificationCompat.Builder(mContext);
        mNotifyBuilder.setContentTitle(mContext.getString(R.string.hd_stickers))
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setProgress(0, 0, true);

        Intent resultIntent = new Intent();

        PendingIntent notifyIntent = PendingIntent.getActivity(
                mContext,
                0,
                resultIntent,
                PendingIntent.FLAG_UPDATE_CURRENT
        );

        mNotifyBuilder.setContentIntent(notifyIntent);
        mNotifyBuilder.setAutoCancel(false)
                .setOngoing(true);

        mNotificationManager.notify(NOTIFICATION_TAG, 0, mNotifyBuilder.build());
    }

    /**
     * Removes only the spinner; a result notification posted under the other tag stays.
     */
    public void cancelIndeterminateProgress() {
        mNotificationManager.cancel(NOTIFICATION_TAG, 0);
    }

    public void notify(boolean errorOccurred, String message) {
        Intent resultIntent = new Intent();

        PendingIntent notifyIntent = PendingIntent.getActivity(
                mContext,
                0,
                resultIntent,
                PendingIntent.FLAG_UPDATE_CURRENT
        );

        NotificationCompat.Builder mNotifyBuilder = new NotificationCompat.Builder(mContext);
        mNotifyBuilder.setContentIntent(notifyIntent);

        // On error the generic title is kept and the message becomes the body; on success the body
        // is empty and the message is ignored.
        String title = errorOccurred ? mContext.getString(R.string.hd_stickers) :
                mContext.getString(R.string.HD_stickers_downloaded);

        String textContent = errorOccurred ? message : "";

        mNotifyBuilder.setContentTitle(title)
                .setContentText(textContent)
                .setProgress(0, 0, false)
                .setSmallIcon(R.drawable.ic_notification);
        mNotifyBuilder.setAutoCancel(true)
                .setOngoing(false);

        mNotificationManager.notify(NOTIFICATION_PROGRESS_TAG, 0, mNotifyBuilder.build());
    }
}
