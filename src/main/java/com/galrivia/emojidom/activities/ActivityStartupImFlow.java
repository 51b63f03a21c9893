package com.galrivia.emojidom.activities;

import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

import com.galrivia.emojidom.MyApplication;
import com.galrivia.emojidom.preferences.Preference;
import com.galrivia.emojidom.utils.CheckPlayServicesAvailabilityHelper;
import com.galrivia.emojidom.utils.LogUtils;
import com.galrivia.emojidom.utils.Utils;

import org.slf4j.Logger;

/**
 * The entry a messenger starts for result to pick an emoji (and the floating icon, on the first launch after an update):
 * the startup preparations of the IM flow, then {@link MainActivityImFlow}, whose prepared image goes back to the messenger.
 */
public class ActivityStartupImFlow extends ActivityStartupBase implements CheckPlayServicesAvailabilityHelper.OnPlayServicesListener {
    private static final Logger sLogger = LogUtils.getLogger(ActivityStartupImFlow.class.getSimpleName());

    private CheckPlayServicesAvailabilityHelper mCheckPlayServicesAvailabilityHelper;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Preference.increaseLaunchCountImFlow();
        if (isInterstitialAdNeeded(Preference.getLaunchCountIMFlow())) {
            // loaded now, shown by MainActivityImFlow when an emoji is picked
            MyApplication.getInstance().initInterstitialAd(this);
        }
        checkUserAccount();
    }

    @Override
    protected void checkPlayServices() {
        mCheckPlayServicesAvailabilityHelper = new CheckPlayServicesAvailabilityHelper(this);
        mCheckPlayServicesAvailabilityHelper.check();
    }

    @Override
    public void onPlayServices(boolean isAvailable) {
        sLogger.debug("Google Play services availability has been checked, available ? {}", isAvailable);
        Preference.saveGooglePlayServiceAvailable(isAvailable);
        setProgressLayoutVisible();
        // the IM flow's data preparation registers the user itself and takes no billing client;
        // MainActivityImFlow obtains the access token
        startInitAppDataTask(true, false, null);
    }

    @Override
    protected void onInitDataTaskFinish(boolean packsDataReady) {
        sLogger.debug("InitDataTask finished its work");
        if (!packsDataReady) {
            Utils.showToast("Please relaunch the app", Toast.LENGTH_LONG);
            finish();
            return;
        }
        // the messenger's request (IM package, crop and output size, contact photo URI) goes on to MainActivityImFlow
        Intent intent = new Intent(this, MainActivityImFlow.class)
                .putExtras(getIntent())
                .setData(getIntent().getData())
                .putExtra(MainActivityImFlow.SKIP_PREPARATIONS, true);
        startActivityForResult(intent, REQUEST_IM);
        downloadPackIcons();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (mAccountDeterminer != null && mAccountDeterminer.handleOnActivityResult(requestCode, resultCode, data)) {
            super.onActivityResult(requestCode, resultCode, data);
            return;
        }
        if (REQUEST_IM == requestCode) {
            handleImResponse(resultCode, data);
            finish();
        } else if (CheckPlayServicesAvailabilityHelper.REQUEST_CODE_RECOVER_PLAY_SERVICES == requestCode) {
            mCheckPlayServicesAvailabilityHelper.handleGpsRecoveryResult();
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onDestroy() {
        releaseResources();
        super.onDestroy();
    }

    @Override
    protected Logger getLogger() {
        return sLogger;
    }
}
