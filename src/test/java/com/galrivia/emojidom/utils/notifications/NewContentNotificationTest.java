/*
 * Checks that new content found by an evening packs update is not announced at once but by an
 * alarm at 09:00 local time. It also checks that tapping the notification opens the startup
 * activity. The local hour is faked by changing the JVM's default time zone, since the
 * notification code reads Calendar. The @After method restores the zone saved when the test
 * instance was built, so later tests see the usual clock.
 */
package com.galrivia.emojidom.utils.notifications;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Looper;

import com.galrivia.emojidom.TestData;
import com.galrivia.emojidom.MyApplication;
import com.galrivia.emojidom.TestServer;
import com.galrivia.emojidom.activities.ActivityStartupMainFlow;
import com.galrivia.emojidom.services.PacksDataUpdateJobServiceScheduler;

import java.time.Instant;
import java.time.ZoneOffset;
import java.util.Calendar;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;

@RunWith(RobolectricTestRunner.class)
public class NewContentNotificationTest {

    /**
     * Captured when the instance is built, before any setLocalHour call, so restoreTimeZone can
     * put it back.
     */
    private final TimeZone mTimeZone = TimeZone.getDefault();

    /** The device's clock shows the hour given: the time zone is set so (NewContentNotification reads Calendar). */
    private static void setLocalHour(int hour) {
        // The offset lies in -12..+11, so the UTC hour plus the offset gives the wanted hour
        // modulo 24. For example, at 14:xx UTC and hour 22, floorMod(22-14+12, 24) - 12 = 8. At
        // 20:xx UTC and hour 9, floorMod(1, 24) - 12 = -11. Minutes still follow UTC.
        int offset = Math.floorMod(hour - Instant.now().atOffset(ZoneOffset.UTC).getHour() + 12, 24) - 12;
        // %+03d gives a sign and two digits, so the zone reads, for example, GMT+08:00 or
        // GMT-11:00.
        TimeZone.setDefault(TimeZone.getTimeZone(String.format("GMT%+03d:00", offset)));
    }

    @After
    public void restoreTimeZone() {
        TimeZone.setDefault(mTimeZone);
    }

    @Test
    public void newEmojisOfAnEveningUpdateAreAnnouncedAtNineAndTheTapOpensTheApp() throws Exception {
        TestServer.start();
        MyApplication app = MyApplication.getInstance();
        TestData.importBundledPacksData();  // the bundled catalogue; the server's has pack 201 with new emojis
        // The update job below therefore runs at 22:xx local time.
        setLocalHour(22);

        PacksDataUpdateJobServiceScheduler job = Robolectric.buildService(PacksDataUpdateJobServiceScheduler.class).create().get();
        // The job is started with null JobParameters, and its completion is polled through the
        // shadow.
        job.onStartJob(null);
        TestData.await(shadowOf(job)::getIsJobFinished);
        NotificationManager notifications = app.getSystemService(NotificationManager.class);
        // At 22:xx no new-content notification may be posted right away.
        assertNull(shadowOf(notifications).getNotification(NotificationsHelper.NOTIFICATION_ID_NEW_CONTENT));
        ShadowAlarmManager alarms = shadowOf(app.getSystemService(AlarmManager.class));
        // The next scheduled alarm must fall at exactly 09:00 in the faked zone and within the
        // next 12 hours; from 22:xx it is about 10 to 11 hours ahead.
        ShadowAlarmManager.ScheduledAlarm at9 = alarms.peekNextScheduledAlarm();
        Calendar alarmTime = Calendar.getInstance();
        alarmTime.setTimeInMillis(at9.getTriggerAtMs());
        assertEquals(9, alarmTime.get(Calendar.HOUR_OF_DAY));
        assertEquals(0, alarmTime.get(Calendar.MINUTE));
        long untilAlarm = at9.getTriggerAtMs() - System.currentTimeMillis();
        assertTrue(untilAlarm > 0 && untilAlarm < TimeUnit.HOURS.toMillis(12));

        // The clock is moved to 09:xx before the alarm fires, so the receiver sees the hour the
        // alarm was scheduled for.
        setLocalHour(9);
        alarms.fireAlarm(at9);
        shadowOf(Looper.getMainLooper()).idle();
        Notification newEmojis = shadowOf(notifications).getNotification(NotificationsHelper.NOTIFICATION_ID_NEW_CONTENT);
        // Sending the content intent must start ActivityStartupMainFlow with the
        // launched_via_notification extra set to true.
        newEmojis.contentIntent.send();
        Intent launch = shadowOf(app).getNextStartedActivity();
        assertEquals(ActivityStartupMainFlow.class.getName(), launch.getComponent().getClassName());
        assertTrue(launch.getBooleanExtra("launched_via_notification", false));
    }
}
