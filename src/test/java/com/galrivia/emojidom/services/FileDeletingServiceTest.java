/*
 * Covers FileDeletingService in its two modes. Started with no extras, it sweeps the share
 * directory on external storage and the copied log file. All files are dated four hours back
 * except one at two hours, and only the old shared image and the log copy must go. Started through
 * triggerFileDeletionAlarm for a path that never reaches the gallery, it must schedule retries at
 * one, three and ten minutes and then stop. Calls for different paths each keep their own alarm.
 */
package com.galrivia.emojidom.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.text.format.Time;

import com.galrivia.emojidom.TestData;
import com.galrivia.emojidom.MyApplication;
import com.galrivia.emojidom.utils.FileHelper;

import java.io.File;
import java.time.Duration;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
public class FileDeletingServiceTest {

    @Test
    public void startWithoutExtrasClearsSharedFilesOlderThanThreeHoursAndTheMailedLogCopy() throws Exception {
        // Mounted, so the external storage path is usable by the service.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        File shareDir = new File(FileHelper.getExternalStoragePath(), "share_im");
        shareDir.mkdirs();
        File oldShare = new File(shareDir, "Screenshot_old.jpg");
        File newShare = new File(shareDir, "Emoji_new.png");
        File other = new File(shareDir, "notes.txt");
        File logCopy = new File(FileHelper.getExternalStoragePath(), FileHelper.LOG_FILE_NAME);
        for (File file : new File[]{oldShare, newShare, other, logCopy}) {
            assertTrue(file.createNewFile());
            // Four hours back puts every file past the three-hour limit. newShare is then moved to
            // two hours to fall inside it.
            file.setLastModified(System.currentTimeMillis() - TimeUnit.HOURS.toMillis(4));
        }
        newShare.setLastModified(System.currentTimeMillis() - TimeUnit.HOURS.toMillis(2));

        MyApplication app = MyApplication.getInstance();
        Robolectric.buildIntentService(FileDeletingService.class, new Intent(app, FileDeletingService.class))
                .create().handleIntent();
        assertFalse(oldShare.exists());
        assertFalse(logCopy.exists());
        assertTrue(newShare.exists());
        // An old file that is not a shared image is kept as well.
        assertTrue(other.exists());
    }

    @Test
    public void galleryRemovalIsRetriedAfterOneThreeAndTenMinutesThenGivenUp() throws Exception {
        MyApplication app = MyApplication.getInstance();
        ShadowAlarmManager alarms = shadowOf(app.getSystemService(AlarmManager.class));
        String path = new File(app.getFilesDir(), "Emoji_shared.png").getPath();  // never reaches the gallery
        Time clock = new Time();  // the clock that the service sets its alarms by
        clock.setToNow();
        // now is the base time that each expected trigger is added to.
        long now = clock.toMillis(false);
        FileDeletingService.triggerFileDeletionAlarm(app, path);

        for (long delayMinutes : new long[]{1, 3, 10}) {
            ShadowAlarmManager.ScheduledAlarm retry = alarms.getNextScheduledAlarm();
            // Each retry is due its delay after the previous attempt: now + 1 min, then now + 4
            // min, then now + 14 min.
            assertEquals(now + TimeUnit.MINUTES.toMillis(delayMinutes), retry.getTriggerAtMs());
            // The clock moves forward by the delay before the attempt, so the next alarm is
            // computed from the new time.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(delayMinutes));
            now += TimeUnit.MINUTES.toMillis(delayMinutes);
            retry.operation.send();
            Intent attempt = TestData.startedService(FileDeletingService.class);
            assertEquals(path, attempt.getStringExtra(FileDeletingService.PATH));
            // Handling the attempt fails to find the file in the gallery again, which leads to the
            // next retry.
            Robolectric.buildIntentService(FileDeletingService.class, attempt).create().handleIntent();
        }
        // After the ten-minute attempt no alarm is left, so the service has given up.
        assertNull(alarms.peekNextScheduledAlarm());

        // two shares in a row: each file keeps its own alarm
        FileDeletingService.triggerFileDeletionAlarm(app, path);
        FileDeletingService.triggerFileDeletionAlarm(app, path + ".2");
        // Two paths give two alarms, so the second share does not replace the first file's pending
        // alarm.
        assertEquals(2, alarms.getScheduledAlarms().size());
    }
}
