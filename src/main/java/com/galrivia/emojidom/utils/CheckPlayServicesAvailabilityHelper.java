/*
 * Checks whether Google Play services can be used on the device and reports the outcome as a
 * boolean to the activity, which must implement OnPlayServicesListener. check() runs a first
 * check; handleGpsRecoveryResult() runs a second one after the user has gone through recovery. A
 * recoverable failure on a first check shows the library's error dialog. Preference keeps two
 * kinds of shared state across runs: a counter that limits how many dialogs are ever shown, and
 * per-status flags so each status is logged only once.
 */
package com.galrivia.emojidom.utils;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.galrivia.emojidom.preferences.Preference;

import org.slf4j.Logger;

public class CheckPlayServicesAvailabilityHelper {

    public static final String TAG = CheckPlayServicesAvailabilityHelper.class.getSimpleName();
    private final Logger mLogger = LogUtils.getLogger(TAG);

    /**
     * Passed to getErrorDialog as the request code of the recovery activity, so the host can
     * recognise that result and then call handleGpsRecoveryResult().
     */
    public static final int REQUEST_CODE_RECOVER_PLAY_SERVICES = 1;

    public static final String EVENT_W_GPS_AVAILABLE = "Google Play Services are available (SUCCESS)";
    public static final String EVENT_W_GPS_DISABLED = "Google Play Services have been disabled on this device (SERVICE_DISABLED)";
    public static final String EVENT_W_GPS_INVALID = "Google Play Services are not authentic (SERVICE_INVALID)";
    public static final String EVENT_W_GPS_UPDATE_REQUIRED = "Google Play Services' version is out of date (SERVICE_VERSION_UPDATE_REQUIRED)";
    public static final String EVENT_W_GPS_MISSING = "Google Play services is missing on this device (SERVICE_MISSING)";

    public interface OnPlayServicesListener{
        void onPlayServices(boolean status);
    }

    private Activity mActivity;
    private OnPlayServicesListener mListener;

    /**
     * The activity is both the context for the check and the receiver of results, so a wrong type
     * fails here with a clearer message rather than later.
     */
    public CheckPlayServicesAvailabilityHelper(Activity  activity){
        mActivity = activity;
        try {
            mListener = (OnPlayServicesListener )activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement " + OnPlayServicesListener.class.getName());
        }
    }

    public void check(){
        mLogger.debug("Start checking");
        checkPlayServicesAvailability(false);
    }

    /**
     * Passing true means a check that still fails reports false at once instead of showing the
     * dialog again, so the dialog cannot reopen in a loop.
     */
    public void handleGpsRecoveryResult() {
        mLogger.debug("Start checking after recovery");
        checkPlayServicesAvailability(true);
    }

    private void checkPlayServicesAvailability(boolean comingAfterRecovery){

        long start = System.currentTimeMillis();
        int playServicesAvailability = GooglePlayServicesUtil.isGooglePlayServicesAvailable(mActivity.getBaseContext());
        logPlayServicesCheckTime(start);

        boolean playServicesWorking = playServicesAvailability == ConnectionResult.SUCCESS;
        logResult(playServicesAvailability);

        if(playServicesWorking){
            // A success clears the dialog counter, so a later failure may show dialogs again.
            Preference.saveGooglePlayServiceDialogsAmount(0);
            mListener.onPlayServices(true);
        }else{
            // Only failures the library marks as user-recoverable get a dialog, and only on the
            // first pass; every other case reports false at once.
            if(GooglePlayServicesUtil.isUserRecoverableError(playServicesAvailability) && !comingAfterRecovery){
                showErrorDialog(playServicesAvailability);
            }else{
                mListener.onPlayServices(false);
            }
        }
    }

    private void logPlayServicesCheckTime(long start){
        long end = System.currentTimeMillis();
        long answerTime = end - start;
        mLogger.debug("Checking Google Play services availability took {} ms", answerTime);
    }

    private void logResult(int playServicesAvailability){
        // Status codes other than these five are not logged.
        switch (playServicesAvailability){
            case ConnectionResult.SUCCESS:
                logEvent(ConnectionResult.SUCCESS, EVENT_W_GPS_AVAILABLE);
                break;
            case ConnectionResult.SERVICE_DISABLED:
                logEvent(ConnectionResult.SERVICE_DISABLED, EVENT_W_GPS_DISABLED);
                break;
            case ConnectionResult.SERVICE_INVALID:
                logEvent(ConnectionResult.SERVICE_INVALID, EVENT_W_GPS_INVALID);
                break;
            case ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED:
                logEvent(ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED, EVENT_W_GPS_UPDATE_REQUIRED);
                break;
            case ConnectionResult.SERVICE_MISSING:
                logEvent(ConnectionResult.SERVICE_MISSING, EVENT_W_GPS_MISSING);
                break;
        }
    }

    private void logEvent(int statusEvent, String event){
        // The sent flag is stored per status code, so each status is logged at most once until the
        // stored flag is cleared.
        if(!Preference.wasGpsFlurryEventSent(statusEvent)){
            mLogger.debug(event);
            Preference.setGpsFlurryEventSent(statusEvent);
        }

    }

    void showErrorDialog(final int errorCode){
        int dialogsAmount = Preference.getGooglePlayServiceDialogsAmount();
        if(dialogsAmount < Preference.MAX_GPS_DIALOGS_AMOUNT){
            mLogger.debug("Show Google Play error dialog to the user");
            // The counter is raised before the dialog shows, so a dismissed dialog still counts.
            // For example, a stored 0 becomes 1 here.
            Preference.saveGooglePlayServiceDialogsAmount(dialogsAmount+1);
            Dialog errorDialog = GooglePlayServicesUtil.getErrorDialog(errorCode, mActivity, REQUEST_CODE_RECOVER_PLAY_SERVICES);
            // Only cancelling reports false here; if the user starts recovery, the outcome comes
            // back through the activity result instead.
            errorDialog.setOnCancelListener(new Dialog.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    mLogger.debug("Google Play error dialog was cancelled");
                    mListener.onPlayServices(false);
                }
            });
            errorDialog.show();
        }else{
            mLogger.debug("Google Play error dialog was already shown, so no need to show it again");
            // Once the limit is reached, failures are reported without any user prompt.
            mListener.onPlayServices(false);
        }
    }
}
