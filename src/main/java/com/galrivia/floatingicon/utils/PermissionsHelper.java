package com.galrivia.floatingicon.utils;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.support.annotation.Nullable;
import android.support.design.widget.Snackbar;
import android.support.v7.app.AlertDialog;
import android.view.View;

import com.galrivia.floatingicon.R;
import com.galrivia.floatingicon.preferences.FloatingIconPreferences;
import com.galrivia.floatingicon.services.FloatingIconService;

/**
 * Helper class for getting the permissions for UsageStats and Overlay drawing
 */
public class PermissionsHelper {
    private static final String TAG = "PermissionsHelper";

    /**
     * Use these request codes when showing own rationale from apps lishka fragments,
     * taking into account both permissions need
     */
    public static final int CHAIN_PERMISSION_REQUEST_CODE_USAGE_STATS = 1111;
    public static final int CHAIN_PERMISSION_REQUEST_CODE_OVERLAY = 1112;

    /**
     * Use these request codes when showing own rationale from apps lishka fragments,
     * taking into account only one permission need
     */
    public static final int SINGLE_PERMISSION_REQUEST_CODE_USAGE_STATS = 1113;
    public static final int SINGLE_PERMISSION_REQUEST_CODE_OVERLAY = 1114;


    @Nullable
    private AlertDialog mDialog;

    private final Activity mActivity;
    private final DialogInterface.OnCancelListener mOnCancelListener;


    public PermissionsHelper(final Activity activity, @Nullable final DialogInterface.OnCancelListener onCancelListener) {
        mActivity = activity;
        mOnCancelListener = onCancelListener;
    }

    /**
     * When the user chooses whether or not to show a small top icon near the image that he shares,
     * we want to check if we can do it and advise him to give permissions if we can`t
     * @param needUsageStats - do we need usage stats access
     * @param needDrawingPermission - do we need permission to draw over the screen
     * @param view - needed for snackbar to be shown from the calling fragment
     */
    @TargetApi(Build.VERSION_CODES.M)
    public void askUserAboutTopIconPermissions(final boolean needUsageStats, final boolean needDrawingPermission, final View view) {
        if (!(needUsageStats || needDrawingPermission)) {
            return;
        }

        // Both permissions are needed: the user goes to the usage stats screen first,
        // then to the overlay permission screen
        if (needUsageStats && needDrawingPermission) {
            final Intent intentForUsageStatsPermission = new Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS);
            if (intentForUsageStatsPermission.resolveActivity(mActivity.getPackageManager()) == null) {
                logDebug("There is no activity to handle usage status granting");
                Snackbar.make(view, R.string.no_usage_stats_activity_toast, Snackbar.LENGTH_SHORT).show();
            } else {
                try {
                    // Starting second activity will happen inside the handleOnActivityResult()
                    mActivity.startActivityForResult(intentForUsageStatsPermission, CHAIN_PERMISSION_REQUEST_CODE_USAGE_STATS);
                } catch (final ActivityNotFoundException e) {
                    LogUtils.error(mActivity.getApplicationContext(), TAG,
                            "ActivityNotFoundException was caught, despite the activity existing check : " + e.getMessage());
                } catch (final SecurityException e) {
                    LogUtils.error(mActivity.getApplicationContext(), TAG,
                            "Attempt to open Accessibility settings activity caused the exception: " + e);
                    // We really shouldn't just fail here. At least show how to do it manually
                    showDescriptionDialog();
                }
            }
        } else if (needUsageStats) {
            final Intent intentForUsageStatsPermission = new Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS);
            if (intentForUsageStatsPermission.resolveActivity(mActivity.getPackageManager()) == null) {
                logDebug("There is no activity to handle usage status granting");
                Snackbar.make(view, R.string.no_usage_stats_activity_toast, Snackbar.LENGTH_SHORT).show();
            } else {
                try {
                    // Executes when only usage status is needed
                    mActivity.startActivityForResult(intentForUsageStatsPermission, SINGLE_PERMISSION_REQUEST_CODE_USAGE_STATS);
                } catch (final ActivityNotFoundException e) {
                    LogUtils.error(mActivity.getApplicationContext(), TAG,
                            "ActivityNotFoundException was caught, despite the activity existing check : " + e.getMessage());
                } catch (final SecurityException e) {
                    LogUtils.error(mActivity.getApplicationContext(), TAG,
                            "Attempt to open Accessibility settings activity caused the exception: " + e);
                    // We really shouldn't just fail here. At least show howto do it manually
                    showDescriptionDialog();
                }
            }
        } else {
            // Only the draw over screen permission is needed
            final Intent intentForDrawOverScreen = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                    Uri.parse("package:" + mActivity.getPackageName()));
            if (intentForDrawOverScreen.resolveActivity(mActivity.getPackageManager()) == null) {
                logDebug("There is no activity to handle overlay permission granting");
                Snackbar.make(view, R.string.no_usage_stats_activity_toast, Snackbar.LENGTH_SHORT).show();
            } else {
                mActivity.startActivityForResult(intentForDrawOverScreen, SINGLE_PERMISSION_REQUEST_CODE_OVERLAY);
            }
        }
    }


    private void showDescriptionDialog() {
        if (mDialog != null && mDialog.isShowing()) {
            mDialog.cancel();
        }
        final AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(
                mActivity,
                R.style.OchatCustomAppCompatDialogStyleTheme);
        final String appName = mActivity.getString(R.string.app_name);
        final String descriptionMessage = mActivity.getString(R.string.grant_usage_access_permission_dialog_message, appName);
        mDialog = dialogBuilder
                .setTitle(R.string.grant_usage_access_permission_dialog_title)
                .setMessage(descriptionMessage)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialog, final int which) {
                        if (mOnCancelListener != null) {
                            mOnCancelListener.onCancel(dialog);
                        }
                    }
                })
                .create();
        mDialog.setCancelable(false);
        mDialog.show();
    }

    /**
     * Handles the result of the permission settings screens
     * @return true if the request code belongs to this helper
     */
    public boolean handleOnActivityResult(final int requestCode, final View view) {
        logDebug("handleOnActivityResult() called");
        if (requestCode == PermissionsHelper.CHAIN_PERMISSION_REQUEST_CODE_OVERLAY) {
            logDebug("CHAIN_PERMISSION_REQUEST_CODE_OVERLAY request code");
            checkAndPostUsageAccessGrantedFirebaseEvent();
            if (AppInfoHelper.hasMarshmallow()) {
                logDebug(Settings.canDrawOverlays(mActivity) ? "User granted draw overlays permission" : "User didn't grant draw overlays permission");
            }
            return true;
        } else if (requestCode == PermissionsHelper.CHAIN_PERMISSION_REQUEST_CODE_USAGE_STATS) {
            logDebug("CHAIN_PERMISSION_REQUEST_CODE_USAGE_STATS request code");
            handleUsageStatsPermissionScreenResult(view);
            return true;
        } else if (requestCode == PermissionsHelper.SINGLE_PERMISSION_REQUEST_CODE_USAGE_STATS) {
            /* Just a usage stats access permission */
            logDebug("SINGLE_PERMISSION_REQUEST_CODE_USAGE_STATS request code");
            // User is on the usage stats permission activity, but it wasn't chain event,
            // that's why we don't need to handle draw over screen permission
            checkAndPostUsageAccessGrantedFirebaseEvent();
            return true;
        } else if (requestCode == PermissionsHelper.SINGLE_PERMISSION_REQUEST_CODE_OVERLAY) {
            logDebug("SINGLE_PERMISSION_REQUEST_CODE_OVERLAY request code");
            if (AppInfoHelper.hasMarshmallow()) {
                logDebug(Settings.canDrawOverlays(mActivity) ? "User granted draw overlays permission" : "User didn't grant draw overlays permission");
            }
            return true;
        }
        return false;
    }

    private void logDebug(final String message) {
        LogUtils.debug(mActivity.getApplicationContext(), TAG, message);
    }

    @SuppressLint("InlinedApi")
    private void handleUsageStatsPermissionScreenResult(final View view) {
        final Context applicationContext = mActivity.getApplicationContext();
        final boolean isUsageStatsPermissionGranted = Utils.isUsageStatsEnabled(applicationContext);
        LogUtils.debug(mActivity.getApplicationContext(), TAG, "User " + (isUsageStatsPermissionGranted ?
                        "granted" : "did not grant") +
                        " UsageStats permission");
        if (!isUsageStatsPermissionGranted) {
            return;
        }

        final boolean doesNotNeedOverlayPermission = !(AppInfoHelper.hasMarshmallow() && !Settings.canDrawOverlays(applicationContext));
        LogUtils.debug(mActivity.getApplicationContext(), TAG, "Draw overlay permission " + (doesNotNeedOverlayPermission ?
                        "is" : "is not") +
                        " granted");
        if (!doesNotNeedOverlayPermission) {
            showDrawOverlayGrantingScreen(view);
        }
    }

    private void checkAndPostUsageAccessGrantedFirebaseEvent() {
        final Context applicationContext = mActivity.getApplicationContext();
        final boolean isUsageStatsEnabled = Utils.isUsageStatsEnabled(applicationContext);
        final boolean isFetchingUsageStatsIsSwitchedOff = !FloatingIconService.isFetchingUsageStatsEnabled(mActivity);
        final boolean isAnalyticsNeeded = isUsageStatsEnabled && isFetchingUsageStatsIsSwitchedOff;
        if (isAnalyticsNeeded) {
            FloatingIconPreferences.clearAppsForWhichTopIconIsNotNeeded(mActivity.getApplicationContext());
        }
    }

    @TargetApi(Build.VERSION_CODES.M)
    private void showDrawOverlayGrantingScreen(final View view) {
        final Intent intentForDrawOverScreen = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + mActivity.getPackageName()));
        if (intentForDrawOverScreen.resolveActivity(mActivity.getPackageManager()) == null) {
            logDebug("There is no activity to handle usage status granting");
            Snackbar.make(view, R.string.no_usage_stats_activity_toast, Snackbar.LENGTH_SHORT).show();
        } else {
            logDebug("Start activity to gain permission");
            mActivity.startActivityForResult(intentForDrawOverScreen, PermissionsHelper.CHAIN_PERMISSION_REQUEST_CODE_OVERLAY);
        }
    }

} //~ End of class PermissionsHelper
