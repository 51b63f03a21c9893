/*
 * Tests the coins reminder that DelayedNotificationPublisher posts. Turning on the settings switch
 * schedules an alarm at the saved coins unlock date. Firing the alarm posts a notification on the
 * coins channel and re-arms it. Tapping the notification goes through
 * HandleNotificationClickService to the earn-coins screen, or to the startup screen if the user is
 * unregistered. The second test covers an unlock date already past, which posts at once, and the
 * switch turned off, which clears the alarm so that a late broadcast posts nothing.
 */
package com.galrivia.emojidom.receivers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Looper;
import android.preference.TwoStatePreference;

import com.galrivia.emojidom.TestData;
import com.galrivia.emojidom.MyApplication;
import com.galrivia.emojidom.activities.ActivityEarnCoinsSingleTask;
import com.galrivia.emojidom.activities.ActivitySettings;
import com.galrivia.emojidom.activities.ActivityStartupMainFlow;
import com.galrivia.emojidom.preferences.Preference;
import com.galrivia.emojidom.preferences.PreferenceEarningCoins;
import com.galrivia.emojidom.services.HandleNotificationClickService;
import com.galrivia.emojidom.utils.notifications.NotificationsHelper;

import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;

@RunWith(RobolectricTestRunner.class)
public class DelayedNotificationPublisherTest {

    private MyApplication mApp;
    private ShadowAlarmManager mAlarms;

    @Before
    public void setUp() {
        mApp = MyApplication.getInstance();
        mAlarms = shadowOf(mApp.getSystemService(AlarmManager.class));
    }

    /**
     * Opens the settings screen and returns its notifications switch. The looper is idled so the
     * settings fragment is attached before getFragments().get(0) reads it.
     */
    private TwoStatePreference coinsReminderSwitch() {
        ActivitySettings settings = Robolectric.setupActivity(ActivitySettings.class);
        shadowOf(Looper.getMainLooper()).idle();
        ActivitySettings.SettingsFragment fragment = (ActivitySettings.SettingsFragment)
                settings.getSupportFragmentManager().getFragments().get(0);
        return (TwoStatePreference) fragment.findPreference("pref_notifications_enabled");
    }

    @Test
    public void coinsReminderIsPostedAtTheUnlockTimeAndItsTapOpensEarnCoins() throws Exception {
        // Five hours ahead, so the alarm must be set for the future instead of firing at once.
        long unlockDate = System.currentTimeMillis() + TimeUnit.HOURS.toMillis(5);
        PreferenceEarningCoins.saveNextCoinsUnlockDate(unlockDate);
        Preference.setUserRegistered(true);

        // Turning the switch on starts the scheduling, so it must come after the unlock date is
        // saved.
        coinsReminderSwitch().setChecked(true);
        ShadowAlarmManager.ScheduledAlarm alarm = mAlarms.peekNextScheduledAlarm();
        assertEquals(unlockDate, alarm.getTriggerAtMs());
        // Fires the alarm without moving the clock. Idling lets the publisher run and post its
        // notification.
        mAlarms.fireAlarm(alarm);
        shadowOf(Looper.getMainLooper()).idle();

        Notification reminder = shadowOf(mApp.getSystemService(NotificationManager.class)).getNotification(NotificationsHelper.NOTIFICATION_ID_COINS);
        assertEquals("notification_channel_coins", reminder.getChannelId());
        assertEquals(1, mAlarms.getScheduledAlarms().size());  // re-armed for an hour later

        // Sending the content intent only starts the click service. Its recorded intent is then
        // run through handleIntent to see which activity it opens.
        reminder.contentIntent.send();
        Intent tap = TestData.startedService(HandleNotificationClickService.class);
        HandleNotificationClickService service =
                Robolectric.buildIntentService(HandleNotificationClickService.class, tap).create().handleIntent().get();
        Intent earnCoins = shadowOf(service).getNextStartedActivity();
        assertEquals(ActivityEarnCoinsSingleTask.class.getName(), earnCoins.getComponent().getClassName());
        // Exactly NEW_TASK plus CLEAR_TASK, so earn coins opens in a fresh task.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK, earnCoins.getFlags());

        Preference.setUserRegistered(false);  // not registered yet: the tap starts the app, which registers
        // The same tap intent is run again with the user unregistered. This time the started
        // activity is read from the application's shadow.
        Robolectric.buildIntentService(HandleNotificationClickService.class, tap).create().handleIntent();
        assertEquals(ActivityStartupMainFlow.class.getName(),
                shadowOf(mApp).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void reminderDueAlreadyIsPostedAtOnceAndTheSwitchOffStopsIt() {
        // One second in the past, so switching on must post at once instead of scheduling.
        PreferenceEarningCoins.saveNextCoinsUnlockDate(System.currentTimeMillis() - 1000);
        TwoStatePreference reminderSwitch = coinsReminderSwitch();
        reminderSwitch.setChecked(true);
        NotificationManager notifications = mApp.getSystemService(NotificationManager.class);
        // One notification is posted straight away.
        assertEquals(1, shadowOf(notifications).size());

        reminderSwitch.setChecked(false);
        // Switching off leaves no pending alarm.
        assertNull(mAlarms.peekNextScheduledAlarm());
        // Clears the posted notification, so the count afterwards shows only what the late
        // broadcast posts.
        notifications.cancelAll();
        // an alarm already on its way posts nothing once the reminder is off
        mApp.sendBroadcast(new Intent(mApp, DelayedNotificationPublisher.class).putExtra("action", "action_coins_notification"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, shadowOf(notifications).size());
    }
}
