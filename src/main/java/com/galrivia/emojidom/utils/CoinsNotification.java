/*
 * Posts a free coins notification and keeps an alarm that later starts NotifyService.
 * triggerNotification builds and shows the notification, whose tap starts
 * HandleNotificationClickService, and then schedules the next alarm one hour ahead. Every
 * scheduling path goes through triggerNotificationAlarmWhen, which first cancels the pending
 * alarm, so at most one alarm from this class is pending at a time. All methods use the
 * application instance as their context.
 */
package com.galrivia.emojidom.utils;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.text.format.Time;

import com.galrivia.emojidom.MyApplication;
import com.galrivia.emojidom.R;
import com.galrivia.emojidom.services.HandleNotificationClickService;
import com.galrivia.emojidom.services.NotifyService;

import java.util.Date;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CoinsNotification {
    /**
     * The same id is used by notify and cancel, so a new notification replaces the previous one
     * instead of stacking.
     */
    public static final int NOTIFICATION_ID_COINS = 15700;
    private static Logger sLogger;

    static {
        sLogger = LoggerFactory.getLogger(CoinsNotification.class.getSimpleName());
    }

    private static NotificationManager getNotificationManager(Context context) {
        return (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    public static void triggerNotification() {
        sLogger.debug("triggerNotification() method was called");
        Context context = MyApplication.getInstance();
        NotificationCompat.Builder mNotifyBuilder = new NotificationCompat.Builder(context);

        String contentTitle = context.getString(R.string.more_free_coins_button);
        // Upper-cases the first character and lower-cases the rest, so "fREE COINS" becomes "Free
        // coins".
        contentTitle = contentTitle.substring(0, 1).toUpperCase()
                + contentTitle.substring(1, contentTitle.length()).toLowerCase();
        String contentText = context.getString(R.string.notif_unlock_coins);

        mNotifyBuilder.setContentTitle(contentTitle)
                .setContentText(contentText)
                .setSmallIcon(R.drawable.ic_notification);
        mNotifyBuilder.setAutoCancel(true)
                .setOngoing(false);

        Intent resultIntent = new Intent(context, HandleNotificationClickService.class);
        PendingIntent notifyIntent = PendingIntent.getService(context, 0, resultIntent, 0);
        mNotifyBuilder.setContentIntent(notifyIntent);

        // -1 is the ARGB int 0xFFFFFFFF, and the LED stays on for 1000 ms and off for 1000 ms.
        mNotifyBuilder.setLights(-1, 1000, 1000);
        getNotificationManager(context).notify(NOTIFICATION_ID_COINS, mNotifyBuilder.build());
        sLogger.debug("Notification was posted");

        // One hour converts to 3,600,000 ms, so each posted notification arms the next alarm.
        triggerNotificationDelay(TimeUnit.HOURS.toMillis(1));
    }

    public static void cancelNotification() {
        sLogger.debug("Notification is cancelled, if any");
        getNotificationManager(MyApplication.getInstance()).cancel(NOTIFICATION_ID_COINS);
    }

    private static AlarmManager getAlarmManager(Context context) {
        return (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
    }

    public static void triggerNotificationDelay(long millisDelay) {
        sLogger.debug("Attempt to schedule alarm in {} ms", millisDelay);

        // toMillis(false) gives the current wall-clock time, so a delay of 60,000 ms sets the
        // alarm one minute from now.
        Time time = new Time();
        time.setToNow();
        triggerNotificationAlarmWhen(time.toMillis(false) + millisDelay);
    }

    public static void triggerNotificationWhen(Date date) {
        triggerNotificationAlarmWhen(date.getTime());
    }

    private static void triggerNotificationAlarmWhen(long triggerAtMillis) {
        cancelDelayedNotification();
        sLogger.debug("Trigger notification alarm at {}", new Date(triggerAtMillis));
        Context context = MyApplication.getInstance();
        PendingIntent pIntent = prepareIntentForAlarmManager(context);
        // From KitKat on, set() may be deferred and batched by the system, so setExact keeps the
        // requested time.
        if (AppInfo.hasKitKat()) {
            getAlarmManager(context).setExact(AlarmManager.RTC_WAKEUP, triggerAtMillis, pIntent);
        } else {
            getAlarmManager(context).set(AlarmManager.RTC_WAKEUP, triggerAtMillis, pIntent);
        }
    }

    private static PendingIntent prepareIntentForAlarmManager(Context context) {
        Intent startIntent = new Intent(context, NotifyService.class);
        // The component and request code 0 are the same every time, so this intent matches the
        // alarm already set and cancelDelayedNotification can remove it. FLAG_CANCEL_CURRENT
        // replaces the old PendingIntent.
        return PendingIntent.getService(context, 0, startIntent, PendingIntent.FLAG_CANCEL_CURRENT);
    }

    public static void cancelDelayedNotification() {
        sLogger.debug("Cancel notification alarms");
        Context context = MyApplication.getInstance();
        getAlarmManager(context).cancel(prepareIntentForAlarmManager(context));
    }
}
