/*
 * Drives a coin purchase from the user's request to its outcome and reports each step to the
 * hosting activity through OnPurchaseEventsListener. mPurchaseIntent marks a flow in progress.
 * launch sets it, then a network check and a confirmation dialog run, the coin balance is compared
 * with the price, and a background PurchaseTask sends the purchase. The flow ends when the intent
 * is cleared by finish, cancel, the dialog's cancel button or a price change. When coins are short
 * the intent is kept, so resume can retry from the balance check without asking again.
 */
package com.galrivia.emojidom.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.support.annotation.NonNull;
import android.widget.Toast;

import com.galrivia.emojidom.MyApplication;
import com.galrivia.emojidom.R;
import com.galrivia.emojidom.consts.Constants;
import com.galrivia.emojidom.database.MediaContent;
import com.galrivia.emojidom.models.PurchaseForCoinsIntent;
import com.galrivia.emojidom.preferences.Preference;
import com.galrivia.emojidom.utils.network.NetworkState;

import org.slf4j.Logger;

public class PurchaseFlowHelper {
    public static final String TAG = "PurchaseFlowHelper";

    private final Logger mLogger = LogUtils.getLogger(TAG);
    private final Activity mActivity;
    /**
     * Holds the activity itself, cast in the constructor, so every callback lands on the hosting
     * activity.
     */
    private OnPurchaseEventsListener mListener;
    private PurchaseForCoinsIntent mPurchaseIntent;


    public PurchaseFlowHelper(Activity activity) {
        mActivity = activity;

        try {
            // The activity must implement OnPurchaseEventsListener; otherwise the cast fails and
            // is rethrown with a message naming the activity and the required interface.
            mListener = (OnPurchaseEventsListener) activity;

        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement " + OnPurchaseEventsListener.class.getName());
        }

        mLogger.debug("New instance has been created for {} class", TAG);
    }

    /**
     * Start purchase flow
     *
     * @param intent (see {@link PurchaseForCoinsIntent} to find more info)
     */
    public void launch(@NonNull PurchaseForCoinsIntent intent) {
        mLogger.debug("Attempt to start purchase flow");
        mLogger.debug(intent.toString());

        // Only one flow runs at a time: a second launch while an intent is set is logged and
        // dropped, not queued.
        if (mPurchaseIntent != null) {
            mLogger.warn("Purchase is already in process and has not been finished yet");
            mLogger.warn(mPurchaseIntent.toString());

        } else {
            mPurchaseIntent = intent;

            reconfirmPurchaseIntent();
        }
    }

    /**
     * Resume previously started purchase flow
     */
    public void resume() {
        mLogger.debug("Resume purchase flow");

        // Does nothing unless a flow was started and has not ended. It skips the network check and
        // dialog and goes straight to the balance check.
        if (mPurchaseIntent != null)
            performPurchase();
    }

    /**
     * Cancel purchase flow
     */
    public void cancel() {
        mLogger.debug("Cancel purchase flow");

        // Only clears the intent and fires no listener callback. A PurchaseTask that has already
        // started still calls back in onPostExecute.
        mPurchaseIntent = null;
    }

    /**
     * Let the user cancel purchase flow
     */
    private void reconfirmPurchaseIntent() {
        if (!NetworkState.isConnected()) {
            Utils.showToast(R.string.no_inet);

            // With no connection the flow ends as failed, which calls onPurchaseFinished(false,
            // ...) with the intent's type and pack id and then clears the intent.
            finish(false);

            return;
        }

        String message = getReconfirmMessage();

        AlertDialog.Builder alertDialog = new AlertDialog.Builder(mActivity);

        // The dialog is not cancelable, so it ends only through one of its two buttons.
        alertDialog.setTitle(R.string.coins_purchase_reconfirm_dialog_title)
                .setMessage(message)
                .setCancelable(false)
                .setPositiveButton(R.string.request_new_dialog_ok, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        mLogger.debug("The user has confirmed the purchase.");

                        performPurchase();
                    }
                })
                .setNegativeButton(R.string.request_new_dialog_cancel, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        mLogger.debug("The user hasn't confirmed the purchase. Cancel it.");

                        // Declining ends the flow through onPurchaseCancel rather than
                        // onPurchaseFinished.
                        mPurchaseIntent = null;

                        mListener.onPurchaseCancel();
                    }
                });

        AlertDialog dialog = alertDialog.create();

        dialog.show();
    }

    private String getReconfirmMessage() {
        String message = MyApplication.getInstance().getString(
                R.string.coins_purchase_reconfirm_dialog_message,
                mPurchaseIntent.getTotalPrice());

        String message2 = MyApplication.getInstance().getString(
                R.string.coins_purchase_reconfirm_dialog_message_2);

        // Joins the price message and the second message with a newline into one dialog body.
        message = message.concat("\n");
        message = message.concat(message2);

        return message;
    }

    private void performPurchase() {
        mLogger.debug("Check coins amount");

        int coinsAmount = Preference.getCoinsAmount();

        int announcedPrice = mPurchaseIntent.getTotalPrice();

        // A negative delta is the shortfall: 30 coins against a price of 50 gives -20, which is
        // passed as is to onCoinsAbsence.
        int delta = coinsAmount - announcedPrice;

        if (delta < 0) {
            mLogger.debug("The user doesn't have enough coins.");

            // The intent is left set here, so isRunning stays true and resume can retry after the
            // user gets more coins.
            mListener.onCoinsAbsence(delta);

        } else {
            launchPurchase();
        }
    }

    private void launchPurchase() {
        mLogger.debug("Start purchase flow");

        new PurchaseTask().execute();
    }

    /**
     * Check if the purchase flow is in progress
     *
     * @return purchase flow's status (true if is in progress)
     */
    public boolean isRunning() {
        mLogger.debug("Is purchase flow in progress ? {}", mPurchaseIntent != null);

        return mPurchaseIntent != null;
    }

    /**
     * Finish purchase flow
     * @param success (status of the purchase)
     */
    private void finish(boolean success) {
        mLogger.debug("Purchase has been finished ({})", success ? "SUCCESS" : "FAILED");

        // Type and pack id are read before the intent is cleared. With no intent the listener gets
        // a null type and pack id -1.
        Constants.PurchaseType type = mPurchaseIntent != null ? mPurchaseIntent.getPurchaseType()
                : null;

        int packId = mPurchaseIntent != null ? mPurchaseIntent.getPackId() : -1;

        mListener.onPurchaseFinished(success, type, packId);

        mPurchaseIntent = null;
    }


    class PurchaseTask extends AsyncTask<Void, Void, String> {
        private final String TAG = PurchaseTask.class.getSimpleName();

        private Logger mLogger = LogUtils.getLogger(TAG);

        @Override
        protected void onPreExecute() {
            mLogger.debug("onPreExecute()");

            // onPreExecute and onPostExecute run on the UI thread, so the wait screen is shown
            // before the request and hidden before the result is handled.
            mListener.onShowWaitScreenRequest(true);

            super.onPreExecute();
        }

        @Override
        protected String doInBackground(Void... params) {
            mLogger.debug("doInBackground()");

            MediaContent mediaContent = MyApplication.getInstance().getMediaContent();

            // Runs off the UI thread and reads mPurchaseIntent as it stands at that moment.
            return PurchaseHelper.purchase(mPurchaseIntent, mediaContent);
        }

        @Override
        protected void onPostExecute(String result) {
            mLogger.debug("onPostExecute(), result : {}", result);

            mListener.onShowWaitScreenRequest(false);

            // Any result other than ok and price_changed ends the flow as failed. That includes
            // the failed status PurchaseHelper returns when there is no response.
            if ("ok".equals(result)) {
                finish(true);

            } else if ("price_changed".equals(result)) {
                Utils.showToast(R.string.price_changed, Toast.LENGTH_LONG);

                // A price change ends the flow without onPurchaseFinished; the listener hears of
                // it through onPriceChanged instead.
                mPurchaseIntent = null;

                mListener.onPriceChanged();
            } else {
                finish(false);
            }
        }
    }


    /**
     * Callbacks the hosting activity receives; onCoinsAbsence gets the negative difference between
     * the balance and the price.
     */
    public interface OnPurchaseEventsListener {
        void onShowWaitScreenRequest(boolean show);
        void onCoinsAbsence(int bannedAmount);
        void onPurchaseFinished(boolean success, Constants.PurchaseType type, int packId);
        void onPurchaseCancel();
        void onPriceChanged();
    }


}
