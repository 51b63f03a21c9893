// Stand-in for Google Mobile Ads' RewardItem: what a watched rewarded video gives.
package com.google.android.gms.ads.reward;

public interface RewardItem {

    String getType();

    int getAmount();
}
