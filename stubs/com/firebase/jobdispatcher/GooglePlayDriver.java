// Stand-in for Firebase JobDispatcher's GooglePlayDriver: when a job is due (a main-looper Handler delayed by its window start or retry backoff) it starts the job's JobService with Context.startService.
package com.firebase.jobdispatcher;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

public final class GooglePlayDriver implements Driver {

    static final String EXTRA_TAG = "com.firebase.jobdispatcher.TAG";

    /** Scheduled jobs by tag, until their service takes them. */
    private static final Map<String, Job> sScheduled = new HashMap<>();

    private final Context mContext;
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());

    public GooglePlayDriver(Context context) {
        mContext = context.getApplicationContext();
    }

    @Override
    public void schedule(final Job job) {
        synchronized (sScheduled) {
            if (!job.mReplaceCurrent && sScheduled.containsKey(job.mTag)) {
                return;
            }
            sScheduled.put(job.mTag, job);
        }
        mMainHandler.postDelayed(() -> {
            synchronized (sScheduled) {
                if (sScheduled.get(job.mTag) != job) {
                    return; // replaced by a later job with its tag
                }
            }
            mContext.startService(new Intent(mContext, job.mService).putExtra(EXTRA_TAG, job.mTag));
        }, TimeUnit.SECONDS.toMillis(job.mRetries == 0
                ? job.mTrigger.mWindowStart : job.mRetryStrategy.backoffSeconds(job.mRetries)));
    }

    static Job take(String tag) {
        synchronized (sScheduled) {
            return sScheduled.remove(tag);
        }
    }
}
