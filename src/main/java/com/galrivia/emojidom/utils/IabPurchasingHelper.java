/*
 * Runs an in-app purchase for one product through the Play Billing client, then records it with
 * the app's server and either consumes or acknowledges it. startPurchase stores the product and
 * listener, shows a progress dialog and checks whether the user already owns that SKU. An owned
 * purchase goes straight to the server sync; otherwise SKU details are queried and the billing
 * flow is launched. The billing result must be passed back in through onIabPurchaseFinished, which
 * syncs the first returned purchase. mProduct, mListener and mPurchasedEarlier are shared by every
 * step, and a new startPurchase call overwrites them.
 */
package com.galrivia.emojidom.utils;

import android.app.Activity;
import android.app.ProgressDialog;
import android.support.annotation.Nullable;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.galrivia.emojidom.R;
import com.galrivia.emojidom.consts.Constants;
import com.galrivia.emojidom.models.SyncIabPurchaseResponse;
import com.galrivia.emojidom.preferences.Preference;
import com.galrivia.emojidom.utils.network.HttpHelper;

import java.util.Collections;
import java.util.List;

import org.slf4j.Logger;

/**
 * This class is suitable for purchasing different In-App products such as extra coins, disabling ads, etc.
 * The purchased product may or may not be consumed.
 */
public class IabPurchasingHelper {
    /**
     * Also used as the logger name below.
     */
    public static final String TAG = "IabPurchasingHelper";

    private final Logger mLogger = LogUtils.getLogger(TAG);

    private Activity mActivity;
    /**
     * Set by the ownership check; when true, consume() buys the product again after consuming the
     * old purchase instead of finishing.
     */
    private boolean mPurchasedEarlier = false;
    /**
     * Product of the current flow; read by the ownership check, the SKU query and the post-sync
     * branch, so startPurchase must set it before any of them run.
     */
    private IabProduct mProduct;
    /**
     * Created lazily on first show and reused for every later show and dismiss.
     */
    private ProgressDialog mDialog;

    private final BillingClient mBillingClient;
    /**
     * Receives the outcome from finish; it must be set by startPurchase before any step that can
     * call finish.
     */
    private OnIabPurchaseFinishedListener mListener;

    /**
     * Describes what to buy: the Play SKU, a request code that no method in this class reads, and
     * whether the item is consumed after purchase so it can be bought again.
     */
    public static class IabProduct {
        private String mSku;
        private int mRequestCode;
        private boolean mConsumable;

        private IabProduct(String sku, int requestCode, boolean consumable) {
            mSku = sku;
            mRequestCode = requestCode;
            mConsumable = consumable;
        }

        /**
         * Coin packs are consumable, so the same pack can be bought repeatedly; SKU and request
         * code come from the pack constant.
         */
        public static IabProduct getInstanceForCoins(Constants.CoinsPack coinPack) {
            return new IabProduct(coinPack.sku, coinPack.requestCode, true);
        }

        /**
         * The no-ads product is non-consumable, so after the server sync it is acknowledged rather
         * than consumed.
         */
        public static IabProduct getInstanceForNoads() {
            return new IabProduct("no_ads2", 2300, false);
        }

        public String getSku() {
            return mSku;
        }

        public int getRequestCode() {
            return mRequestCode;
        }

        public boolean isConsumable() {
            return mConsumable;
        }
    }

    /**
     * The billing client is used as given; its connection is not set up here, and purchase() only
     * logs whether it is ready.
     */
    public IabPurchasingHelper(Activity activity, BillingClient billingClient) {
        mBillingClient = billingClient;
        mActivity = activity;
    }

    /**
     * Entry point of the flow; the dialog stays up until the SKU query returns or finish is
     * called.
     */
    public void startPurchase(IabProduct product, OnIabPurchaseFinishedListener listener) {
        mLogger.debug("Start purchasing flow for the product, sku: {}", product.getSku());
        mListener = listener;
        mProduct = product;

        // show loading progress dialog
        showProgressDialog();

        // Start purchasing flow from checking weather the product has been purchased earlier
        checkOwnership();
    }

    /**
     * Check if user purchased the product earlier
     */
    private void checkOwnership() {
        mLogger.debug("checkOwnership() called");
        // The result reaches CheckOwnershipTask.onPostExecute, which either syncs an existing
        // purchase or starts a new one.
        new CheckOwnershipTask().execute();
    }

    /**
     * Sync purchase with the backend server
     * @param purchase    the purchase to sync
     */
    private void syncWithServer(Purchase purchase) {
        mLogger.debug("syncWithServer()");
        // A null first entry from onIabPurchaseFinished ends the flow as a failure here instead of
        // starting the sync.
        if (purchase == null) {
            mLogger.warn("Purchase is NULL");
            finish(false);
        } else {
            mLogger.debug(purchase.toString());
            mLogger.debug("Original Json: " + purchase.getOriginalJson());
            mLogger.debug("Original signature: " + purchase.getSignature());
            // The task posts the purchase to the server and then consumes or acknowledges it
            // depending on mProduct.
            new SyncPurchaseTask().execute(purchase);
        }
    }

    /**
     * Start acknowledge flow
     *
     * @param purchase    the object to acknowledge
     */
    private void acknowledge(Purchase purchase) {
        // Acknowledgement runs asynchronously: the caller reports success without waiting for this
        // callback, and a failure here is only logged.
        mLogger.debug("Attempt to acknowledge no_ads IAB product");
        AcknowledgePurchaseParams params = AcknowledgePurchaseParams.newBuilder()
                .setPurchaseToken(purchase.getPurchaseToken())
                .build();
        mBillingClient.acknowledgePurchase(params, new AcknowledgePurchaseResponseListener() {
            @Override
            public void onAcknowledgePurchaseResponse(BillingResult billingResult) {
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    mLogger.debug("No_ads IAB was acknowledged");
                } else {
                    mLogger.warn("Failed to acknowledge no_ads IAB: "
                            + billingResult.getResponseCode() + " " + billingResult.getDebugMessage());
                }
            }
        });
    }

    /**
     * Start consuming flow
     *
     * @param purchase    the object to consume
     */
    private void consume(final Purchase purchase) {
        mLogger.debug("consume()");

        /*
         * Consume purchase, in other words, mark the product as consumed: make
         * it possible to buy the same product again.
         */
        if (mPurchasedEarlier) {
            mLogger.debug("consume: consume and purchase");
            final ConsumeParams consumeParams = ConsumeParams.newBuilder()
                    .setPurchaseToken(purchase.getPurchaseToken())
                    .build();

            mBillingClient.consumeAsync(consumeParams, new ConsumeResponseListener() {
                @Override
                public void onConsumeResponse(BillingResult billingResult, String purchaseToken) {
                    if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                        GoogleAnalyticsHelper.onIabProductConsumed(purchase);
                        // Cleared before purchase() so that the new purchase, once synced, takes
                        // the else branch and finishes instead of buying again.
                        mPurchasedEarlier = false;
                        purchase();
                    } else {
                        // If the old purchase can't be consumed the SKU stays owned, so no new
                        // purchase is attempted.
                        finish(false);
                    }
                }
            });
        } else {
            mLogger.debug("consume: consume");
            final ConsumeParams consumeParams = ConsumeParams.newBuilder()
                    .setPurchaseToken(purchase.getPurchaseToken())
                    .build();

            mBillingClient.consumeAsync(consumeParams, new ConsumeResponseListener() {
                @Override
                public void onConsumeResponse(BillingResult billingResult, String purchaseToken) {
                    if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                        GoogleAnalyticsHelper.onIabProductConsumed(purchase);
                    }
                }
            });

            // Success is reported without waiting for the consume result; the server sync has
            // already completed, and a failed consume reaches neither analytics nor the listener.
            finish(true);
        }
    }

    /**
     * Finish purchasing all steps
     *
     * @param success TRUE if product has been successfully purchased,
     *                otherwise FALSE
     */
    private void finish(boolean success) {
        mLogger.debug("success(), success = {}", success);
        dismissProgressDialog();
        // The dialog is dismissed before the listener is notified.
        mListener.onIabProductPurchaseFinished(success);
    }

    /**
     * Initiate puchase
     */
    private void purchase() {
        mLogger.debug("purchase()");
        mLogger.debug("Billing client "
                + (mBillingClient.isReady() ? "is ready" : "is not ready"));

        // Only one SKU of type INAPP is requested, so a successful reply is expected to carry its
        // details at index 0.
        SkuDetailsParams params = SkuDetailsParams.newBuilder()
                .setSkusList(Collections.singletonList(mProduct.getSku()))
                .setType(BillingClient.SkuType.INAPP)
                .build();
        mLogger.debug("Attempt to query sku details for IAB product: " + mProduct.getSku());
        mBillingClient.querySkuDetailsAsync(params, new SkuDetailsResponseListener() {

            @Override
            public void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> list) {
                // Hidden before the billing UI opens; onIabPurchaseFinished shows it again while
                // the result is synced.
                dismissProgressDialog();

                // A null result, a non-OK code, or a null or empty list ends the flow as a
                // failure, which also guards the list.get(0) below.
                if (!isSuccess(billingResult, list)) {
                    finish(false);
                    return;
                }

                logSkuDetailsResponse(billingResult, list);

                BillingFlowParams purchaseParams = BillingFlowParams.newBuilder()
                        .setSkuDetails(list.get(0))
                        .build();

                mLogger.debug("Attempt to purchase " + purchaseParams.getSku());
                // The purchase result goes to the BillingClient's purchases-updated listener, not
                // to this callback; it must be passed to onIabPurchaseFinished for the flow to
                // continue.
                mBillingClient.launchBillingFlow(mActivity, purchaseParams);
            }

            private boolean isSuccess(BillingResult billingResult,
                                      List<SkuDetails> skuDetails) {
                if (billingResult == null) {
                    mLogger.debug("Failed to get sku details: billing result object is Null");
                    return false;
                } else if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                    mLogger.debug("Failed to get sku details: "
                            + billingResult.getResponseCode() + " " + billingResult.getDebugMessage());
                    return false;
                } else if (skuDetails == null) {
                    mLogger.debug("Failed to get sku details: sku details list is Null");
                    return false;
                } else if (skuDetails.isEmpty()) {
                    mLogger.debug("Failed to get sku details: sku details list is empty");
                    return false;
                } else {
                    return true;
                }
            }

            private void logSkuDetailsResponse(BillingResult billingResult,
                                               List<SkuDetails> skuDetails) {
                mLogger.debug("Status is " + billingResult.getResponseCode());
                mLogger.debug("Sku details list size is " + skuDetails.size());
                // Only logged; isSuccess does not treat a null first entry as a failure.
                if (skuDetails.get(0) == null) {
                    mLogger.warn("Sku details is Null");
                }
            }
        });
    }

    /**
     * Takes the billing flow's result and shows the dialog again because the server sync that
     * follows is asynchronous. Only the first purchase in the list is synced, and any non-OK code,
     * such as a user cancel, ends the flow with finish(false).
     */
    public void onIabPurchaseFinished(BillingResult billingResult,
                                      @Nullable List<Purchase> purchases) {
        showProgressDialog();

        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK
                && purchases != null) {
            syncWithServer(purchases.get(0));

        } else {
            mLogger.debug("Purchase finished with " + billingResult.getResponseCode() + " " + billingResult.getDebugMessage());
            finish(false);
        }
    }

    private void showProgressDialog() {
        // Not cancelable, so the user can't dismiss it while a step is still running.
        if (mDialog == null) {
            mDialog = new ProgressDialog(mActivity);
            mDialog.setCancelable(false);
            mDialog.setMessage(mActivity.getString(R.string.loading));
        }
        mDialog.show();
    }

    private void dismissProgressDialog() {
        // Does nothing if the dialog was never created.
        if (mDialog != null) {
            mDialog.dismiss();
        }
    }

    /**
     * success is true after a server sync followed by a consume start or an acknowledge; it is
     * false when any step fails.
     */
    public interface OnIabPurchaseFinishedListener {
        void onIabProductPurchaseFinished(boolean success);
    }

    /**
     * Sends the purchase to the backend in doInBackground, applies the returned coin balance and
     * no-ads flag locally, then in onPostExecute consumes or acknowledges it.
     */
    class SyncPurchaseTask extends AsyncTask<Purchase, Void, SyncIabPurchaseResponse> {

        private Purchase mPurchase;

        @Override
        protected SyncIabPurchaseResponse doInBackground(Purchase... purchases) {
            // Kept in a field so onPostExecute can consume or acknowledge the same purchase.
            mPurchase = purchases[0];
            SyncIabPurchaseResponse response = HttpHelper.syncIabPurchase(mPurchase);
            if (response != null) {
                mLogger.debug(GoogleAnalyticsHelper.getProductName(mPurchase.getSku())
                        + " purchase has been successfully synced with the server");
                //  if the balance is -1 then a coin pack was not purchased,
                //  so it means we bought no ads IAB which is regular IAB
                //  (not to be consumed) and balance is irrelevant in this case
                if (response.balance >= 0) { // if < 0, IAB is no ads
                    Preference.setCoinsAmount(response.balance);
                }

                // The no-ads flag is stored from every non-null response, coin pack syncs
                // included.
                Utils.saveNoAdsPurchased(response.noads);

                GoogleAnalyticsHelper.onIabProductPurchased(mBillingClient, mPurchase);
            }

            // A null response means the sync failed; onPostExecute then ends the flow with
            // finish(false), and the purchase is neither consumed nor acknowledged.
            return response;
        }

        @Override
        protected void onPostExecute(SyncIabPurchaseResponse response) {
            if (response != null) {
                // Consumables go to consume(), which either finishes or starts a new purchase;
                // non-consumables are acknowledged and reported as a success at once.
                if (mProduct.isConsumable()) {
                    consume(mPurchase);
                } else {
                    acknowledge(mPurchase);
                    finish(true);
                }
            } else {
                finish(false);
            }
            super.onPostExecute(response);
        }

    }

    class CheckOwnershipTask extends AsyncTask<Void, Void, Purchase> {
        @Override
        protected Purchase doInBackground(Void... voids) {

            // Lists the INAPP purchases the billing client holds for this user; a non-OK code or a
            // null list is treated as not owned.
            Purchase.PurchasesResult purchasesResult =
                    mBillingClient.queryPurchases(BillingClient.SkuType.INAPP);

            if (purchasesResult .getResponseCode() == BillingClient.BillingResponseCode.OK
                    && purchasesResult.getPurchasesList() != null) {

                // The first non-null purchase whose SKU equals mProduct's is returned, and any
                // later match is ignored.
                for (Purchase p : purchasesResult.getPurchasesList()) {
                    if (p != null && p.getSku().equals(mProduct.getSku())) {
                        return p;
                    }
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Purchase purchase) {
            if (purchase != null) {
                mLogger.warn("The product was purchased earlier");
                // For a consumable, this makes consume() buy again once the old purchase is synced
                // and consumed.
                mPurchasedEarlier = true;
                syncWithServer(purchase);
            } else {
                mLogger.debug("The product hasn't been purchased earlier, let's go on with purchasing it");
                // Reset explicitly because the same helper can run several purchases and the flag
                // may still hold a value from an earlier one.
                mPurchasedEarlier = false;
                // Start puchase flow
                purchase();
            }
            super.onPostExecute(purchase);
        }
    }
}
