package com.galrivia.emojidom.services;

import android.app.job.JobParameters;
import android.app.job.JobService;
import android.support.annotation.RequiresApi;

import com.galrivia.emojidom.listeners.FinishJobListener;
import com.galrivia.emojidom.tasks.PacksDataUpdateTriggeredInJobServiceThread;
import com.galrivia.emojidom.utils.LogUtils;
import com.galrivia.emojidom.utils.network.NetworkState;

import org.slf4j.Logger;

/**
 * JobScheduler service that updates the packs data, scheduled by {@link PackUpdatingUtils}.
 */
@RequiresApi(api = 21)
public class PacksDataUpdateJobServiceScheduler extends JobService implements FinishJobListener {

    private final Logger mLogger = LogUtils.getLogger(PacksDataUpdateJobServiceScheduler.class);

    /**
     * The worker thread running the update, null when no update is running
     */
    private PacksDataUpdateTriggeredInJobServiceThread mWorkerThread;

    /**
     * JobParameters instance is passed into Service callbacks and must be passed into JobService.jobFinished
     */
    private JobParameters mJobParameters;

    /**
     * Starts the update in a worker thread if the network is connected.
     *
     * @return true if the work continues executing in another thread, false if the job was finished immediately
     */
    @Override
    public boolean onStartJob(JobParameters jobParameters) {
        mLogger.debug("onStartJob() called");
        boolean startedWorkOnAnotherThread = false;

        mJobParameters = jobParameters;
        mWorkerThread = new PacksDataUpdateTriggeredInJobServiceThread(this);

        if (NetworkState.isConnected()) {
            mWorkerThread.start();
            startedWorkOnAnotherThread = true;
        } else {
            // notify JobManager that the work is finished and it should attempt to schedule the job again
            finishJobService(true);
        }

        mLogger.debug("onStartJob() returned: " + startedWorkOnAnotherThread);
        return startedWorkOnAnotherThread;
    }

    /**
     * The system may choose to stop the job at any point in its lifetime.
     *
     * @return always true, so that the job is rescheduled
     */
    @Override
    public synchronized boolean onStopJob(JobParameters jobParameters) {
        mLogger.debug("onStopJob() called");
        if (mWorkerThread != null) {
            mWorkerThread.interrupt();
        }
        return true;
    }

    /**
     * @param shouldReschedule true - the update failed and the system should retry it,
     *                         false - the update is done or was not needed, so the next one is scheduled.
     */
    @Override
    public void finishJobService(boolean shouldReschedule) {
        mLogger.debug("finishJobService() called with: retry = [" + shouldReschedule + "]");
        clearWorkerThread();
        jobFinished(mJobParameters, shouldReschedule);
        if (!shouldReschedule) {
            PackUpdatingUtils.scheduleNextPacksUpdate(this);
        }
    }

    private synchronized void clearWorkerThread() {
        mWorkerThread = null;
    }
}
