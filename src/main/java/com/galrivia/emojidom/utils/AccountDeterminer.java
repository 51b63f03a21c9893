/*
 * Lets the user pick a Google account through the Play Services account picker and reports the
 * chosen name to a listener. triggerPickingAccount stores the listener and starts the picker for a
 * result. The hosting activity must forward onActivityResult to handleOnActivityResult, which
 * recognises this helper's request code. If no account comes back, a non-cancelable dialog
 * explains why one is needed, and its OK button starts the picker again with the same listener.
 * The flow therefore repeats until an account is picked. If no picker activity can be found, the
 * hosting activity is finished.
 */
package com.galrivia.emojidom.utils;

import android.accounts.AccountManager;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.app.AlertDialog;

import com.google.android.gms.common.AccountPicker;
import com.galrivia.emojidom.R;

import org.slf4j.Logger;

/**
 *
 * Simple helper to determine a device user's account.
 *
 */
public class AccountDeterminer {
    public static final String TAG = AccountDeterminer.class.getSimpleName();

    /**
     * Tells this helper's result apart from other results the activity receives, so it must not
     * clash with any other request code used by the same activity.
     */
    private static final int REQUEST_CODE_PICK_ACCOUNT = 151;

    private final Activity mActivity;
    private final Logger mLogger = LogUtils.getLogger(TAG);

    private OnAccountPickingListener mListener;

    public AccountDeterminer(Activity activity) {
        mActivity = activity;
    }

    /**
     * The function must be called from {@link android.app.Activity#onActivityResult(int, int, Intent)}
     * to handle response from the account picking activity.
     * @return true if the result is handled by this helper, false if the result is not relative to
     *         {@link #triggerPickingAccount(OnAccountPickingListener)}
     */
    public boolean handleOnActivityResult(int requestCode, int resultCode, Intent data) {
        // Results for other request codes are left to the caller, which can keep handling them.
        if (requestCode != REQUEST_CODE_PICK_ACCOUNT) {
            return false;
        }

        mLogger.debug("The user got back from the account picking activity");
        if (mListener != null) {
            // Only RESULT_OK with data counts as a pick, and the name is passed on even if the
            // extra is missing, in which case it is null. The account type is read only for
            // logging.
            if (resultCode == Activity.RESULT_OK  &&  data != null) {
                String accName = data.getStringExtra(AccountManager.KEY_ACCOUNT_NAME);
                String accType = data.getStringExtra(AccountManager.KEY_ACCOUNT_TYPE);
                mLogger.debug("Account picked: {} - {}", accName, accType);
                mListener.onAccountPicked(accName);
            } else {
                mLogger.debug("Account wasn't picked. Show the explanatory dialog");
                // The negative button gets no text, so it is not shown; with cancelable off, OK is
                // the only way out, and it restarts the picker.
                new AlertDialog.Builder(mActivity)
                        .setTitle(R.string.pick_account_explanatory_dialog_title)
                        .setMessage(R.string.pick_account_explanatory_dialog_message)
                        .setNegativeButton(null, null)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                triggerPickingAccount(mListener);
                            }
                        })
                        .setCancelable(false)
                        .show();
            }
        } else {
            mLogger.warn("The listener wasn't set");
        }

        return true;
    }

    public void triggerPickingAccount(OnAccountPickingListener listener) {
        mLogger.debug("triggerPickingAccount() called");

        // The listener is kept in a field so handleOnActivityResult and the retry from the dialog
        // can reach it later.
        mListener = listener;

        Intent intent = getChooseAccountIntent();
        try {
            mActivity.startActivityForResult(intent, REQUEST_CODE_PICK_ACCOUNT);
        } catch (ActivityNotFoundException exception) {
            mLogger.warn("Can't let the user pick accounts, probably because the device " +
                    "doesn't have appropriate Google Play Services version");
            // Without a picker no account can be obtained, so the activity is closed rather than
            // left waiting for a result that never comes.
            mActivity.finish();
        }
    }

    @NonNull
    private Intent getChooseAccountIntent() {
        // Restricts the choice to accounts of type com.google; with alwaysPromptForAccount set to
        // false, the picker may return a single matching account without prompting.
        return AccountPicker.newChooseAccountIntent(null, null, new String[]{"com.google"}, false, null, null, null, null);
    }


    public interface OnAccountPickingListener {
        /**
         * @param account the selected account or null if there is a problem to determine an account
         */
        void onAccountPicked(@Nullable String account);
    }
}
