// Stand-in for Google Play Billing's SkuDetailsParams: the SKUs and type of a price query.
package com.android.billingclient.api;

import java.util.List;

public class SkuDetailsParams {

    /**
     * This stub has no getters for these fields; the library's SkuDetailsParams exposes them
     * through getSkusList and getSkuType.
     */
    final List<String> mSkus;
    final String mType;

    private SkuDetailsParams(List<String> skus, String type) {
        mSkus = skus;
        mType = type;
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    public static class Builder {
        private List<String> mSkus;
        private String mType;

        public Builder setSkusList(List<String> skus) {
            mSkus = skus;
            return this;
        }

        public Builder setType(String type) {
            mType = type;
            return this;
        }

        public SkuDetailsParams build() {
            return new SkuDetailsParams(mSkus, mType);
        }
    }
}
