/*
 * Sends Google Analytics hits: plain category, action, label and value events, and transaction
 * plus item hits for in-app purchases. onIabProductPurchased tracks an order only if its order id
 * is not in the Preference set, then stores that id. onIabProductConsumed removes the id, so each
 * order is reported once while it is stored. The purchase price comes from Play Billing SKU
 * details when the client is ready, and otherwise from the price and currency saved in Preference.
 */
package com.galrivia.emojidom.utils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.galrivia.emojidom.MyApplication;
import com.galrivia.emojidom.consts.Constants;
import com.galrivia.emojidom.preferences.Preference;

import java.util.Collections;
import java.util.List;

import org.slf4j.Logger;

public class GoogleAnalyticsHelper {
    private static final Logger sLogger = LogUtils.getLogger(GoogleAnalyticsHelper.class.getSimpleName());

    public static final String CATEGORY_UNDEFINED = "Undefined";
    public static final String CATEGORY_COINS = "coins";
    public static final String CATEGORY_NO_ADS = "no-ads";

    /**
     * Sends the event with value 0.
     */
    public static void trackEvent(Constants.AnalyticEvents.Category category,
                                  Constants.AnalyticEvents.Action action, String label) {
        trackEvent(category, action, label, 0L);
    }

    public static void trackEvent(Constants.AnalyticEvents.Category category,
                                  Constants.AnalyticEvents.Action action, String label, long value) {
        HitBuilders.EventBuilder eventBuilder = new HitBuilders.EventBuilder()
                .setCategory(category.name)
                .setAction(action.name)
                .setLabel(label)
                .setValue(value);
        // tracking events in google analytics
        Tracker tracker = MyApplication.getInstance().getTracker();
        tracker.send(eventBuilder.build());
    }

    /**
     * Send purchase details to google analytics
     */
    private static void trackIabPurchase(@Nullable BillingClient billingClient, final @NonNull Purchase purchase) {
        sLogger.debug(getProductName(purchase.getSku()) + " purchase info will be sent to GA");

        // Fallback price taken from Preference: micros divided by one million, so 1990000 gives
        // 1.99. It is used only when the billing client is null or not ready.
        final double priceAmount = Preference.getIapProductPriceInMicros(purchase.getSku()) / 1000000.0;
        final String priceCurrencyCode = Preference.getIapProductPriceCurrencyCode(purchase.getSku());

        if (billingClient != null && billingClient.isReady()) {
            SkuDetailsParams params = SkuDetailsParams.newBuilder()
                    .setType(BillingClient.SkuType.INAPP)
                    .setSkusList(Collections.singletonList(purchase.getSku()))
                    .build();
            // The query is asynchronous, so the hit is sent later from this listener. When the
            // query fails, isSuccess logs the reason and no hit is sent.
            billingClient.querySkuDetailsAsync(params, new SkuDetailsResponseListener() {
                @Override
                public void onSkuDetailsResponse(BillingResult result, List<SkuDetails> list) {
                    if (isSuccess(result, list)) {
                        // Only one SKU was requested, so the first element is its details.
                        SkuDetails skuDetails = list.get(0);
                        double priceAmount = skuDetails.getPriceAmountMicros() / 1000000.0;
                        String priceCurrencyCode = skuDetails.getPriceCurrencyCode();
                        // The fixed 21 is passed as the tax rate percentage, as in the fallback
                        // branch.
                        doTrackIabPurchase(purchase,  priceAmount, priceCurrencyCode, 21);
                    }
                }

                private boolean isSuccess(final BillingResult result , final List<SkuDetails> skuDetailsList) {
                    if (result == null) {
                        sLogger.debug("Billing result is null");
                        return false;
                    }
                    if (result.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                        sLogger.debug("Failed to get sku details: " + result.getResponseCode() + " " + result.getDebugMessage());
                        return false;
                    }
                    if (skuDetailsList == null || skuDetailsList.isEmpty()) {
                        sLogger.debug("Failed to get sku details list");
                        return false;
                    }
                    return true;
                }
            });
        } else {
            sLogger.debug("trackIabPurchase: billing client is not initialised or not set up");
            doTrackIabPurchase(purchase, priceAmount, priceCurrencyCode, 21);
        }
    }

    /**
     * Builds a transaction hit and an item hit that share the order id. Tax is taxRatePercentage *
     * price / 100, so 21 and 1.99 give 0.4179. Shipping is 0 and the quantity is 1.
     */
    private static void doTrackIabPurchase(@NonNull final Purchase purchase, double priceAmount, String priceCurrencyCode, int taxRatePercentage) {
        sLogger.debug("priceAmount = {}, priceCurrencyCode = {}", priceAmount,  priceCurrencyCode);
        HitBuilders.TransactionBuilder transactionBuilder = new HitBuilders.TransactionBuilder();
        transactionBuilder.setTransactionId(purchase.getOrderId())
                .setAffiliation("In-App Store")
                .setRevenue(priceAmount)
                .setTax(taxRatePercentage * priceAmount / 100)
                .setShipping(0)
                .setCurrencyCode(priceCurrencyCode);


        HitBuilders.ItemBuilder itemBuilder = new HitBuilders.ItemBuilder();
        itemBuilder.setTransactionId(purchase.getOrderId())
                .setName(getProductName(purchase.getSku()))
                .setSku(purchase.getSku())
                .setCategory(getProductCategory(purchase.getSku()))
                .setPrice(priceAmount)
                .setQuantity(1)
                .setCurrencyCode(priceCurrencyCode);

        // Build the hit and send the transaction.
        Tracker tracker = MyApplication.getInstance().getTracker();
        // The transaction hit is sent before its item hit.
        tracker.send(transactionBuilder.build());
        tracker.send(itemBuilder.build());

        sLogger.debug(getProductName(purchase.getSku()) + " purchase info has been sent to GA");
    }

    /**
     * This method will return the product name by product id(SKU). This product name will be send
     * to google analytics.
     * @return product name
     */
    public static String getProductName(String productId) {

        // A coins pack with a matching SKU supplies its tracking name, no_ads2 gets a fixed name,
        // and any other id is returned as it is.
        for(Constants.CoinsPack coinPack: Constants.CoinsPack.values()) {
            if(coinPack.sku.equals(productId)) {
                return coinPack.nameForTracking;
            }
        }
        if ("no_ads2".equals(productId)) {
            return "No-ads pack";
        }

        return productId;
    }

    /**
     * return product category
     * @return the product category
     */
    private static String getProductCategory(String sku) {
        // Uses the same lookup order as getProductName, falling back to CATEGORY_UNDEFINED.
        for(Constants.CoinsPack coinsPack : Constants.CoinsPack.values() ) {
             if(coinsPack.sku.equals(sku)) {
                 return CATEGORY_COINS;
             }
        }
        if ("no_ads2".equals(sku)) {
            return CATEGORY_NO_ADS;
        }
        return CATEGORY_UNDEFINED;
    }

    public static void onIabProductPurchased(@Nullable BillingClient billingClient, @Nullable Purchase purchase) {
        if (purchase == null) {
            return;
        }

        // The order id is stored as soon as trackIabPurchase returns, which on the asynchronous
        // path is before the hit is sent. Repeated calls for the same order are logged and
        // skipped.
        if (!Preference.getPurchaseOrderIds().contains(purchase.getOrderId())) {
            trackIabPurchase(billingClient, purchase);
            Preference.addPurchaseOrderId(purchase.getOrderId());
        } else {
            sLogger.debug("Info about purchase has been sent to GA earlier, was previous purchase consumed?");
        }
    }

    public static void onIabProductConsumed(@Nullable Purchase purchase) {
        if (purchase == null) {
            return;
        }

        // Removing the id lets a later call with the same order id be tracked again.
        Preference.removePurchaseOrderId(purchase.getOrderId());
    }


}
