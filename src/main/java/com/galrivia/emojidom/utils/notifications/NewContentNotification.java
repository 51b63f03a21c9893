/*
 * Posts a low-priority "new content" notification, but only between 9:00 and 20:00 local time;
 * outside that window it sets a wake-up alarm for the next 9:00 that broadcasts to
 * DelayedNotificationPublisher with the new-content action. triggerNotification checks the current
 * hour, then either doTriggerNotification builds and posts the notification under a fixed id, or
 * scheduleNotificationToNextRangeStart computes the next start time and registers the alarm. On
 * Oreo and later, createChannel must have run before a post, so that the channel the builder names
 * exists. cancelNotification removes a posted notification by the same fixed id. All members are
 * static, and the class keeps no state beyond its constants and logger.
 */
package com.galrivia.emojidom.utils.notifications;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Build;
import android.support.annotation.Nullable;
import android.support.annotation.RequiresApi;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;
import android.support.v4.content.ContextCompat;

import com.galrivia.emojidom.R;
import com.galrivia.emojidom.receivers.DelayedNotificationPublisher;
import com.galrivia.emojidom.utils.AppInfo;
import com.galrivia.emojidom.utils.LogUtils;

import java.util.Calendar;
import java.util.Date;

import org.slf4j.Logger;

import static com.galrivia.emojidom.utils.notifications.NotificationsHelper.NOTIFICATION_CHANNEL_ID_NEW_CONTENT;
import static com.galrivia.emojidom.utils.notifications.NotificationsHelper.NOTIFICATION_ID_NEW_CONTENT;

public class NewContentNotification {

    private static final int LIGHT_COLOR = Color.BLUE;
    private static final int LED_ON_DURATION_MS = 1000;
    /**
     * The LED blinks 1000 ms on and then 10000 ms off.
     */
    private static final int LED_OFF_DURATION_MS = LED_ON_DURATION_MS * 10;
    /**
     * The end hour is exclusive and the start hour inclusive, as compared in
     * isWithinNotificationTimeRange.
     */
    public static final int NOTIFICATION_RANGE_END_HOURS = 20;
    public static final int NOTIFICATION_RANGE_START_HOURS = 9;
    private static Logger sLogger = LogUtils.getLogger(NewContentNotification.class.getSimpleName());

    public static void triggerNotification(@Nullable Context context) {
        sLogger.debug("triggerNotification() is called");
        if (context == null) return;
        // The application context is used for both the notification and the alarm, so neither
        // holds on to the caller's context, which may be short-lived.
        Context appContext = context.getApplicationContext();

        if (isWithinNotificationTimeRange()) {
            doTriggerNotification(appContext);
        } else {
            sLogger.debug("Current time is out of the range for the notification, let's set alarm");
            scheduleNotificationToNextRangeStart(appContext);
        }
    }

    public static void cancelNotification(@Nullable Context context) {
        sLogger.debug("Notification is cancelled, if any");
        if (context == null) return;
        Context appContext = context.getApplicationContext();
        android.app.NotificationManager manager = (android.app.NotificationManager) appContext
                .getSystemService(Context.NOTIFICATION_SERVICE);
        if (manager == null) {
            sLogger.warn("Notification manager is null");
            return;
        }
        // Only a notification already posted is removed; an alarm set by
        // scheduleNotificationToNextRangeStart stays pending and can still fire later.
        manager.cancel(NOTIFICATION_ID_NEW_CONTENT);
    }

    private static void doTriggerNotification(Context context) {
        sLogger.debug("doTriggerNotification() called");

        NotificationCompat.Builder b =
                new NotificationCompat.Builder(context, NOTIFICATION_CHANNEL_ID_NEW_CONTENT)
                        .setContentTitle(context.getString(R.string.new_medias_available_message_text))
                        .setSmallIcon(R.drawable.ic_ghost_white)
                        .setColor(ContextCompat.getColor(context, R.color.blue))
                        .setColorized(true)
                        .setAutoCancel(true)
                        .setOngoing(false)
                        .setPriority(Notification.PRIORITY_LOW)
                        .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                        .setLights(LIGHT_COLOR, LED_ON_DURATION_MS, LED_OFF_DURATION_MS)
                        .setContentIntent(getPendingIntent(context));

        // Reusing one fixed id means a new post replaces an earlier new-content notification
        // rather than stacking beside it.
        int id = NOTIFICATION_ID_NEW_CONTENT;
        NotificationManagerCompat notificationManager = NotificationManagerCompat.from(context);
        notificationManager.notify(id, b.build());
        sLogger.debug("Notification was posted");
    }

    public static void createChannel(Context context) {
        // Channels exist only from API 26, so earlier versions skip this and rely on the builder's
        // priority instead.
        if (!AppInfo.hasOreo()) return;
        NotificationManager manager = context.getSystemService(NotificationManager.class);
        if (manager != null) createNotificationChannel(manager, NOTIFICATION_CHANNEL_ID_NEW_CONTENT, context);
    }

    @RequiresApi(api = Build.VERSION_CODES.O)
    private static void createNotificationChannel(NotificationManager manager, String id, Context context) {
        CharSequence name = context.getString(R.string.new_media_notification_setting_title);
        // Low importance matches the PRIORITY_LOW set on the builder, so the notification is
        // ranked the same way on devices before and after Oreo.
        int importance = NotificationManager.IMPORTANCE_LOW;
        NotificationChannel channel = new NotificationChannel(id, name, importance);
        channel.setLightColor(LIGHT_COLOR);
        // Creating a channel whose id already exists does not change its importance, so calling
        // this on every start is harmless.
        manager.createNotificationChannel(channel);
    }

    private static void scheduleNotificationToNextRangeStart(Context context) {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        if (alarmManager == null) {
            sLogger.warn("Alarm manager is null");
            return;
        }
        PendingIntent pendingIntent = prepareIntentForAlarmManager(context);
        if (pendingIntent == null) {
            sLogger.warn("Created pending intent is null");
        }
        long triggerTime = getTimeToTriggerNotification();
        // RTC_WAKEUP reads triggerTime as wall-clock millis and wakes the device. From KitKat on,
        // set is inexact, so delivery may come somewhat after 9:00.
        alarmManager.set(AlarmManager.RTC_WAKEUP, triggerTime, pendingIntent);
        sLogger.debug("Alarm was set to {}, now is {}", new Date(triggerTime).toString(), new Date().toString());
    }

    private static boolean isWithinNotificationTimeRange() {
        // Get current time in hours
        Calendar now = Calendar.getInstance();
        // For example, 8:59 gives hour 8 and is outside the range, 19:59 gives 19 and is inside,
        // and 20:00 gives 20 and is outside again.
        int currentHours = now.get(Calendar.HOUR_OF_DAY);
        boolean withinNotificationTimeRange = NOTIFICATION_RANGE_START_HOURS <= currentHours &&
                currentHours < NOTIFICATION_RANGE_END_HOURS;
        return withinNotificationTimeRange;
    }

    /**
     * Returns the system time in millis at which notification should be triggered
     */
    private static long getTimeToTriggerNotification() {
        // Get current time in hours
        Calendar timeNow = Calendar.getInstance();

        // Preparation: set hours and minutes that will be used to compare time
        Calendar timeToTriggerNotification = Calendar.getInstance();
        // Milliseconds are not reset, so the result keeps the current millisecond of the second.
        timeToTriggerNotification.set(Calendar.HOUR_OF_DAY, NOTIFICATION_RANGE_START_HOURS);
        timeToTriggerNotification.set(Calendar.MINUTE, 0);
        timeToTriggerNotification.set(Calendar.SECOND, 0);

        // Check if beginning of time range of current day is in the future (later on the time scale)
        // or in the past (earlier on the time scale). Compare dates of both times to avoid
        // situations like, for example, when now is 10pm, and beginning of the time range is 9am.
        if (timeToTriggerNotification.before(timeNow)) {
            // Add one day - change time to the beginning of the next day
            timeToTriggerNotification.set(Calendar.DAY_OF_YEAR,
                    timeToTriggerNotification.get(Calendar.DAY_OF_YEAR) + 1);
        }

        // For example, at 22:00 today's 9:00 is already past, so the alarm goes to 9:00 tomorrow;
        // at 7:30 today's 9:00 is kept. On the last day of the year, the default lenient Calendar
        // rolls the day past the end of the year into January.
        return timeToTriggerNotification.getTimeInMillis();
    }

    @Nullable
    private static PendingIntent prepareIntentForAlarmManager(Context context) {
        Intent alarmIntent = new Intent(context, DelayedNotificationPublisher.class);
        alarmIntent.putExtra(NotificationsHelper.ACTION, NotificationsHelper.ACTION_NEW_CONTENT_NOTIFICATION);
        // Request code 1 (not 0) keeps this alarm apart from the coins notification alarm,
        // which targets the same receiver (extras are not compared when matching pending intents)
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 1, alarmIntent,
                PendingIntent.FLAG_CANCEL_CURRENT);
        return pendingIntent;
    }

    private static PendingIntent getPendingIntent(Context context) {
        PackageManager pm = context.getPackageManager();
        Intent intent = pm.getLaunchIntentForPackage(context.getPackageName());
        if (intent != null) {
            // The extra lets the launched activity tell that it was opened from this notification.
            intent.putExtra("launched_via_notification", true);
        }
        // FLAG_UPDATE_CURRENT reuses an existing PendingIntent with request code 0 and replaces
        // its extras with this intent's.
        return PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }
}
