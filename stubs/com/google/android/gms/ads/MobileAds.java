// Stand-in for Google Mobile Ads' MobileAds: nothing to initialize without a network; hands out local rewarded video ads.
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.ads.reward.RewardItem;
import com.google.android.gms.ads.reward.RewardedVideoAd;
import com.google.android.gms.ads.reward.RewardedVideoAdListener;

public class MobileAds {

    /** What every ad unit of the stand-in rewards a watched video with. */
    private static final String REWARD_TYPE = "coins";
    private static final int REWARD_AMOUNT = 10;

    /**
     * Does nothing here, whereas the library starts up the Mobile Ads SDK.
     */
    public static void initialize(Context context, String applicationId) {
    }

    public static RewardedVideoAd getRewardedVideoAdInstance(Context context) {
        return new LocalRewardedVideoAd();
    }

    /** Loads at once and, when shown, plays through to its reward; callbacks come on the main thread. */
    private static class LocalRewardedVideoAd implements RewardedVideoAd {
        private final Handler mMainHandler = new Handler(Looper.getMainLooper());
        private RewardedVideoAdListener mListener;
        private boolean mLoaded;

        @Override
        public void setRewardedVideoAdListener(RewardedVideoAdListener listener) {
            mListener = listener;
        }

        /**
         * Ignores the ad unit ID and the request and never calls onRewardedVideoAdFailedToLoad,
         * which the library calls when no ad can be loaded.
         */
        @Override
        public void loadAd(String adUnitId, AdRequest request) {
            mMainHandler.post(() -> {
                mLoaded = true;
                if (mListener != null) {
                    mListener.onRewardedVideoAdLoaded();
                }
            });
        }

        @Override
        public boolean isLoaded() {
            return mLoaded;
        }

        @Override
        public void show() {
            if (!mLoaded) {
                return;
            }
            mLoaded = false;
            mMainHandler.post(() -> {
                if (mListener != null) {
                    mListener.onRewardedVideoAdOpened();
                    mListener.onRewardedVideoStarted();
                    mListener.onRewarded(new RewardItem() {
                        @Override
                        public String getType() {
                            return REWARD_TYPE;
                        }

                        @Override
                        public int getAmount() {
                            return REWARD_AMOUNT;
                        }
                    });
                    mListener.onRewardedVideoAdClosed();
                }
            });
        }

        @Override
        public void pause(Context context) {
        }

        @Override
        public void resume(Context context) {
        }

        @Override
        public void destroy(Context context) {
            mListener = null;
            mLoaded = false;
        }
    }
}
