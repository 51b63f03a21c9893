/*
 * Follows the startup screen of a returning user whose purchases include images not bundled with
 * the app. ImageDownloadIntentService is started, downloads every image of the user's pack and
 * marks owned images as loaded. Meanwhile the splash shows download progress and stays until the
 * service ends. The service runs in the foreground with the download-progress notification, and
 * its Cancel action stops it. Once the service is destroyed the notification is gone and the
 * splash moves on to the main screen.
 */
package com.galrivia.emojidom.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.galrivia.emojidom.TestData;
import com.galrivia.emojidom.MyApplication;
import com.galrivia.emojidom.R;
import com.galrivia.emojidom.activities.ActivityStartupMainFlow;
import com.galrivia.emojidom.activities.MainActivityMainFlow;
import com.galrivia.emojidom.models.structs.PacksDataStruct;
import com.galrivia.emojidom.preferences.Preference;
import com.galrivia.emojidom.utils.FileHelper;
import com.galrivia.emojidom.utils.MediaContentHelper;
import com.galrivia.emojidom.utils.notifications.NotificationsHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.IntentServiceController;

@RunWith(RobolectricTestRunner.class)
public class ImageDownloadIntentServiceTest {

    @Test
    public void startupRestoresPurchasedImagesUnderAnOngoingNotificationWithCancel() throws Exception {
        MyApplication app = MyApplication.getInstance();
        // The bundled packs data gives the pack list and the bucket used to build the expected
        // file paths.
        PacksDataStruct packsData = TestData.importBundledPacksData().getPacksData();
        TestData.registerUser("restore@example.com");  // owns pack 157 (images 1-4); only 1-2 are bundled
        TestData.returningUser();
        ActivityController<ActivityStartupMainFlow> startup = Robolectric.buildActivity(ActivityStartupMainFlow.class).setup();

        // The service start is only recorded, so the test waits for it and then runs the intent
        // itself.
        Intent start = TestData.await(() -> TestData.startedService(ImageDownloadIntentService.class));
        IntentServiceController<ImageDownloadIntentService> service =
                Robolectric.buildIntentService(ImageDownloadIntentService.class, start).create().handleIntent();

        int bucket = MediaContentHelper.getBucket(MediaContentHelper.findEmojiMediaTypeStruct(packsData));
        // Every image of the first pack, including the ones not bundled, must now be on disk as a
        // png in the emoji bucket.
        for (int mediaId : packsData.packs[0].mediaIDs) {
            assertTrue(FileHelper.getMediaFile(mediaId, "e", bucket, "png").exists());
        }
        assertTrue(Preference.isOwnedImagesLoaded());
        assertEquals("Downloading emoji: Frequently used",
                ((TextView) startup.get().findViewById(R.id.progressPercentageText)).getText().toString());
        assertNull(shadowOf(startup.get()).getNextStartedActivity());  // the splash waits for the service

        Notification ongoing = shadowOf(service.get()).getLastForegroundNotification();
        // The service is in the foreground under the download-progress notification id.
        assertEquals(NotificationsHelper.NOTIFICATION_ID_DOWNLOAD_PROGRESS, shadowOf(service.get()).getLastForegroundNotificationId());
        ongoing.actions[0].actionIntent.send();  // Cancel
        shadowOf(Looper.getMainLooper()).idle();
        Intent stopped;
        // Skips other services stopped along the way until the download service's own stop is
        // found.
        do {
            stopped = shadowOf(app).getNextStoppedService();
        } while (!ImageDownloadIntentService.class.getName().equals(stopped.getComponent().getClassName()));

        // The notification is checked only after destroying the service, and only then does the
        // splash go on to the main screen.
        service.destroy();
        assertTrue(shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications().isEmpty());
        Intent next = shadowOf(startup.get()).getNextStartedActivity();
        assertEquals(MainActivityMainFlow.class.getName(), next.getComponent().getClassName());
        // isRunning is reset once the service has ended.
        assertFalse(ImageDownloadIntentService.isRunning);
        startup.pause().stop().destroy();
    }
}
