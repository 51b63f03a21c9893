/*
 * Checks that initialising app data while offline leaves the default images to a scheduled job,
 * and that the job waits until a network exists. The test keeps the current network, clears it,
 * runs InitAppDataTask and waits for the pending job. One run of the scheduler offline must return
 * false and ask to be rescheduled. A run after the network is restored must finish without a
 * reschedule and leave on disk exactly the media files flagged isDefault.
 */
package com.galrivia.emojidom.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.galrivia.emojidom.TestData;
import com.galrivia.emojidom.MyApplication;
import com.galrivia.emojidom.TestServer;
import com.galrivia.emojidom.models.structs.PacksDataStruct;
import com.galrivia.emojidom.tasks.InitAppDataTask;
import com.galrivia.emojidom.utils.FileHelper;
import com.galrivia.emojidom.utils.MediaContentHelper;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowConnectivityManager;

@RunWith(RobolectricTestRunner.class)
public class DefaultImagesDownloadJobServiceSchedulerTest {

    @Test
    public void firstStartOfflineSchedulesTheJobThatDownloadsTheDefaultImagesOnceOnline() throws Exception {
        // The test server must be up before the online run downloads.
        TestServer.start();
        MyApplication app = MyApplication.getInstance();
        ConnectivityManager connectivity = app.getSystemService(ConnectivityManager.class);
        // The current network is kept so it can be restored after the offline part.
        NetworkInfo online = connectivity.getActiveNetworkInfo();
        ShadowConnectivityManager network = shadowOf(connectivity);
        network.setActiveNetworkInfo(null);

        // Run with no network, the task must leave the download to the scheduled job.
        new InitAppDataTask(null, false, null).execute(false);
        JobScheduler jobs = app.getSystemService(JobScheduler.class);
        // The job appears only after the task has run, so the test polls for a pending job with
        // this id.
        JobInfo job = TestData.await(() -> jobs.getPendingJob(45454));
        assertEquals(DefaultImagesDownloadJobServiceScheduler.class.getName(), job.getService().getClassName());
        assertEquals(JobInfo.NETWORK_TYPE_ANY, job.getNetworkType());

        DefaultImagesDownloadJobServiceScheduler offlineRun =
                Robolectric.buildService(DefaultImagesDownloadJobServiceScheduler.class).create().get();
        // With no network, onStartJob returns false and flags a reschedule instead of starting
        // work.
        assertFalse(offlineRun.onStartJob(null));
        assertTrue(shadowOf(offlineRun).getIsRescheduleNeeded());

        network.setActiveNetworkInfo(online);
        DefaultImagesDownloadJobServiceScheduler run =
                Robolectric.buildService(DefaultImagesDownloadJobServiceScheduler.class).create().get();
        // true means the work goes on until the job is marked finished, so the test waits for
        // that.
        assertTrue(run.onStartJob(null));
        TestData.await(shadowOf(run)::getIsJobFinished);
        assertFalse(shadowOf(run).getIsRescheduleNeeded());
        PacksDataStruct packsData = app.getMediaContent().getPacksData();
        int bucket = MediaContentHelper.getBucket(MediaContentHelper.findEmojiMediaTypeStruct(packsData));
        // Each media file exists exactly when its item is a default one. The file name labels the
        // assertion when it fails.
        for (PacksDataStruct.MediaStruct media : packsData.allMedia) {
            File image = FileHelper.getMediaFile(media, bucket);
            assertEquals(image.getName(), media.isDefault, image.exists());
        }
    }
}
