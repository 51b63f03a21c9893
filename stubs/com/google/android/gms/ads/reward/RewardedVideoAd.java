// Stand-in for Google Mobile Ads' RewardedVideoAd: a rewarded video ad as the app drives it.
package com.google.android.gms.ads.reward;

import android.content.Context;

import com.google.android.gms.ads.AdRequest;

public interface RewardedVideoAd {

    void setRewardedVideoAdListener(RewardedVideoAdListener listener);

    void loadAd(String adUnitId, AdRequest request);

    boolean isLoaded();

    void show();

    void pause(Context context);

    void resume(Context context);

    void destroy(Context context);
}
