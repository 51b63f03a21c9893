/*
 * Builds the ongoing notification for the floating-icon service and creates the channel it is
 * posted on. newNotification ties the notification to NOTIFICATION_CHANNEL_FLOATING_ICON_SERVICE,
 * and createChannel registers that channel; on Android O and later a notification on an
 * unregistered channel is not shown, so createChannel must run before the notification is posted.
 * Tapping the notification opens FloatingIconActivity in a fresh task. On O and later an extra
 * button opens the app's system details screen when some activity can handle it.
 */
package com.galrivia.floatingicon.utils;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.support.annotation.Nullable;
import android.support.annotation.RequiresApi;
import android.support.v4.app.NotificationCompat;

import com.galrivia.floatingicon.R;
import com.galrivia.floatingicon.activities.FloatingIconActivity;

public class FloatingIconNotification {
    /**
     * Fixed id, so posting again with it replaces the same notification instead of adding a new
     * one.
     */
    public static final int NOTIFICATION_ID_FLOATING_ICON_SERVICE = 157;
    public static final String NOTIFICATION_CHANNEL_FLOATING_ICON_SERVICE = "notification_channel_floating_icon_service";

    /**
     * Ongoing, so the user cannot swipe it away; the settings action is added only when the Oreo
     * check passes and an action could be built.
     */
    public static Notification newNotification(Context context) {
        NotificationCompat.Builder builder =
                new NotificationCompat.Builder(context, NOTIFICATION_CHANNEL_FLOATING_ICON_SERVICE)
                        .setOngoing(true)
                        .setSmallIcon(R.drawable.ic_ghost_white)
                        .setContentTitle(context.getString(R.string.floating_icon))
                        .setContentIntent(getNotificationContentIntent(context));
        // getNotificationSettingsAction is marked as needing API 26, so it is called only inside
        // this check; a null result just leaves the button out.
        if (AppInfoHelper.hasOreo()) {
            NotificationCompat.Action action = getNotificationSettingsAction(context);
            if (action != null)
                builder.addAction(action);
        }
        return builder.build();
    }

    @Nullable
    @RequiresApi(api = Build.VERSION_CODES.O)
    private static NotificationCompat.Action getNotificationSettingsAction(Context context) {
        Intent intentSettings =
                        new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
                        .setData(Uri.parse("package:" + context.getPackageName()))
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        PackageManager packageManager = context.getPackageManager();
        // A button is only worth adding if some activity resolves the details-settings intent;
        // otherwise null is returned and newNotification skips it.
        if (packageManager != null && intentSettings.resolveActivity(packageManager) != null) {
            // Request code 0 and no flags; getNotificationContentIntent also uses request code 0,
            // but with a different intent.
            PendingIntent intent =
                            PendingIntent.getActivity(context, 0, intentSettings, 0);
            return new NotificationCompat.Action
                    .Builder(0, context.getString(R.string.action_settings), intent)
                    .build();
        }
        return null;
    }

    private static PendingIntent getNotificationContentIntent(Context context) {
        Intent intent = new Intent(context, FloatingIconActivity.class);
        // CLEAR_TASK with NEW_TASK removes any existing task for the activity, so it starts at the
        // root of a new one.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        // Boolean extra under the key started_from_notification, marking launches that come from
        // the notification.
        intent.putExtra("started_from_notification", true);
        return PendingIntent.getActivity(context, 0, intent, 0);
    }

    /**
     * Safe to call repeatedly: creating a channel whose id already exists does not reset the
     * importance the user may have changed.
     */
    @RequiresApi(api = Build.VERSION_CODES.O)
    public static void createChannel(Context context) {
        NotificationManager mNotificationManager =
                context.getSystemService(NotificationManager.class);
        if (mNotificationManager == null)
            return;
        // The id of the channel.
        String id = NOTIFICATION_CHANNEL_FLOATING_ICON_SERVICE;
        // The user-visible name of the channel.
        CharSequence name = context.getString(R.string.floating_icon);
        // Minimum importance keeps the ongoing notification as unobtrusive as the system allows,
        // and setShowBadge(false) keeps it off the launcher badge.
        int importance = NotificationManager.IMPORTANCE_MIN;
        NotificationChannel mChannel = new NotificationChannel(id, name, importance);
        // Configure the notification channel.
        mChannel.setShowBadge(false);
        mNotificationManager.createNotificationChannel(mChannel);
    }

}
