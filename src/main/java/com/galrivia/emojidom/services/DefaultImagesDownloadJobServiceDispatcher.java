package com.galrivia.emojidom.services;

import com.firebase.jobdispatcher.JobParameters;
import com.firebase.jobdispatcher.JobService;
import com.galrivia.emojidom.listeners.FinishJobListener;
import com.galrivia.emojidom.tasks.DownloadDefaultImagesZipThread;
import com.galrivia.emojidom.utils.LogUtils;
import com.galrivia.emojidom.utils.network.NetworkState;

import org.slf4j.Logger;

/**
 * Firebase Job Dispatcher service that downloads the default images.
 */
public class DefaultImagesDownloadJobServiceDispatcher extends JobService implements FinishJobListener {


    private final Logger mLogger = LogUtils.getLogger(DefaultImagesDownloadJobServiceDispatcher.class);

    /**
     * The {@link DownloadDefaultImagesZipThread} worker thread instance. The default value is null.
     * It is reset to null by {@link #clearWorkerThread()} once the job is finished.
     */
    private DownloadDefaultImagesZipThread mWorkerThread;

    /**
     * JobParameters instance is passed into Service callbacks and must be passed into JobService.jobFinished
     */
    private JobParameters mJobParameters;

    /**
     * Starts the download in a worker thread if the network is connected.
     *
     * @return true if the work continues executing in another thread, false if the job was finished immediately
     */
    @Override
    public boolean onStartJob(JobParameters jobParameters) {
        mLogger.debug("onStartJob() called");
        boolean startedWorkOnAnotherThread = false;

        mJobParameters = jobParameters;
        mWorkerThread = new DownloadDefaultImagesZipThread(this);

        if (NetworkState.isConnected()) {
            // Start the download in the worker thread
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
     * @param jobParameters
     * @return always true, so that the job is rescheduled
     */
    @Override
    public synchronized boolean onStopJob(JobParameters jobParameters) {
        mLogger.debug("onStopJob() called");
        if (mWorkerThread != null) {
            mWorkerThread.interrupt();
        }

        boolean shouldReschedule = true;
        mLogger.debug("onStopJob() returned: " + shouldReschedule);
        return true;
    }

    /**
     * @param shouldReschedule true - the worker thread sent a notification that some work needs to be executed once again,
     *                         false the work was finished with success or permanent failure.
     */
    @Override
    public void finishJobService(boolean shouldReschedule) {
        mLogger.debug("finishJobService() called with: retry = [" + shouldReschedule + "]");
        clearWorkerThread();
        jobFinished(mJobParameters, shouldReschedule);
    }

    private synchronized void clearWorkerThread() {
        mWorkerThread = null;
    }
}
