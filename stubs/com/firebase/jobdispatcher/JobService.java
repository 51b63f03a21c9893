// Stand-in for Firebase JobDispatcher's JobService: a started Service that runs the job its driver names and reschedules it when jobFinished asks.
package com.firebase.jobdispatcher;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public abstract class JobService extends Service {

    /** @return true while the job goes on in another thread, until jobFinished */
    public abstract boolean onStartJob(JobParameters job);

    public abstract boolean onStopJob(JobParameters job);

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Job job = intent == null ? null : GooglePlayDriver.take(intent.getStringExtra(GooglePlayDriver.EXTRA_TAG));
        if (job == null || !onStartJob(job)) {
            stopSelf(startId);
        }
        return START_NOT_STICKY;
    }

    public final void jobFinished(JobParameters job, boolean needsReschedule) {
        if (needsReschedule) {
            Job retry = (Job) job;
            retry.mRetries++;
            new GooglePlayDriver(this).schedule(retry);
        }
        stopSelf();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
