/*
 * Runs the earn-coins screen, with two ways of gaining coins that both go through EarnCoinsTask. A
 * button click unlocks the free coins, and a finished rewarded video credits its reward. The task
 * calls the server in the background, then stores and shows the balance it returns. For a free
 * unlock it also stores the next unlock time and updates the coins notification.
 * refreshUnlockState then enables the button or shows when the next unlock is due. The rewarded-ad
 * helper is tied to the activity lifecycle, and Tapjoy is initialised once on creation.
 */
package com.galrivia.emojidom.activities;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.format.DateUtils;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.galrivia.emojidom.R;
import com.galrivia.emojidom.models.UnlockCoinsResponse;
import com.galrivia.emojidom.preferences.AppSettings;
import com.galrivia.emojidom.preferences.Preference;
import com.galrivia.emojidom.preferences.PreferenceEarningCoins;
import com.galrivia.emojidom.utils.ActionBarHelper;
import com.galrivia.emojidom.utils.AsyncTask;
import com.galrivia.emojidom.utils.LogUtils;
import com.galrivia.emojidom.utils.RewardedAdHelper;
import com.galrivia.emojidom.utils.TapjoyHelper;
import com.galrivia.emojidom.utils.Utils;
import com.galrivia.emojidom.utils.network.CustomResponse;
import com.galrivia.emojidom.utils.network.HttpHelper;
import com.galrivia.emojidom.utils.network.NetworkState;
import com.tapjoy.TapjoyConnectNotifier;

import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;

/**
 * The "earn free coins" page: the free coins unlocked every few hours, coins for a rewarded video, Tapjoy offers.
 * The balance shown is the one the server answers.
 */
public class ActivityEarnCoins extends AppCompatActivity implements RewardedAdHelper.OnRewardedListener,
        TapjoyConnectNotifier {

    private final Logger mLogger = LogUtils.getLogger(ActivityEarnCoins.class.getSimpleName());

    /**
     * Must get onActivityResume, onActivityPause and onActivityDestroy from the matching lifecycle
     * methods.
     */
    private final RewardedAdHelper mRewardedAdHelper = new RewardedAdHelper();
    private ActionBarHelper mActionBarHelper;
    private Button mUnlockCoinsButton;
    private TextView mNextUnlockText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_earn_coins);

        mActionBarHelper = new ActionBarHelper(this, getSupportActionBar());
        mActionBarHelper.init(false, null);
        mActionBarHelper.enableHomeAsUp(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        // Shows the stored balance until a server response replaces it.
        mActionBarHelper.refreshCoinsAmount();

        mUnlockCoinsButton = (Button) findViewById(R.id.buttonUnlockCoins);
        mUnlockCoinsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!NetworkState.isConnected()) {
                    Utils.showToast(R.string.no_inet);
                } else {
                    // Disabled while the request runs; refreshUnlockState decides afterwards
                    // whether it comes back on.
                    mUnlockCoinsButton.setEnabled(false);
                    // A reward of 0 selects the free unlock request in doInBackground.
                    new EarnCoinsTask(0, null).execute();
                }
            }
        });
        mNextUnlockText = (TextView) findViewById(R.id.nextUnlockText);
        refreshUnlockState();

        // This activity listens for rewards, which arrive in onRewarded.
        mRewardedAdHelper.init(this, this);
        mRewardedAdHelper.addUi(getWindow());

        TapjoyHelper.initTapjoy(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        mRewardedAdHelper.onActivityResume();
    }

    @Override
    protected void onPause() {
        mRewardedAdHelper.onActivityPause();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        mRewardedAdHelper.onActivityDestroy();
        super.onDestroy();
    }

    @Override
    public void onRewarded(int reward, String type) {
        // Example: onRewarded(10, "coins") starts a task that calls HttpHelper.rewardCoins(10,
        // "coins").
        new EarnCoinsTask(reward, type).execute();
    }

    @Override
    public void connectSuccess() {
        mLogger.debug("Tapjoy is connected, its offers are available");
    }

    /**
     * The free coins can be unlocked once the stored unlock time has come.
     */
    private void refreshUnlockState() {
        long nextUnlockDate = PreferenceEarningCoins.getNextCoinsUnlockDate();
        // When unlockable, the text is cleared; otherwise it shows the stored date and time,
        // formatted for the device locale.
        boolean unlockable = Utils.isCacheAgeExpired(nextUnlockDate);
        mUnlockCoinsButton.setEnabled(unlockable);
        mNextUnlockText.setText(unlockable ? "" : getString(R.string.next_unlock_time,
                DateUtils.formatDateTime(this, nextUnlockDate, DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_TIME)));
    }

    /**
     * Unlocks the free coins (no reward given) or credits the coins of a watched video, then shows the new balance.
     */
    private class EarnCoinsTask extends AsyncTask<Void, Void, CustomResponse> {
        /**
         * Any value above 0 sends a reward request; 0 or less sends the free unlock request.
         */
        private final int mReward;
        private final String mRewardType;

        EarnCoinsTask(int reward, String rewardType) {
            mReward = reward;
            mRewardType = rewardType;
        }

        @Override
        protected CustomResponse doInBackground(Void... params) {
            // Runs off the main thread, so the network calls never block the UI.
            return mReward > 0 ? HttpHelper.rewardCoins(mReward, mRewardType) : HttpHelper.unlockCoins();
        }

        @Override
        protected void onPostExecute(CustomResponse response) {
            UnlockCoinsResponse coins = response.getUnlockCoinsResponse();
            // A missing unlock response means the request failed; the toast asks the user to try
            // later and no stored values change.
            if (coins == null) {
                Utils.showToast(R.string.try_later);
            } else {
                mLogger.debug("{} coins earned, the balance is {}", coins.coinsUnlocked, coins.balance);
                // Stored in preferences so other screens read the new balance, and shown at once
                // in the action bar.
                Preference.setCoinsAmount(coins.balance);
                mActionBarHelper.setCoinsAmount(coins.balance);
                // Only the free unlock moves the next unlock time; video rewards leave it as it
                // was.
                if (mReward == 0) {
                    // The server gives seconds; for example 3600 becomes 3600000 milliseconds
                    // before saving.
                    PreferenceEarningCoins.saveNextCoinsUnlockDate(TimeUnit.SECONDS.toMillis(coins.nextUnlockTimeUnix));
                    // the reminder waits for the next unlock
                    Utils.handleCoinsNotificationChanges(AppSettings.isCoinsNotificationEnabled());
                }
            }
            // Runs on success and failure alike, so the button disabled by the click becomes
            // usable again if the unlock time has passed.
            refreshUnlockState();
        }
    }
}
