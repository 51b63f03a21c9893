/*
 * Runs the periodic packs-data update end to end against the local test server. The job's service
 * class is read from the JobInfo pending in JobScheduler, so the test runs whatever service the
 * scheduled job names. The test calls that service's onStartJob directly, then waits for the new
 * pack, its icon file and the next scheduled job. Pack 201 is the marker: it is absent from the
 * bundled catalogue and expected after the update.
 */
package com.galrivia.emojidom.services;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.Context;

import com.galrivia.emojidom.MyApplication;
import com.galrivia.emojidom.R;
import com.galrivia.emojidom.TestData;
import com.galrivia.emojidom.TestServer;
import com.galrivia.emojidom.models.structs.PacksDataStruct;
import com.galrivia.emojidom.utils.FileHelper;
import com.galrivia.emojidom.utils.MediaContentHelper;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowJobService;

@RunWith(RobolectricTestRunner.class)
public class PacksDataUpdateJobServiceSchedulerTest {

    @Test
    public void scheduledJobUpdatesThePacksDataFromTheServerAndSchedulesTheNextUpdate() throws Exception {
        TestServer.start();
        MyApplication app = MyApplication.getInstance();
        TestData.importBundledPacksData();
        // Pack 201 must be missing before the job runs, so finding it afterwards shows the data
        // came from the server.
        assertNull(MediaContentHelper.findPackById(app.getMediaContent().getPacksData().packs, 201));

        // the app's start scheduled the update; the system runs the job's service when it is due
        JobScheduler jobScheduler = (JobScheduler) app.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        // A null here would mean the app's start never scheduled the update under this id.
        JobInfo job = jobScheduler.getPendingJob(PackUpdatingUtils.PACKS_DATA_UPDATE_JOB_SCHEDULER_ID);
        assertNotNull(job);
        JobService service = Robolectric.buildService(
                Class.forName(job.getService().getClassName()).asSubclass(JobService.class)).create().get();
        // The job is started with null JobParameters; a true result means its work goes on
        // asynchronously, so completion is polled through the shadow's job-finished flag.
        assertTrue(service.onStartJob(null));
        ShadowJobService shadowService = shadowOf(service);
        TestData.await(shadowService::getIsJobFinished);

        // The finished job must not have asked the system to reschedule it.
        assertFalse(shadowService.getIsRescheduleNeeded());
        PacksDataStruct packsData = app.getMediaContent().getPacksData();
        assertNotNull(MediaContentHelper.findPackById(packsData.packs, 201));
        // The icon file is resolved for the pixel size given by the desirablePackIconDimens
        // resource, the same size used to pick the icon data struct; the file is then polled with
        // TestData.await instead of being checked once.
        File newPackIcon = FileHelper.getPackIconFile(201, MediaContentHelper.getPackIconsDataStruct(packsData,
                app.getRes().getDimensionPixelSize(R.dimen.desirablePackIconDimens)));
        TestData.await(newPackIcon::exists);
        // A new PackUpdatingUtils built on the app's preferences util reads what the job
        // persisted. The next pending job must then have a minimum latency within one minute of
        // UPDATE_PERIOD_MILLIS; with a period of 86,400,000 ms, for example, it must exceed
        // 86,340,000 ms.
        assertTrue(new PackUpdatingUtils(app.getPacksDataUpdatePreferencesUtil()).isDbUpToDate());
        // the next update, scheduled once the job has finished
        TestData.await(() -> jobScheduler.getPendingJob(PackUpdatingUtils.PACKS_DATA_UPDATE_JOB_SCHEDULER_ID)
                .getMinLatencyMillis() > PackUpdatingUtils.UPDATE_PERIOD_MILLIS - 60_000);
    }
}
