/*
 * Sends system broadcasts through the application and idles the main looper so the registered
 * receivers run. A locale change must bring back every notification channel deleted beforehand. A
 * push message must be written to the app log with its extras. A download-cancel broadcast with an
 * unknown action code must stop no service.
 */
package com.galrivia.emojidom.receivers;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Intent;
import android.os.Looper;

import com.galrivia.emojidom.MyApplication;
import com.galrivia.emojidom.utils.FileHelper;

import java.io.File;

import org.apache.commons.io.FileUtils;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The locale-change, push (GCM) and download-cancel receivers, reached as the system reaches them. */
@RunWith(RobolectricTestRunner.class)
public class SystemBroadcastReceiversTest {

    /**
     * Channel ids that are deleted first and then expected back after the locale change.
     */
    private static final String[] CHANNELS = {"notification_channel_coins", "notification_channel_id_new_content",
            "otification_channel_id_download_progress", "notification_channel_floating_icon_service"};

    private static void broadcast(Intent intent) {
        MyApplication.getInstance().sendBroadcast(intent);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void localeChangeRecreatesTheNotificationChannels() {
        NotificationManager notifications = MyApplication.getInstance().getSystemService(NotificationManager.class);
        for (String channel : CHANNELS) {
            // Deleting the channels first shows they are recreated by the locale-change handling,
            // not left over from the app's start.
            notifications.deleteNotificationChannel(channel);
            assertNull(notifications.getNotificationChannel(channel));
        }
        broadcast(new Intent(Intent.ACTION_LOCALE_CHANGED));
        for (String channel : CHANNELS) {
            assertNotNull(channel, notifications.getNotificationChannel(channel));
        }
    }

    @Test
    public void pushMessagesAreLoggedWithTheirExtras() throws Exception {
        broadcast(new Intent("com.google.android.c2dm.intent.RECEIVE")
                .addCategory("com.galrivia.emojidom").putExtra("message", "new packs"));
        // The receiver's output is read back from the app's log file.
        String log = FileUtils.readFileToString(new File(FileHelper.getLogFilePath()), "UTF-8");
        assertTrue(log.contains("Action: com.google.android.c2dm.intent.RECEIVE"));
        assertTrue(log.contains("message: new packs"));
    }

    @Test
    public void downloadCancelReceiverStopsNothingForAnotherActionCode() {
        MyApplication app = MyApplication.getInstance();
        while (shadowOf(app).getNextStoppedService() != null) {
            // services stopped by the app's start
        }
        // An action code other than the one that cancels downloads. No service may be stopped in
        // response.
        broadcast(new Intent(app, OngoingNotificationBroadcastReceiver.class).putExtra("action_code_key", 1));
        assertNull(shadowOf(app).getNextStoppedService());
    }
}
