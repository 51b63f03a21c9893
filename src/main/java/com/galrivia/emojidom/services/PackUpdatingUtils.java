package com.galrivia.emojidom.services;

import android.annotation.TargetApi;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.os.Build;

import com.galrivia.emojidom.MyApplication;
import com.galrivia.emojidom.preferences.PacksDataUpdatePreferencesUtil;
import com.galrivia.emojidom.utils.AppInfo;
import com.galrivia.emojidom.utils.LogUtils;

import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;

/**
 * Tells whether the local packs data is up to date and schedules the packs data update job
 * ({@link PacksDataUpdateJobServiceScheduler}) with the JobScheduler
 */
public class PackUpdatingUtils {

    private static final Logger sLogger = LogUtils.getLogger(PackUpdatingUtils.class);

    public static final int PACKS_DATA_UPDATE_JOB_SCHEDULER_ID = 45455;
    /**
     * Holds the time after which the packs data synced with the server is out of date
     */
    public static final long UPDATE_PERIOD_MILLIS = TimeUnit.DAYS.toMillis(1);

    private final PacksDataUpdatePreferencesUtil mPreferencesUtil;

    public PackUpdatingUtils(PacksDataUpdatePreferencesUtil preferencesUtil) {
        mPreferencesUtil = preferencesUtil;
    }

    /**
     * @return true if the packs data was synced with the server less than an update period ago
     */
    public boolean isDbUpToDate() {
        long syncDate = mPreferencesUtil.getPacksInfoSyncDate();
        boolean upToDate = syncDate > 0 && System.currentTimeMillis() - syncDate < UPDATE_PERIOD_MILLIS;
        sLogger.debug("isDbUpToDate() returned: " + upToDate);
        return upToDate;
    }

    /**
     * Schedules the packs data update an update period (plus this install's own shift) after the last update attempt
     */
    public static void scheduleNextPacksUpdate(Context context) {
        PacksDataUpdatePreferencesUtil preferencesUtil = MyApplication.getInstance().getPacksDataUpdatePreferencesUtil();
        long nextUpdateDate = preferencesUtil.getLastPacksUpdateAttemptDate() + UPDATE_PERIOD_MILLIS
                + preferencesUtil.getUpdatePeriodShift();
        schedulePacksUpdate(context, Math.max(0, nextUpdateDate - System.currentTimeMillis()));
    }

    /**
     * Schedules the packs data update to run as soon as the network is available
     */
    public static void scheduleFirstPacksDataUpdate(Context context) {
        schedulePacksUpdate(context, 0);
    }

    private static void schedulePacksUpdate(Context context, long delayMillis) {
        sLogger.debug("schedulePacksUpdate() called with: delayMillis = [" + delayMillis + "]");
        if (!AppInfo.hasLollipop()) {
            sLogger.debug("schedulePacksUpdate: JobScheduler is not available");
            return;
        }
        JobInfo jobInfo = new JobInfo.Builder(PACKS_DATA_UPDATE_JOB_SCHEDULER_ID,
                new ComponentName(context, PacksDataUpdateJobServiceScheduler.class))
                .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                .setPersisted(true)
                .setMinimumLatency(delayMillis)
                .build();

        boolean scheduled = getJobScheduler(context).schedule(jobInfo) == JobScheduler.RESULT_SUCCESS;
        sLogger.debug(scheduled ? "Packs data update job successfully scheduled" : "Failed to schedule packs data update job");
        MyApplication.getInstance().getPacksDataUpdatePreferencesUtil().savePacksUpdateScheduled(scheduled);
    }

    public static boolean isPackUpdateJobScheduled(Context context) {
        boolean scheduled = AppInfo.hasLollipop() && getPendingJob(context) != null;
        sLogger.debug("isPackUpdateJobScheduled() returned: " + scheduled);
        return scheduled;
    }

    public static void logPendingJobInfo(Context context) {
        JobInfo jobInfo = AppInfo.hasLollipop() ? getPendingJob(context) : null;
        if (jobInfo == null) {
            sLogger.debug("No packs data update job is pending");
        } else {
            sLogger.debug("Pending packs data update job: min latency {} ms, persisted {}",
                    jobInfo.getMinLatencyMillis(), jobInfo.isPersisted());
        }
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private static JobInfo getPendingJob(Context context) {
        for (JobInfo jobInfo : getJobScheduler(context).getAllPendingJobs()) {
            if (jobInfo.getId() == PACKS_DATA_UPDATE_JOB_SCHEDULER_ID) {
                return jobInfo;
            }
        }
        return null;
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private static JobScheduler getJobScheduler(Context context) {
        return (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
    }
}
