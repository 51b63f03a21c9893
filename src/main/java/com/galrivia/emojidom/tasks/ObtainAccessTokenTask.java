/*
 * Fetches an access token on a background AsyncTask while a main-thread Handler allows it 15
 * seconds, then reports success, failure or timeout to a listener. launch starts the timer and
 * then the task. If the token call throws UserRecoverableAuthException, onPostExecute opens the
 * recovery intent with startActivityForResult, and waits if the activity is stopped. The host must
 * forward onActivityResult, onActivityStart, onActivityStop and onActivityDestroy. A RESULT_OK
 * from recovery restarts the timer and the task, and mAfterRecovery makes a second recovery
 * request count as failure. The worker and main threads share mAuthTaskRunningInBkg, which the
 * timeout reads before it cancels.
 */
package com.galrivia.emojidom.tasks;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Handler;

import com.google.android.gms.auth.UserRecoverableAuthException;
import com.galrivia.emojidom.consts.Constants;
import com.galrivia.emojidom.utils.GoogleAnalyticsHelper;
import com.galrivia.emojidom.utils.LogUtils;
import com.galrivia.emojidom.utils.Utils;

import java.lang.ref.WeakReference;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;

public class ObtainAccessTokenTask {
    public final static String TAG = ObtainAccessTokenTask.class.getSimpleName();
    /**
     * Converted to 15000 ms when the timeout is posted in startTimeoutHandler.
     */
    public static final long TIME_LIMIT_SEC = 15;
    private static final int REQUEST_KEY = 400;

    public static final String USER_ACTION_NEEDED = "user_action_needed";
    public static final String AUTH_SUCCEEDED = "auth_succeeded";
    public static final String AUTH_FAILED = "auth_failed";
    public static final int REQUEST_CODE_USER_RECOVER = 401;

    private final Logger mLogger = LogUtils.getLogger(TAG);
    private Activity mActivity;
    private OnAccessTokenObtainListener mListener;


    private Handler mTimeoutHandler;
    private TimeoutRunnable mTimeoutRunnable;
    private AuthorizationTask mAuthTask;
    /**
     * Set only after a successful recovery. It turns a repeated USER_ACTION_NEEDED into
     * onTokenObtained(false) instead of reopening the recovery screen.
     */
    private boolean mAfterRecovery;
    /**
     * True only while doInBackground is inside the token call. It is written on the worker thread
     * and read by the timeout on the main thread.
     */
    private boolean mAuthTaskRunningInBkg;

    public ObtainAccessTokenTask(Activity activity) {
        mActivity = activity;
    }

    /**
     * Récupère le token
     * @param listener {@link OnAccessTokenObtainListener}
     */
    public void launch(OnAccessTokenObtainListener listener) {
        mListener = listener;
        // Reset so each new launch may show the recovery screen again.
        mAfterRecovery = false;
        // The timer starts before the task, so the 15 seconds cover the whole attempt.
        startTimeoutHandler();
        startAuthTask();
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        mLogger.debug("onActivityResult");
        if (REQUEST_CODE_USER_RECOVER == requestCode) {
            handleResults(resultCode);
        }
    }

    /**
     * On RESULT_OK the old task and timer are dropped and a new attempt gets a fresh 15-second
     * window. Any other result code reports failure at once.
     */
    private void handleResults(int resultCode) {
        if (resultCode == Activity.RESULT_OK) {
            mLogger.debug("Seems the user FIXED the issue");
            mAfterRecovery = true;

            cancelAuthTask();
            cancelTimeoutCheck();

            startTimeoutHandler();
            startAuthTask();
        } else {
            mListener.onTokenObtained(false);
        }
    }

    public void onActivityStart() {
        mLogger.debug("onActivityStart()");
        if (mAuthTask != null) {
            mAuthTask.setActivityStarted();
        }
    }

    public void onActivityStop() {
        mLogger.debug("onActivityStop()");
        if (mAuthTask != null) {
            mAuthTask.setActivityStopped();
        }
    }

    public void onActivityDestroy() {
        mLogger.debug("onActivityDestroy()");
        cancelAuthTask();
        cancelTimeoutCheck();
    }

    //
    // Auth Task
    //

    private void startAuthTask() {
        mAuthTask = new AuthorizationTask();
        mAuthTask.execute();
    }

    private void cancelAuthTask() {
        // Only a RUNNING task is cancelled and cleared. A finished task stays in mAuthTask, which
        // is why isAuthTaskRunning also checks mAuthTaskRunningInBkg.
        if (mAuthTask != null &&
                AsyncTask.Status.RUNNING == mAuthTask.getStatus()) {
            mAuthTask.cancel(true);
            mAuthTask = null;
        }
    }

    //
    // Timeout checks
    //

    private void startTimeoutHandler() {
        // new Handler() binds to the calling thread's looper, so this must be called from a looper
        // thread such as the activity's main thread.
        mTimeoutHandler = new Handler();
        mTimeoutRunnable = new TimeoutRunnable(this);
        mTimeoutHandler.postDelayed(mTimeoutRunnable, TimeUnit.SECONDS.toMillis(TIME_LIMIT_SEC));
    }

    private void cancelTimeoutCheck() {
        if (mTimeoutHandler != null) {
            mTimeoutHandler.removeCallbacks(mTimeoutRunnable);
            mTimeoutHandler = null;
        }
        mTimeoutRunnable = null;
    }

    /**
     * Static and holding only a WeakReference, so the pending delayed post does not keep this
     * object or its Activity reachable.
     */
    private static class TimeoutRunnable implements Runnable {
        private final WeakReference<ObtainAccessTokenTask> mTask;

        public TimeoutRunnable(ObtainAccessTokenTask task) {
            mTask = new WeakReference<>(task);
        }

        @Override
        public void run() {
            ObtainAccessTokenTask task = mTask.get();
            if (task != null) {
                task.abortAuthTask();
            }
        }
    }

    private boolean isAuthTaskRunning() {
        //noinspection SimplifiableIfStatement
        if (mAuthTask == null || !mAuthTaskRunningInBkg) {
            return false;
        }
        return true;
    }

    /**
     * Cancels the auth task if it is still running after {@link #TIME_LIMIT_SEC} seconds
     * and notifies the listener about the timeout.
     */
    private void abortAuthTask() {
        // A call that has already returned, failed or been cancelled is not reported as a timeout.
        if (!isAuthTaskRunning()) {
            return;
        }

        String message = String.format(Locale.US,
                "Token obtaining took more than %d seconds and was cancelled", TIME_LIMIT_SEC);
        GoogleAnalyticsHelper.trackEvent(Constants.AnalyticEvents.Category.DEBUG,
                Constants.AnalyticEvents.Action.TIME_TRACKING, message);

        // cancel(true) interrupts the worker. onPostExecute is then replaced by onCancelled, which
        // clears the running flag and the timer.
        mAuthTask.cancel(true);
        mLogger.warn("AuthTask was not finished after {} seconds. Cancel it", TIME_LIMIT_SEC);


        // The listener gets this instead of onTokenObtained for this attempt.
        mListener.onTokenObtainingTimeout();
    }

    //
    // Internals
    //


    public interface OnAccessTokenObtainListener {
        void onTokenObtained(boolean success);
        void onTokenObtainingTimeout();
    }

    /**
     * A non-static inner class, so it reads and writes the outer fields and calls
     * cancelTimeoutCheck directly.
     */
    private class AuthorizationTask extends AsyncTask<Void, Void, String> {
        private final Logger mLogger = LogUtils.getLogger(AuthorizationTask.class.getSimpleName());
        private Intent mUserRecoverIntent = null;
        private boolean mPaused;
        /**
         * Records a recovery launch that was put off while the activity was stopped, so
         * setActivityStarted can replay it.
         */
        private boolean mStartRecoveryActivity;

        @Override
        protected String doInBackground(Void... params) {
            mAuthTaskRunningInBkg = true;
            mLogger.debug("doInBackground");
            mLogger.debug("Check if the user is able to receive token via Google Play Services");
            String token;
            try {
                token = Utils.getAccessTokenUnsafeWithTimeLogging();
            } catch (UserRecoverableAuthException e) {
                mLogger.warn("Exception occurred but the user can recover it");
                mLogger.error("", e);

                // Kept so onPostExecute can start the recovery activity later on the main thread.
                mUserRecoverIntent = e.getIntent();
                mAuthTaskRunningInBkg = false;
                cancelTimeoutCheck();
                return USER_ACTION_NEEDED;
            }
            mAuthTaskRunningInBkg = false;
            cancelTimeoutCheck();
            // A null token without an exception maps to AUTH_FAILED.
            return (token != null) ? AUTH_SUCCEEDED : AUTH_FAILED;
        }

        @Override
        protected void onPostExecute(String result) {
            mLogger.debug("onPostExecute");
            if (!isCancelled()) {
                // Example: the first run throws, so it returns USER_ACTION_NEEDED and recovery
                // starts. After RESULT_OK the second run throws again, mAfterRecovery is true, and
                // success is false.
                if (USER_ACTION_NEEDED.equals(result) && !mAfterRecovery) {
                    startRecoveryActivity();
                } else {
                    boolean success = AUTH_SUCCEEDED.equals(result);
                    mLogger.debug("Done: token was obtained ? {}", success);
                    mListener.onTokenObtained(success);
                }
            }
            super.onPostExecute(result);
        }

        private void startRecoveryActivity() {
            mLogger.debug("Start recovering activity");

            // While the activity is stopped, the launch is only flagged and runs when
            // setActivityStarted is called.
            if (mPaused) {
                mLogger.debug("Fragment is paused, nothing to do at this moment");
                mStartRecoveryActivity = true;
            } else {
                mStartRecoveryActivity = false;
                mLogger.debug("Start recover activity");
                mActivity.startActivityForResult(mUserRecoverIntent, REQUEST_CODE_USER_RECOVER);
            }
        }

        @Override
        protected void onCancelled() {
            mAuthTaskRunningInBkg = false;
            mLogger.debug("onCancelled()");
            cancelTimeoutCheck();
            super.onCancelled();
        }

        public void setActivityStopped() {
            mPaused = true;
        }

        /**
         * Called from onActivityStart. It clears the pause and launches any recovery that was
         * deferred while stopped.
         */
        public void setActivityStarted() {
            mPaused = false;
            if (mStartRecoveryActivity) {
                startRecoveryActivity();
            }
        }
    }
}
