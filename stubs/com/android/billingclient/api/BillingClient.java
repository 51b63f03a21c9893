// Stand-in for Google Play Billing's BillingClient: a local store that answers unpaid; only a test's setPurchaseForTests lets a billing flow buy,
// and the store signs what it hands over with its own key (storeSignature), by which the server stand-in checks purchases.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class BillingClient {

    public static final class SkuType {
        public static final String INAPP = "inapp";
    }

    public static final class BillingResponseCode {
        public static final int OK = 0;
        public static final int USER_CANCELED = 1;
        public static final int ITEM_ALREADY_OWNED = 7;
        public static final int ITEM_NOT_OWNED = 8;
    }

    /** The key the store signs purchases with (HMAC-SHA256); the server stand-in checks with it, the app has none. */
    private static final String SIGNING_KEY = "emojidom-store-stand-in-9c41e7b2d85f";

    /** The store's price list, in micros of its currency. */
    private static final String CURRENCY = "USD";
    private static final Map<String, Long> PRICE_MICROS = new LinkedHashMap<>();

    static {
        PRICE_MICROS.put("200_coins", 990_000L);
        PRICE_MICROS.put("600_coins", 2_490_000L);
        PRICE_MICROS.put("1500_coins", 4_990_000L);
        PRICE_MICROS.put("4000_coins", 9_990_000L);
        PRICE_MICROS.put("10000_coins", 19_990_000L);
        PRICE_MICROS.put("no_ads2", 1_990_000L);
    }

    /** Purchases bought and not consumed, as the user's Play account holds them. */
    private static final List<Purchase> sOwned = new ArrayList<>();
    /** The SKU that the next billing flow pays for; null: every flow is cancelled. */
    private static String sPaidSku;

    private final Context mContext;
    private final PurchasesUpdatedListener mListener;
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    private volatile boolean mReady;

    /**
     * For tests only: the next billing flow for {@code sku} is paid and hands the app its Purchase.
     * {@code null} makes every flow cancelled again and empties what the store holds.
     */
    public static void setPurchaseForTests(String sku) {
        synchronized (sOwned) {
            sPaidSku = sku;
            if (sku == null) {
                sOwned.clear();
            }
        }
    }

    public static Builder newBuilder(Context context) {
        return new Builder(context);
    }

    public static class Builder {
        private final Context mContext;
        private PurchasesUpdatedListener mListener;

        private Builder(Context context) {
            mContext = context;
        }

        public Builder enablePendingPurchases() {
            return this;
        }

        public Builder setListener(PurchasesUpdatedListener listener) {
            mListener = listener;
            return this;
        }

        public BillingClient build() {
            return new BillingClient(mContext, mListener);
        }
    }

    private BillingClient(Context context, PurchasesUpdatedListener listener) {
        mContext = context;
        mListener = listener;
    }

    public void startConnection(final BillingClientStateListener listener) {
        mMainHandler.post(() -> {
            mReady = true;
            listener.onBillingSetupFinished(new BillingResult(BillingResponseCode.OK, ""));
        });
    }

    public void endConnection() {
        mReady = false;
    }

    public boolean isReady() {
        return mReady;
    }

    public void querySkuDetailsAsync(SkuDetailsParams params, final SkuDetailsResponseListener listener) {
        final List<SkuDetails> details = new ArrayList<>();
        for (String sku : params.mSkus) {
            Long micros = PRICE_MICROS.get(sku);
            if (SkuType.INAPP.equals(params.mType) && micros != null) {
                details.add(new SkuDetails(sku, micros, CURRENCY));
            }
        }
        mMainHandler.post(() -> listener.onSkuDetailsResponse(new BillingResult(BillingResponseCode.OK, ""), details));
    }

    public Purchase.PurchasesResult queryPurchases(String skuType) {
        synchronized (sOwned) {
            return new Purchase.PurchasesResult(BillingResponseCode.OK,
                    SkuType.INAPP.equals(skuType) ? new ArrayList<>(sOwned) : new ArrayList<Purchase>());
        }
    }

    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        String sku = params.getSku();
        final BillingResult result;
        final List<Purchase> bought = new ArrayList<>();
        synchronized (sOwned) {
            if (findOwned(sku, null) != null) {
                result = new BillingResult(BillingResponseCode.ITEM_ALREADY_OWNED, "Item is already owned");
            } else if (!sku.equals(sPaidSku)) {
                result = new BillingResult(BillingResponseCode.USER_CANCELED, "User canceled the purchase");
            } else {
                sPaidSku = null;
                Purchase purchase = newPurchase(sku);
                sOwned.add(purchase);
                bought.add(purchase);
                result = new BillingResult(BillingResponseCode.OK, "");
            }
        }
        mMainHandler.post(() -> mListener.onPurchasesUpdated(result, bought.isEmpty() ? null : bought));
        return result;
    }

    public void consumeAsync(final ConsumeParams params, final ConsumeResponseListener listener) {
        final int code;
        synchronized (sOwned) {
            Purchase purchase = findOwned(null, params.mPurchaseToken);
            code = sOwned.remove(purchase) ? BillingResponseCode.OK : BillingResponseCode.ITEM_NOT_OWNED;
        }
        mMainHandler.post(() -> listener.onConsumeResponse(new BillingResult(code, ""), params.mPurchaseToken));
    }

    public void acknowledgePurchase(AcknowledgePurchaseParams params, final AcknowledgePurchaseResponseListener listener) {
        final int code;
        synchronized (sOwned) {
            code = findOwned(null, params.mPurchaseToken) != null
                    ? BillingResponseCode.OK : BillingResponseCode.ITEM_NOT_OWNED;
        }
        mMainHandler.post(() -> listener.onAcknowledgePurchaseResponse(new BillingResult(code, "")));
    }

    private static Purchase findOwned(String sku, String token) {
        for (Purchase purchase : sOwned) {
            if (purchase.getSku().equals(sku) || purchase.getPurchaseToken().equals(token)) {
                return purchase;
            }
        }
        return null;
    }

    /** A purchase in the JSON form that the store signs and the app sends on to its server. */
    private Purchase newPurchase(String sku) {
        try {
            String json = new JSONObject()
                    .put("orderId", "GPA." + UUID.randomUUID())
                    .put("packageName", mContext.getPackageName())
                    .put("productId", sku)
                    .put("purchaseTime", System.currentTimeMillis())
                    .put("purchaseState", 0)
                    .put("purchaseToken", UUID.randomUUID().toString())
                    .toString();
            return new Purchase(json, storeSignature(json));
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The store's signature of a purchase's JSON: Base64 of its HMAC-SHA256 with the store's key; the server stand-in checks purchases with it. */
    public static String storeSignature(String json) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(SIGNING_KEY.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
            return Base64.getEncoder().encodeToString(mac.doFinal(json.getBytes(StandardCharsets.UTF_8)));
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }
}
