package com.galrivia.emojidom.services;

import android.app.Service;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.IBinder;

import com.google.android.gms.auth.UserRecoverableAuthException;
import com.galrivia.emojidom.utils.LogUtils;
import com.galrivia.emojidom.utils.Utils;
import com.galrivia.emojidom.utils.network.NetworkState;

import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;

/**
 * Service to authorize user on Google Play Services at app startup.
 * The authorization is attempted up to {@link #RETRIES_AMOUNT_MAX} times, then the service stops itself.
 */
public class InitService extends Service {

    public static final long TIME_LIMIT_SEC_SECOND_ATTEMPT = 45;

    public static int TIME_DELAY_BETWEEN_ATTEMPTS_SEC = 60;

    public static int RETRIES_AMOUNT_MAX = 3;

    private final Logger mLogger = LogUtils.getLogger(InitService.class.getSimpleName());

    private AuthorizationTask mAuthTask;

    private Handler mTimeoutHandler = new Handler();
    private Handler mStartTaskHandler = new Handler();

    private boolean mTaskScheduled = false;
    private volatile int mRetriesAmount = 0;

    Runnable timeoutRunnable = new Runnable() {
        @Override
        public void run() {
            if (mAuthTask != null) {
                mAuthTask.cancel(true);
            }
            scheduleTokenObtaining();
        }
    };

    Runnable startTaskRunnable = new Runnable() {
        @Override
        public void run() {
            startTask();
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // schedule run for Task with retries interval if it wasn't already scheduled
        if (!mTaskScheduled) {
            mTaskScheduled = true;
            scheduleTokenObtaining();
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Launches new task after {@link #TIME_DELAY_BETWEEN_ATTEMPTS_SEC} seconds
     */
    private void scheduleTokenObtaining() {
        // if we have enough retries then stop service
        if (mRetriesAmount >= RETRIES_AMOUNT_MAX) {
            finish();
        } else {
            mRetriesAmount++;
            mStartTaskHandler.postDelayed(startTaskRunnable, TimeUnit.SECONDS.toMillis(TIME_DELAY_BETWEEN_ATTEMPTS_SEC));
        }
    }

    /**
     * Launches new task and schedules its cancellation after {@link #TIME_LIMIT_SEC_SECOND_ATTEMPT}
     */
    private void startTask() {
        // cancel task if it hasn't finished before next attempt time
        if (mAuthTask != null) {
            mAuthTask.cancel(true);
        }
        mAuthTask = new AuthorizationTask();
        mAuthTask.execute();
        mTimeoutHandler.postDelayed(timeoutRunnable, TimeUnit.SECONDS.toMillis(TIME_LIMIT_SEC_SECOND_ATTEMPT));
    }

    private void finish() {
        // remove delayed actions
        mTimeoutHandler.removeCallbacks(timeoutRunnable);
        mStartTaskHandler.removeCallbacks(startTaskRunnable);

        stopSelf();
    }

    class AuthorizationTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(Void... params) {
            mLogger.debug("Authorization task started");

            long start = System.currentTimeMillis();
            if (NetworkState.isConnected()) {
                // only if user has connection we can ask access token from Google Play services
                try {
                    Utils.getAccessTokenUnsafe();
                } catch (UserRecoverableAuthException e) {
                    mLogger.error("", e);
                }
            }
            mLogger.debug("Authorization task finished");
            mLogger.debug("Authorization task running took {} ms", System.currentTimeMillis() - start);
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            finish();
            super.onPostExecute(aVoid);
        }
    }

}
