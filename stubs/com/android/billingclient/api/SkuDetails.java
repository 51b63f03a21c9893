// Stand-in for Google Play Billing's SkuDetails: a SKU with its price from the store stand-in's price list.
package com.android.billingclient.api;

import java.text.NumberFormat;
import java.util.Currency;
import java.util.Locale;

public class SkuDetails {

    private final String mSku;
    private final long mPriceMicros;
    private final String mCurrencyCode;

    SkuDetails(String sku, long priceMicros, String currencyCode) {
        mSku = sku;
        mPriceMicros = priceMicros;
        mCurrencyCode = currencyCode;
    }

    public String getSku() {
        return mSku;
    }

    public String getPrice() {
        // Always formats the price in US style here, while Play Billing hands over a price string
        // already formatted by the store.
        NumberFormat format = NumberFormat.getCurrencyInstance(Locale.US);
        format.setCurrency(Currency.getInstance(mCurrencyCode));
        return format.format(mPriceMicros / 1_000_000.0);
    }

    public long getPriceAmountMicros() {
        return mPriceMicros;
    }

    public String getPriceCurrencyCode() {
        return mCurrencyCode;
    }
}
