/*
 * Runs the rewarded-video flow for one screen and keeps its views in step with the ad's state.
 * init gets the shared ad instance and registers this object as its listener, and addUi binds the
 * views and the watch button's click handler. The activity's resume, pause and destroy calls are
 * forwarded to the ad. A click loads an ad if none is ready and shows a progress view; the load
 * callback then shows the ad unless the activity is paused, and any reward is passed to
 * OnRewardedListener. Three flags shared by the callbacks and onActivityResume decide which view
 * is shown, and init and addUi must run first because those paths use the ad and views without
 * checks.
 */
package com.galrivia.emojidom.utils;

import android.content.Context;
import android.graphics.Typeface;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.reward.RewardItem;
import com.google.android.gms.ads.reward.RewardedVideoAd;
import com.google.android.gms.ads.reward.RewardedVideoAdListener;
import com.galrivia.emojidom.R;
import com.galrivia.emojidom.consts.Constants;
import com.galrivia.emojidom.utils.network.NetworkState;

import java.util.Locale;

import org.slf4j.Logger;

/**
 * A helper class to manage resources required for rewarded videos
 */
public class RewardedAdHelper implements RewardedVideoAdListener {

    private final Logger mLogger;
    private RewardedVideoAd mRewardedVideoAd;
    private Context mContext;
    private Button mButtonWatchRewardedAd;
    private Button mButtonWatchRewardedAdDisabled;
    private View mRewardedCoinsProgressBar;
    private View mRewardedCoinsLimitedText; //displayed when no more rewarded ads are available
    private OnRewardedListener mListener;
    /**
     * Set when a load starts and cleared by either load callback, so a resume during a load shows
     * the progress view again.
     */
    private boolean mRewardedAdDownloadInProgress;
    /**
     * Set on a load failure and never cleared in this class, so after one failure every later
     * resume shows the disabled button.
     */
    private boolean mRewardedAdFailedToLoad;
    /**
     * True from onActivityPause until the end of onActivityResume; an ad that finishes loading in
     * that window is not shown automatically.
     */
    private boolean mActivityPaused;

    public RewardedAdHelper() {
        mLogger = LogUtils.getLogger(RewardedAdHelper.class.getSimpleName());
    }

    /**
     * Initialize what we need to use ads, should be called once
     */
    public void init(Context context, OnRewardedListener listener) {
        mLogger.debug("init() called");
        mContext = context;
        mListener = listener;

        // Because of the null check, a second init does not fetch or register the ad again, but it
        // still replaces the context and listener.
        if (mRewardedVideoAd == null) {
            mRewardedVideoAd = MobileAds.getRewardedVideoAdInstance(context);
            mRewardedVideoAd.setRewardedVideoAdListener(this);
        }
    }

    /**
     * Add ui elements to make rewarded ads work
     */
    public void addUi(Window window) {
        mLogger.debug("addUi() called");

        mButtonWatchRewardedAd = (Button) window.findViewById(R.id.buttonWatchRewardedAd);
        // The layout's label is upper-cased at runtime with the default locale; the disabled
        // button gets the same treatment.
        mButtonWatchRewardedAd.setText(mButtonWatchRewardedAd.getText().toString().toUpperCase());
        mButtonWatchRewardedAd.setOnClickListener(new RewardCoinsButtonOnClickListener());

        mButtonWatchRewardedAdDisabled = (Button) window.findViewById(R.id.buttonWatchRewardedAdDisabled);
        mButtonWatchRewardedAdDisabled.setText(mButtonWatchRewardedAdDisabled.getText().toString().toUpperCase());

        TextView title = (TextView) window.findViewById(R.id.rewardedCoinsTitle);
        Typeface font = MyFont.get(Constants.TextTypeFaces.ROBOTO_BLACK.fileName);
        title.setTypeface(font);

        mRewardedCoinsProgressBar = window.findViewById(R.id.rewardedCoinsProgressBar);
        mRewardedCoinsLimitedText = window.findViewById(R.id.rewardedCoinsLimited);
        // The limit text starts hidden; only disableRewardedAdsButton makes it visible.
        mRewardedCoinsLimitedText.setVisibility(View.GONE);
    }

    @Override
    public void onRewardedVideoAdLoaded() {
        mRewardedAdDownloadInProgress = false;
        mLogger.debug("onRewardedVideoAdLoaded() called");
        // If paused, the loaded ad is kept, and the next click finds isLoaded() true and shows it
        // directly.
        if (!mActivityPaused) {
            showRewardedVideoAd();
        }
    }

    @Override
    public void onRewardedVideoAdOpened() {
        mLogger.debug("onRewardedVideoAdOpened() called");
    }

    @Override
    public void onRewardedVideoStarted() {
        mLogger.debug("onRewardedVideoStarted() called");
    }

    @Override
    public void onRewardedVideoAdClosed() {
        mLogger.debug("onRewardedVideoAdClosed() called");
    }

    @Override
    public void onRewarded(RewardItem rewardItem) {
        mLogger.debug("onRewarded() called with: rewardItem = [" + rewardItem + "]");
        // A null reward item is logged and dropped, and the listener is not called.
        if (rewardItem != null) {
            mLogger.debug("onRewarded: " + String.format(Locale.US, "currency: %s amount: %d", rewardItem.getType(), rewardItem.getAmount()));
            if (mListener != null) {
                mListener.onRewarded(rewardItem.getAmount(), rewardItem.getType());
            }
        }
    }

    @Override
    public void onRewardedVideoAdLeftApplication() {
        mLogger.debug("onRewardedVideoAdLeftApplication() called");
    }

    @Override
    public void onRewardedVideoAdFailedToLoad(int errorCode) {
        mRewardedAdDownloadInProgress = false;
        mLogger.debug("onRewardedVideoAdFailedToLoad() called with: errorCode = [" + errorCode + "]");
        // The button is disabled at once, and the failure flag keeps it disabled on every later
        // resume.
        mRewardedAdFailedToLoad = true;
        disableRewardedAdsButton();
    }

    /**
     * Call this from an activity's onResume
     */
    public void onActivityResume() {
        mLogger.debug("onActivityResume() called");
        // The null check lets a resume run before init without failing.
        if (mRewardedVideoAd != null) {
            mRewardedVideoAd.resume(mContext);
        }

        // Precedence is progress, then failure, then enabled. For example, a load that fails while
        // the activity is paused leaves in-progress false and failed true, so the disabled button
        // is shown.
        if (mRewardedAdDownloadInProgress) {
            showRewardedAdsProgress();
        } else if (mRewardedAdFailedToLoad) {
            disableRewardedAdsButton();
        } else {
            enableRewardedAdsButton();
        }

        mActivityPaused = false;
    }

    /**
     * Call this from an activity's onPause
     */
    public void onActivityPause() {
        mLogger.debug("onActivityPause() called");
        mActivityPaused = true;

        if (mRewardedVideoAd != null) {
            mRewardedVideoAd.pause(mContext);
        }
    }

    /**
     * Call this from an activity's onDestroy
     */
    public void onActivityDestroy() {
        mLogger.debug("onActivityDestroy() called");
        if (mRewardedVideoAd != null) {
            mRewardedVideoAd.destroy(mContext);
        }
    }

    private void loadRewardedVideoAd() {
        mLogger.debug("loadRewardedVideoAd() called");
        mRewardedAdDownloadInProgress = true;
        // The ad unit id comes from string resources; the result arrives through
        // onRewardedVideoAdLoaded or onRewardedVideoAdFailedToLoad.
        mRewardedVideoAd.loadAd(mContext.getString(R.string.ad_unit_id),
                new AdRequest.Builder().build());
    }

    private void showRewardedVideoAd() {
        mLogger.debug("showRewardedVideoAd() called");
        // With nothing loaded this does nothing, so a loaded callback arriving after the ad was
        // already shown has no effect.
        if (mRewardedVideoAd != null && mRewardedVideoAd.isLoaded()) {
            mLogger.debug("Rewarded ad is loaded and will be shown");
            mRewardedVideoAd.show();
        }
    }

    private void showRewardedAdsProgress() {
        mLogger.debug("showRewardedAdsProgress() called");
        hideAllViews();
        mRewardedCoinsProgressBar.setVisibility(View.VISIBLE);
    }

    private void enableRewardedAdsButton() {
        mLogger.debug("enableRewardedAdsButton() called");
        hideAllViews();
        mButtonWatchRewardedAd.setVisibility(View.VISIBLE);
    }

    private void disableRewardedAdsButton() {
        mLogger.debug("disableRewardedAdsButton() called");
        hideAllViews();
        mButtonWatchRewardedAdDisabled.setVisibility(View.VISIBLE);
        mRewardedCoinsLimitedText.setVisibility(View.VISIBLE);
    }

    /**
     * The buttons and progress bar become INVISIBLE and keep their layout space, while the limit
     * text becomes GONE. Each state method calls this first so that only its own views end up
     * visible.
     */
    private void hideAllViews() {
        mButtonWatchRewardedAd.setVisibility(View.INVISIBLE);
        mButtonWatchRewardedAdDisabled.setVisibility(View.INVISIBLE);
        mRewardedCoinsProgressBar.setVisibility(View.INVISIBLE);
        mRewardedCoinsLimitedText.setVisibility(View.GONE);
    }

    /**
     * Our own simple click listener that manages rewarded ads
     */
    private class RewardCoinsButtonOnClickListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            mLogger.debug("Show ad button is clicked");
            // Without a connection only a toast is shown; no load starts and the visible views
            // stay as they were.
            if (!NetworkState.isConnected()) {
                Utils.showToast(R.string.no_inet);
            } else {
                // This uses the ad instance directly, so init must have run before the first
                // click.
                if (mRewardedVideoAd.isLoaded()) {
                    showRewardedVideoAd();
                } else {
                    // the ad is shown from onRewardedVideoAdLoaded once loading finishes
                    loadRewardedVideoAd();
                    // The progress view replaces the button until a load callback or a resume
                    // changes the state.
                    showRewardedAdsProgress();
                }
            }
        }
    }

    /**
     * Our own simple interface to handle rewarded ads events
     */
    public interface OnRewardedListener {
        /**
         * reward is the reward item's amount and type its type string, as passed on from
         * onRewarded.
         */
        void onRewarded(int reward, String type);

    }
}
