/*
 * Posts the free-coins reminder notification and manages the alarm that schedules the next one.
 * triggerNotification builds the notification on the coins channel, posts it under
 * NOTIFICATION_ID_COINS, and then arms an alarm one hour later. The alarm path runs from
 * triggerNotificationAlarmDelay to triggerNotificationAlarmWhen. It first cancels any pending
 * coins alarm, then sets an RTC_WAKEUP alarm that broadcasts to DelayedNotificationPublisher with
 * the coins action extra. prepareIntentForAlarmManager builds that PendingIntent the same way
 * every time, so cancelDelayedNotification matches the alarm set earlier. On Oreo and later,
 * createChannel must run before posting so the channel exists.
 */
package com.galrivia.emojidom.utils.notifications;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.support.annotation.NonNull;
import android.support.annotation.RequiresApi;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;
import android.support.v4.content.ContextCompat;
import android.text.format.Time;

import com.galrivia.emojidom.MyApplication;
import com.galrivia.emojidom.R;
import com.galrivia.emojidom.receivers.DelayedNotificationPublisher;
import com.galrivia.emojidom.services.HandleNotificationClickService;
import com.galrivia.emojidom.utils.AppInfo;
import com.galrivia.emojidom.utils.LogUtils;

import java.util.Date;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;

import static com.galrivia.emojidom.utils.notifications.NotificationsHelper.NOTIFICATION_CHANNEL_ID_COINS;
import static com.galrivia.emojidom.utils.notifications.NotificationsHelper.NOTIFICATION_ID_COINS;

public class CoinsNotification {

    /**
     * Used both for the notification's LED and for the channel's light color on Oreo and later.
     */
    public static final int LIGHT_COLOR = Color.WHITE;

    private static Logger sLogger = LogUtils.getLogger(CoinsNotification.class.getSimpleName());

    /**
     * Sends notification with reminder that free coins are available
     */
    public static void triggerNotification() {
        sLogger.debug("triggerNotification() method was called");
        Context context = MyApplication.getInstance();
        // The LED blinks 1000 ms on and 1000 ms off, and auto-cancel removes the notification when
        // it is tapped. PRIORITY_LOW only applies before Oreo; from Oreo on, the channel's
        // IMPORTANCE_LOW governs.
        NotificationCompat.Builder builder =
                new NotificationCompat.Builder(context, NOTIFICATION_CHANNEL_ID_COINS)
                        .setContentTitle(getContentTitle(context))
                        .setContentText(context.getString(R.string.notif_unlock_coins))
                        .setSmallIcon(R.drawable.ic_ghost_white)
                        .setColor(ContextCompat.getColor(context, R.color.blue))
                        .setColorized(true)
                        .setAutoCancel(true)
                        .setOngoing(false)
                        .setPriority(Notification.PRIORITY_LOW)
                        .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                        .setLights(LIGHT_COLOR, 1000, 1000);
        // The click is handled by a service
        Intent clickIntent = new Intent(context, HandleNotificationClickService.class);
        // Request code 0 with no flags means an existing matching PendingIntent is reused
        // unchanged.
        PendingIntent clickPendingIntent = PendingIntent.getService(context, 0, clickIntent, 0);
        builder.setContentIntent(clickPendingIntent);
        // A fixed ID means each new post replaces any coins notification already shown, and
        // cancelNotification can remove it.
        int notifyID = NOTIFICATION_ID_COINS;
        NotificationManagerCompat notificationManager = NotificationManagerCompat.from(context);
        notificationManager.notify(notifyID, builder.build());
        sLogger.debug("Notification was posted");
        // Re-arms the alarm for 3,600,000 ms from now; this replaces whatever coins alarm was
        // pending.
        triggerNotificationAlarmDelay(TimeUnit.HOURS.toMillis(1));
    }

    @RequiresApi(api = Build.VERSION_CODES.O)
    public static void createChannel(Context context) {
        // NotificationChannel does not exist before Oreo, so older devices return here without
        // doing anything.
        if (!AppInfo.hasOreo()) return;
        // getSystemService can return null, in which case no channel is created.
        NotificationManager manager = context.getSystemService(NotificationManager.class);
        if (manager != null) createNotificationChannel(manager, NOTIFICATION_CHANNEL_ID_COINS, context);
    }

    @RequiresApi(api = Build.VERSION_CODES.O)
    private static void createNotificationChannel(NotificationManager manager, String id, Context context) {
        CharSequence name = context.getString(R.string.notification_channel_free_coins);
        int importance = NotificationManager.IMPORTANCE_LOW;
        // Registering again with the same ID does not create a second channel.
        NotificationChannel channel = new NotificationChannel(id, name, importance);
        channel.setLightColor(LIGHT_COLOR);
        manager.createNotificationChannel(channel);
    }

    @NonNull
    private static String getContentTitle(Context context) {
        // Recases the string so only the first letter is upper case, e.g. "FREE COINS" becomes
        // "Free coins". The string must be non-empty, because substring(0, 1) throws otherwise;
        // case mapping uses the default locale.
        String header = context.getString(R.string.more_free_coins_button);
        String firstLetter = header.substring(0, 1).toUpperCase();
        String restUrl = header.substring(1, header.length()).toLowerCase();
        header = firstLetter + restUrl;
        return header;
    }

    public static void cancelNotification() {
        sLogger.debug("Notification is cancelled, if any");
        Context context = MyApplication.getInstance();
        NotificationManagerCompat notificationManager = NotificationManagerCompat.from(context);
        // This only removes the posted notification; a pending alarm stays set until
        // cancelDelayedNotification runs.
        notificationManager.cancel(NOTIFICATION_ID_COINS);
    }

    private static AlarmManager getAlarmManager(Context context) {
        return (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
    }

    public static void triggerNotificationAlarmDelay(long delayInMillis) {
        sLogger.debug("Attempt to schedule alarm in {} ms", delayInMillis);
        Time time = new Time();
        time.setToNow();
        // Wall-clock epoch millis plus the delay, e.g. now T with a one-hour delay gives T +
        // 3,600,000. A zero or negative delay yields a time that is now or already past, which
        // AlarmManager fires promptly.
        long whenInMillis = time.toMillis(false) + delayInMillis;
        triggerNotificationAlarmWhen(whenInMillis);
    }

    /**
     * Set notification to be triggered at given time. The time should be UTC.
     */
    public static void triggerNotificationAlarmWhen(long whenInMillis) {
        // Cancelling first keeps at most one coins alarm pending.
        cancelDelayedNotification();
        sLogger.debug("Trigger notification alarm at {}", new Date(whenInMillis).toString());
        MyApplication application = MyApplication.getInstance();
        PendingIntent pendingIntent = prepareIntentForAlarmManager(application);
        // From KitKat on, set() may be deferred and batched, so setExact is used to keep the
        // requested time; before KitKat, set() was already exact.
        if (AppInfo.hasKitKat()) {
            // RTC_WAKEUP reads whenInMillis as wall-clock time and wakes the device when the alarm
            // fires.
            getAlarmManager(application).setExact(AlarmManager.RTC_WAKEUP, whenInMillis, pendingIntent);
        } else {
            getAlarmManager(application).set(AlarmManager.RTC_WAKEUP, whenInMillis, pendingIntent);
        }
    }

    private static PendingIntent prepareIntentForAlarmManager(Context context) {
        Intent alarmIntent = new Intent(context, DelayedNotificationPublisher.class);
        // The extra under ACTION tells the receiver which notification this alarm is for.
        alarmIntent.putExtra(NotificationsHelper.ACTION, NotificationsHelper.ACTION_COINS_NOTIFICATION);
        // FLAG_CANCEL_CURRENT discards any existing PendingIntent with the same request code and
        // intent, then makes a new one carrying the current extras.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, alarmIntent,
                PendingIntent.FLAG_CANCEL_CURRENT);
        return pendingIntent;
    }

    public static void cancelDelayedNotification() {
        sLogger.debug("Cancel notification alarms");
        MyApplication application = MyApplication.getInstance();
        // AlarmManager matches alarms by intent equality, meaning same component and request code
        // with extras ignored, so a freshly built PendingIntent cancels the one set earlier.
        getAlarmManager(application).cancel(prepareIntentForAlarmManager(application));
    }
}
