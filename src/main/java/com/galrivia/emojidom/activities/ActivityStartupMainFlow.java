/*
 * Drives the startup screen through a chain of asynchronous steps before handing off to
 * MainActivityMainFlow: the base class's checkUserAccount, a Play services check, an access token
 * fetch when services are available, a billing client connection, and then the app data task. Each
 * finished step is recorded in a StartupStateKeeper, which is saved with the instance state. If
 * the activity is recreated after being killed while the interstitial was on screen, launchStartup
 * resumes from the recorded step. An optional interstitial ad, the tutorial fragment and the
 * paused state can each hold back the hand-off. onInitDataTaskFinish, onTutorialClose,
 * handleAdLoadingFail and onPostResume each re-check these conditions and call startNextActivity.
 * Billing setup completion reaches the activity through EventBus as an IabSetupFinishedEvent.
 */
package com.galrivia.emojidom.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.widget.Toast;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.galrivia.emojidom.R;
import com.galrivia.emojidom.consts.Constants;
import com.galrivia.emojidom.fragments.FragmentTutorial;
import com.galrivia.emojidom.preferences.Preference;
import com.galrivia.emojidom.services.ImageDownloadIntentService;
import com.galrivia.emojidom.tasks.ObtainAccessTokenTask;
import com.galrivia.emojidom.utils.CheckPlayServicesAvailabilityHelper;
import com.galrivia.emojidom.utils.GoogleAnalyticsHelper;
import com.galrivia.emojidom.utils.LogUtils;
import com.galrivia.emojidom.utils.Utils;

import de.greenrobot.event.EventBus;

import java.util.List;
import java.util.Locale;

import org.slf4j.Logger;

/**
 * Each implemented listener receives one asynchronous result and triggers the next startup step:
 * Play services availability, tutorial dismissal, and the access token outcome.
 */
public class ActivityStartupMainFlow extends ActivityStartupBase
        implements CheckPlayServicesAvailabilityHelper.OnPlayServicesListener, FragmentTutorial.OnTutorialCloseListener, ObtainAccessTokenTask.OnAccessTokenObtainListener {

    private static final int REQUEST_KEY = 200;

    /**
     * The tutorial starts automatically only while both the old and the main-flow launch counters
     * are at most this value. For example, counts of 1 or 2 qualify, but 3 does not.
     */
    public static final int MAX_TUTORIAL_AUTOSTART_LAUNCH = 2;

    /**
     * Bundle key for whether the interstitial had opened and not yet closed when the state was
     * saved.
     */
    private static final String ADD_IS_BEING_SHOWING = "add_is_being_showing";
    /**
     * Bundle key under which the serialized StartupStateKeeper is saved and restored.
     */
    private static final String STATE_KEEPER = "state_keeper";

    private final Logger mLogger = LogUtils.getLogger(ActivityStartupMainFlow.class.getSimpleName());

    private TimeLogger mTimeLogger;

    /**
     * Synchronizes onInitDataTaskFinish and handleAdLoadingFail, which both read or write
     * mWaitingForAd and may call startNextActivity.
     */
    private final Object lock = new Object();
    /**
     * Set just before loadAd and read by the ad listener to measure load time; it is reset to 0
     * after logging.
     */
    private long mLoadingAdsStartTime;
    private long mIabSetupStartTime;
    private long mStartTime;

    private InterstitialAd mInterstitial;
    private BillingClient mBillingClient;
    /**
     * Also set to true when the ad fails to load, so isAdLoading turns false on both
     * success-then-close and failure.
     */
    private boolean mAdClosed;
    private boolean mAdOpened;
    /**
     * True between onPause and onResume; tutorial display and the hand-off are deferred while it
     * is set.
     */
    private boolean mActivityPaused;
    /**
     * Marks a tutorial requested while paused; onPostResume consumes it and shows the tutorial
     * then.
     */
    private boolean mShowTutorial;
    /**
     * Set when the activity is not the task root and finishes in onCreate; later lifecycle
     * callbacks check it to skip work.
     */
    private boolean mForceFinish;
    /**
     * Keeps the purchased-image download from being triggered more than once and tells
     * startNextActivity whether one was already started.
     */
    private boolean mPurchasedImagesDownloadingStarted;

    private ObtainAccessTokenTask mObtainTokenTask;
    private StartupStateKeeper mStartupStateKeeper;
    private CheckPlayServicesAvailabilityHelper mCheckPlayServicesAvailabilityHelper;

    /**
     * Guards doStartNextActivity, which several callbacks can reach, so MainActivityMainFlow is
     * launched only once.
     */
    private boolean mNextActivityIsStarted;
    /**
     * Only the first IabSetupFinishedEvent continues the flow; later ones are ignored.
     */
    private boolean mIabSetupFinishedEventCaught;

    /**
     * Set when the data task finished while the ad was still loading or showing, so an ad load
     * failure can then trigger the hand-off.
     */
    private boolean mWaitingForAd = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        mLogger.debug("Inside onCreate() method");
        mLogger.debug("savedInstanceState is {}", savedInstanceState);
        // Captured before super.onCreate, so the startup time logged in startNextActivity includes
        // the base class setup.
        mStartTime = System.currentTimeMillis();
        super.onCreate(savedInstanceState);

        // A non-root instance finishes at once, and mForceFinish makes onStart, onStop, onDestroy
        // and onPostResume skip their work.
        if (!isTaskRoot()) {
            mLogger.debug("The activity is not the task root, let's force close it.");
            mForceFinish = true;
            finish();
            return;
        }
        mTimeLogger = new TimeLogger(mLogger);
        // Incremented before it is read below, so the ad decision and isTutorialNeeded both see
        // the current launch counted.
        Preference.increaseLaunchCountMainFlow();

        // True only when restored state says the ad was opened and not closed; a plain recreation
        // gives false.
        boolean adIsShowing = savedInstanceState != null && savedInstanceState.getBoolean(ADD_IS_BEING_SHOWING, false);
        if (adIsShowing) {
            mLogger.debug("Seems current activity was killed by Android when fullscreen ad was shown");
        }
        // A restored activity whose previous instance was showing an ad does not request another
        // interstitial.
        if (!adIsShowing && isInterstitialAdNeeded(Preference.getLaunchCountMainFlow())) {
            mLogger.debug("Interstitial ad should be shown");
            initInterstitialAd();
        }

        // A fresh keeper starts from the default flow. It is replaced only when restoring after an
        // ad kill, so other recreations restart all steps.
        mStartupStateKeeper = new StartupStateKeeper();
        if (adIsShowing) {
            mStartupStateKeeper = (StartupStateKeeper) savedInstanceState.getSerializable(STATE_KEEPER);
        }
        launchStartup();
    }

    /**
     * Replays the callback for the furthest recorded step with its stored result. For example,
     * GPS_AVAILABILITY_CHECKED with false calls onPlayServices(false), which goes straight to
     * billing setup.
     */
    private void launchStartup() {
        mLogger.debug("In launchStartup() method");
        switch (mStartupStateKeeper.getState()) {
            case PREPARATION_FINISHED:
                mLogger.debug("PREPARATION_FINISHED state");
                startNextActivity();
                break;
            case ACCESS_TOKEN_OBTAINED:
                mLogger.debug("ACCESS_TOKEN_OBTAINED state");
                onTokenObtained(mStartupStateKeeper.isAccessTokenObtained());
                break;
            case GPS_AVAILABILITY_CHECKED:
                mLogger.debug("GPS_AVAILABILITY_CHECKED state");
                onPlayServices(mStartupStateKeeper.isGpsAvailable());
                break;
            default:
                mLogger.debug("Default flow");
                checkUserAccount();
                break;
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        mLogger.debug("onSaveInstanceState() method was called");
        mLogger.debug("isFinishing() = " + isFinishing());

        // Saved as true only while the ad is on screen, which is what onCreate uses to decide
        // whether to restore the keeper.
        outState.putBoolean(ADD_IS_BEING_SHOWING, mAdOpened && !mAdClosed);
        outState.putSerializable(STATE_KEEPER, mStartupStateKeeper);
        super.onSaveInstanceState(outState);
    }

    private void initInterstitialAd() {
        mLogger.debug("Request and load interstitial");
        mInterstitial = new InterstitialAd(this);
        mInterstitial.setAdUnitId("ca-app-pub-0000000000000000/0000000000");
        mAdClosed = false;
        mInterstitial.setAdListener(new AdListener() {
            @Override
            public void onAdClosed() {
                mLogger.debug("Ad was closed");
                mAdClosed = true;
            }

            @Override
            public void onAdFailedToLoad(int errorCode) {
                // A failed load counts as closed so isAdLoading returns false and the startup no
                // longer waits for the ad.
                mAdClosed = true;
                mLogger.debug("Ad failed to load, error code : {}", errorCode);

                logLoadingAdsTimeAmount();
                handleAdLoadingFail();
            }

            @Override
            public void onAdLoaded() {
                mLogger.debug("Ad was loaded, try to show ad (it won't be shown if activity is paused");

                logLoadingAdsTimeAmount();
                mInterstitial.show();
            }

            @Override
            public void onAdLeftApplication() {
                mLogger.debug("Ad left the application");
                super.onAdLeftApplication();
            }

            @Override
            public void onAdOpened() {
                mAdOpened = true;
                mLogger.debug("Ad was opened");
                super.onAdOpened();
            }

            // Buckets the load time into whole seconds for analytics, truncating. For example,
            // 12,400 ms gives 12 s, which falls into the 10 - 15 bucket; 31,000 ms gives 31 s,
            // which falls into the over-30 bucket.
            private void logLoadingAdsTimeAmount() {
                long timeSpentToLoadAd = System.currentTimeMillis() - mLoadingAdsStartTime;
                mLogger.debug("Ad loading took {} ms", timeSpentToLoadAd);
                int timeSpentToLoadAdInSec = (int) (timeSpentToLoadAd / 1000L);
                String message;
                if (timeSpentToLoadAdInSec >= 30) {
                    message = String.format(Locale.US, "Ad loading took more then %d seconds", 30);
                } else if (timeSpentToLoadAdInSec >= 15) {
                    message = String.format(Locale.US, "Ad loading took %1$d - %2$d seconds", 15, 30);
                } else if (timeSpentToLoadAdInSec >= 10) {
                    message = String.format(Locale.US, "Ad loading took %1$d - %2$d seconds", 10, 15);
                } else if (timeSpentToLoadAdInSec >= 5) {
                    message = String.format(Locale.US, "Ad loading took %1$d - %2$d seconds", 5, 10);
                } else {
                    message = String.format(Locale.US, "Ad loading took less then %d seconds", 5);
                }
                GoogleAnalyticsHelper.trackEvent(Constants.AnalyticEvents.Category.DEBUG, Constants.AnalyticEvents.Action.TIME_TRACKING_AD_LOADING, message, timeSpentToLoadAdInSec);
                // Reset so a stale start time is not reused.
                mLoadingAdsStartTime = 0;
            }
        });
        AdRequest request = Utils.getAdRequest();
        // Timestamp taken immediately before loadAd so the measured time covers only the load.
        mLoadingAdsStartTime = System.currentTimeMillis();
        mInterstitial.loadAd(request);
    }

    @Override
    protected void checkPlayServices() {
        mTimeLogger.start("checkPlayServices");
        mLogger.debug("Check Google Play Services availability");
        // A new helper per check; its result arrives asynchronously in onPlayServices.
        mCheckPlayServicesAvailabilityHelper = new CheckPlayServicesAvailabilityHelper(this);
        mCheckPlayServicesAvailabilityHelper.check();
    }

    @Override
    public void onPlayServices(boolean isAvailable) {
        mLogger.debug("Google Play services availability has been checked, available ? {}", isAvailable);
        mTimeLogger.finish("checkPlayServices");
        // Stored both in preferences and in the state keeper, so a restored activity can skip the
        // check.
        Preference.saveGooglePlayServiceAvailable(isAvailable);
        mStartupStateKeeper.setGpsAvailable(isAvailable);
        // Without Play services the token step is skipped and the flow goes directly to billing
        // setup.
        if (isAvailable) {
            obtainAccessToken();
        } else {
            setUpBillingServiceAsync();
        }
    }

    private void obtainAccessToken() {
        mLogger.debug("Try to obtain access token");
        setProgressLayoutVisible();
        // Kept in a field so lifecycle events and activity results can be forwarded to the task.
        mObtainTokenTask = new ObtainAccessTokenTask(this);
        mObtainTokenTask.launch(this);
    }

    @Override
    public void onTokenObtained(boolean success) {
        mLogger.debug(success ? "User obtained access token successfully" :
                "Something went WRONG with obtaining access token using Google Play services!");
        // The flow continues to billing whether or not the token was obtained; the outcome is only
        // recorded for the data task.
        mStartupStateKeeper.setAccessTokenObtained(success);
        setUpBillingServiceAsync();
    }

    @Override
    public void onTokenObtainingTimeout() {
        mLogger.debug("Access token obtaining took too much time. Start service to perform further attempts");
        // A timeout is treated as a failed token for this startup, and Utils.startInitService is
        // started after billing setup begins.
        mStartupStateKeeper.setAccessTokenObtained(false);
        setUpBillingServiceAsync();
        Utils.startInitService(this);
    }

    /**
     * Registers on EventBus before startConnection so the event posted from the setup callback has
     * a receiver. If startConnection throws IllegalStateException, billing is skipped and data
     * initialization starts directly.
     */
    private void setUpBillingServiceAsync() {
        mTimeLogger.start("setUpBillingServiceAsync");
        BillingClient billingClient = getBillingClient();
        try {
            mTimeLogger.start("setUpBillingServiceAsync");
            mIabSetupStartTime = System.currentTimeMillis();

            // EventBus refuses a second registration of the same subscriber, so the check matters
            // when this method runs again after a restore.
            if (!EventBus.getDefault().isRegistered(this)) {
                EventBus.getDefault().register(this);
            }

            mLogger.debug("In-app Billing service setup was started");
            billingClient.startConnection(new BillingClientStateListener() {
                @Override
                public void onBillingSetupFinished(BillingResult billingResult) {
                    mLogger.debug("onBillingSetupFinished() called");
                    mLogger.debug("Billing result : " + (billingResult != null ?
                            billingResult.getResponseCode() + " " + billingResult.getDebugMessage() : "null"));
                    // The result is handed to onEvent through EventBus instead of being handled
                    // inside the listener.
                    EventBus.getDefault().post(new IabSetupFinishedEvent(billingResult));
                }

                @Override
                public void onBillingServiceDisconnected() {
                    // A disconnect is only logged; no reconnection is attempted here.
                    mLogger.debug("onBillingServiceDisconnected() called");
                }
            });
        } catch (IllegalStateException e) {
            mLogger.error("Failed to set up IAB service", e);
            performDataInitialization();
        }
    }

    @NonNull
    private BillingClient getBillingClient() {
        mLogger.debug("getBillingClient() called");
        if (mBillingClient == null){
            mLogger.debug("getBillingClient: attempt to initialize billing client");
            mBillingClient = BillingClient.newBuilder(this).enablePendingPurchases().setListener(new PurchasesUpdatedListener() {
                @Override
                public void onPurchasesUpdated(BillingResult billingResult, @Nullable List<Purchase> purchases) {
                    mLogger.debug("Purchases updated, got " + (purchases == null ? "0" : purchases.size()) + " purchases");
                }
            }).build();
        }
        return mBillingClient;
    }

    @SuppressWarnings("unused")
    public void onEvent(IabSetupFinishedEvent event) {
        if (!mIabSetupFinishedEventCaught) {
            mIabSetupFinishedEventCaught = true;
            mTimeLogger.finish("setUpBillingServiceAsync");
            logSpentTimeOnSettingIab(System.currentTimeMillis() - mIabSetupStartTime);
            mIabSetupStartTime = 0;
            // The result may be null, which logIabHelperSetupResult handles.
            logIabHelperSetupResult(event.getIabResult());
            performDataInitialization();
        }
    }

    /**
     * Same bucketing as ad loading, with a 15 s top bucket. For example, 7,800 ms gives 7 s, which
     * falls into the 5 - 10 bucket.
     */
    private void logSpentTimeOnSettingIab(long timeSpent) {
        mLogger.debug("Binding with IAB service took {} ms", timeSpent);
        int timeSpentInSec = (int) (timeSpent / 1000L);
        String message;
        if (timeSpentInSec >= 15) {
            message = String.format(Locale.US, "Binding with IAB service took more then %d seconds", 15);
        } else if (timeSpentInSec >= 10) {
            message = String.format(Locale.US, "Binding with IAB service took %1$d - %2$d seconds", 10, 15);
        } else if (timeSpentInSec >= 5) {
            message = String.format(Locale.US, "Binding with IAB service took %1$d - %2$d seconds", 5, 10);
        } else {
            message = String.format(Locale.US, "Binding with IAB service took less then %d seconds", 5);
        }
        GoogleAnalyticsHelper.trackEvent(Constants.AnalyticEvents.Category.DEBUG, Constants.AnalyticEvents.Action.TIME_TRACKING_IAB_SERVICE_BINDING, message, timeSpentInSec);
    }

    /**
     * The tutorial is shown alongside the data task rather than before it, so its display time
     * overlaps with loading.
     */
    private void performDataInitialization() {
        setProgressLayoutVisible();
        if (isTutorialNeeded()) {
            showTutorial();
        }
        mLogger.debug("Start InitAppDataTask");
        startInitAppDataTask(false, mStartupStateKeeper.isAccessTokenObtained(), mBillingClient);
    }

    /**
     * While paused, the request is only flagged for onPostResume. Otherwise an existing
     * FragmentTutorial in the manager prevents adding a second one.
     */
    private void showTutorial() {
        mLogger.debug("Show tutorial");
        if (mActivityPaused) {
            mLogger.debug("Activity is paused. Nothing to do at this moment");
            mShowTutorial = true;
        } else {
            mShowTutorial = false;
            for (Fragment fragment : getSupportFragmentManager().getFragments()) {
                if (fragment instanceof FragmentTutorial) {
                    mLogger.warn("Tutorial has already been added to the fragment manager");
                    return;
                }
            }
            FragmentTutorial fragment = new FragmentTutorial();
            // Added to the back stack so onTutorialClose can pop back to the splash layout.
            getSupportFragmentManager().beginTransaction().replace(R.id.fragment_container, fragment).addToBackStack(null).commit();
        }
    }

    @Override
    public void onTutorialClose() {
        mLogger.debug("Tutorial was closed");
        // Hands off only if data is ready and no ad is pending; otherwise it returns to the
        // splash, and a later data or ad callback continues the flow.
        if (mStartupStateKeeper.isPreparationFinished() && !isAdLoading()) {
            mLogger.debug("The data has been already preloaded and ad loaded. Start next activity");
            startNextActivity();
        } else {
            mLogger.debug("The data has not yet been loaded. Display splash screen");
            getSupportFragmentManager().popBackStack();
        }
    }

    @Override
    protected void onInitDataTaskFinish(boolean success) {
        mLogger.debug("InitDataTask finished its work");
        if (!success) {
            Utils.showToast("Please relaunch the app", Toast.LENGTH_LONG);
            finish();
            return;
        }
        synchronized(lock) {
            mStartupStateKeeper.setPreparationFinished();
            // The tutorial holds the screen, so only the image download is started;
            // onTutorialClose will hand off later.
            if (isTutorialActive()) {
                mLogger.debug("The user is looking through tutorial or activity is paused but tutorial should be shown");
                checkAllPurchasedImagesDownloaded();
            } else if (isAdLoading()) {
                mLogger.debug("Interstitial ad has not been loaded yet or is being displayed");
                mWaitingForAd = true;
                checkAllPurchasedImagesDownloaded();
            } else if (!mActivityPaused) {
                startNextActivity();
            }
        }
    }

    /**
     * Starts the purchased-image download early while a tutorial or ad occupies the screen. The
     * flag is set even when the service is already running, so startNextActivity treats the
     * download as started.
     */
    private void checkAllPurchasedImagesDownloaded() {
        if (Preference.isUserRegistered() && Preference.hasUserPurchases() && !Preference.isOwnedImagesLoaded() && !mPurchasedImagesDownloadingStarted) {
            mPurchasedImagesDownloadingStarted = true;
            if (!ImageDownloadIntentService.isRunning) {
                downloadPurchasedMediaIfNotAllDownloaded();
            }
        }
    }

    /**
     * Called from the ad listener; it hands off only if the data task already finished and
     * deferred to the ad, and the activity is in the foreground.
     */
    private void handleAdLoadingFail() {
        mLogger.debug("Handle ad loading fail");
        synchronized (lock) {
            mLogger.debug("mWaitingForAd = {}, mActivityPaused = {}", mWaitingForAd, mActivityPaused);
            if (mWaitingForAd && !mActivityPaused) {
                startNextActivity();
            }
        }
    }

    private boolean isTutorialActive() {
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        return fragment instanceof FragmentTutorial;
    }

    /**
     * True from ad creation until it closes or fails; false when no ad was requested in this
     * instance.
     */
    private boolean isAdLoading() {
        return mInterstitial != null && !mAdClosed;
    }

    /**
     * Launches immediately unless a registered user with purchases lacks downloaded images. In
     * that case, a running download service leaves a progress message and returns. A download that
     * was started but is no longer running lets the launch proceed. Otherwise the download is
     * started, and the method returns without launching.
     */
    private void startNextActivity() {
        mLogger.debug("startNextActivity() called");

        if (!Preference.isUserRegistered() || !Preference.hasUserPurchases() || Preference.isOwnedImagesLoaded()) {
            if (!mNextActivityIsStarted) {
                mLogger.debug("startNextActivity: all preparations are done, let's clean up and start next activity");
                doStartNextActivity();
            }
        } else { // user has purchases but images were not downloaded yet
            // Removes the tutorial, if present, so the splash and progress message are visible.
            getSupportFragmentManager().popBackStack();
            if (mPurchasedImagesDownloadingStarted) {
                if (ImageDownloadIntentService.isRunning) {
                    mLogger.debug("startNextActivity: purchased images downloading started and ImageDownloadIntentService is running, let's show progress messages and wait");
                    // wait until ImageDownloadIntentService finishes its work
                    setProgressMessageVisible(true);
                    return;
                } else {
                    mLogger.debug("startNextActivity: purchased images downloading started but ImageDownloadIntentService is not running, let's clean up and start next activity");
                    // downloading was started earlier, but the service is no longer running
                    doStartNextActivity();
                }
            } else {
                mLogger.debug("startNextActivity: purchased images downloading is not started, but not all purchased images are downloaded");
                mPurchasedImagesDownloadingStarted = true;
                if (ImageDownloadIntentService.isRunning) {
                    mLogger.debug("startNextActivity: ImageDownloadIntentService is running, let's show progress messages and wait");
                    setProgressMessageVisible(true);
                    return;
                } else {
                    mLogger.debug("startNextActivity: ImageDownloadIntentService is not running, let's start downloading process");
                    downloadPurchasedMediaIfNotAllDownloaded();
                }
            }
        }
        // Reached on every path except the two that return to wait for the download service.
        mLogger.debug("Startup preparations took {} ms", System.currentTimeMillis() - mStartTime);
    }

    private void doStartNextActivity() {
        // The flag is set before anything else so reentrant calls from other callbacks are
        // ignored.
        mNextActivityIsStarted = true;

        checkMainActivityExistence();
        mLogger.debug("Start " + MainActivityMainFlow.class.getSimpleName());
        Intent intent = new Intent(this, MainActivityMainFlow.class);

        // Forwards the notification-launch marker to the main activity.
        if (getIntent().getBooleanExtra("launched_via_notification", false)) {
            mLogger.debug("Activity was started by a notification about new emoji");
            intent.putExtra("launched_via_notification", true);
        }

        startActivity(intent);
        downloadPackIcons();
        // Resources are released and the activity finishes, so the splash is not left in the back
        // stack.
        releaseResources();
        finish();
    }

    /**
     * Handles results of auxiliary activities which were started from here:
     * <ul>
     * <li> Account picking activity </li>
     * <li> IM response </li>
     * <li> GPS recovery dialog </li>
     * <li> Related activity from obtainAccessToken() </li>
     * </ul>
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        mLogger.debug("onActivityResult() method was called");
        // The account determiner gets the first look; if it consumes the result, nothing else
        // handles it.
        if (mAccountDeterminer != null) {
            if (mAccountDeterminer.handleOnActivityResult(requestCode, resultCode, data)) {
                super.onActivityResult(requestCode, resultCode, data);
                return;
            }
        }
        // An IM response is handled, and then this activity finishes.
        if (REQUEST_IM == requestCode) {
            handleImResponse(resultCode, data);
            finish();
        } else if (CheckPlayServicesAvailabilityHelper.REQUEST_CODE_RECOVER_PLAY_SERVICES == requestCode) { // GPS recovery dialog
            // The helper is only created in checkPlayServices, so it may be null here after the
            // activity was recreated.
            if (mCheckPlayServicesAvailabilityHelper == null) {
                mCheckPlayServicesAvailabilityHelper = new CheckPlayServicesAvailabilityHelper(this);
            }
            mCheckPlayServicesAvailabilityHelper.handleGpsRecoveryResult();
        }
        // The token task also receives every result, including ones already handled above.
        if (mObtainTokenTask != null) {
            mObtainTokenTask.onActivityResult(requestCode, resultCode, data);
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onResume() {
        mLogger.debug("onResume() method was called");
        super.onResume();
        // Set after super.onResume; onPostResume then acts on the cleared flag.
        mActivityPaused = false;
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();
        mLogger.debug("onPostResume() method was called)");
        // A force-finished instance has no startup state to act on.
        if (mForceFinish) {
            return;
        }
        mLogger.debug("mShowTutorial = {}, mAdOpened = {},  mAdClosed = {}, mPreparationsFinished = {}",
                mShowTutorial, mAdOpened,  mAdClosed, mStartupStateKeeper.isPreparationFinished());
        // A deferred tutorial takes priority. Otherwise the hand-off happens once preparation is
        // done, no tutorial is on screen, and the ad is absent, closed or has already opened.
        if (mShowTutorial) {
            mShowTutorial = false;
            showTutorial();
        } else if (mStartupStateKeeper.isPreparationFinished() && !isTutorialActive()
                && (mInterstitial == null || mAdClosed || mAdOpened)) {
            startNextActivity();
        }
    }

    @Override
    protected void onPause() {
        mLogger.debug("--> onPause()");
        super.onPause();
        // From here on, the tutorial and the hand-off are deferred until onPostResume.
        mActivityPaused = true;
        mLogger.debug("<-- onPause()");
    }

    private void logIabHelperSetupResult(BillingResult result) {
        // A null result is only logged; the flow still continues in onEvent.
        if (result == null) {
            mLogger.debug("Billing result object is null");
            return;
        }
        if (result.getResponseCode() == BillingClient.BillingResponseCode.OK) {
            mLogger.debug("In-app Billing service setup was finished successfully");
        } else {
            mLogger.debug("In-app Billing service setup failed with status " + result.getDebugMessage());
            mLogger.debug(result.getDebugMessage());
        }
    }

    private boolean isTutorialNeeded() {
        // Both counters must be within the limit, so a user past it in either flow never gets the
        // automatic tutorial.
        boolean needTutorial = Preference.getLaunchCountOld() <= MAX_TUTORIAL_AUTOSTART_LAUNCH &&
                Preference.getLaunchCountMainFlow() <= MAX_TUTORIAL_AUTOSTART_LAUNCH;
        mLogger.debug("Need tutorial ? {}", needTutorial);
        return needTutorial;
    }

    /**
     * Only logs whether another MainActivityMainFlow instance is marked running; the launch
     * proceeds either way.
     */
    private void checkMainActivityExistence() {
        if (MainActivityMainFlow.sIsRunning) {
            mLogger.debug("Attempting to start " + MainActivityMainFlow.class.getSimpleName()
                    + " outside ImFlow: probably another instance is already running, starting");
        } else {
            mLogger.debug("Attempting to start " + MainActivityMainFlow.class.getSimpleName()
                    + " outside ImFlow: no another running instance, starting");
        }
    }

    @Override
    protected void onStart() {
        mLogger.debug("Inside onStart() method");
        // Lifecycle events are forwarded to the token task unless this instance was
        // force-finished.
        if (mObtainTokenTask != null && !mForceFinish) {
            mObtainTokenTask.onActivityStart();
        }
        super.onStart();
    }

    @Override
    protected void onStop() {
        mLogger.debug("Inside onStop() method");
        if (mObtainTokenTask != null && !mForceFinish) {
            mObtainTokenTask.onActivityStop();
        }
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        mLogger.debug("Inside onDestroy() method");
        // Destruction without finishing() is reported to analytics as a system kill.
        if (!isFinishing()) {
            logActivityDestroy();
        }
        if (mObtainTokenTask != null && !mForceFinish) {
            mObtainTokenTask.onActivityDestroy();
        }
        // Unregistered here because registration happens in setUpBillingServiceAsync and may
        // outlive the flow.
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
        if (mBillingClient != null) {
            mLogger.debug("Attempt to release billing client");
            // Ends the billing connection opened in setUpBillingServiceAsync.
            mBillingClient.endConnection();
        }
        releaseResources();

        super.onDestroy();
    }

    private void logActivityDestroy() {
        mLogger.debug("logActivityDestroy() called, mAdOpened = {}, mAdClosed = {}", mAdOpened, mAdClosed);
        GoogleAnalyticsHelper.trackEvent(Constants.AnalyticEvents.Category.DEBUG, Constants.AnalyticEvents.Action.SPECIAL_CASES, "Startup activity was killed by Android");
        mLogger.debug("Startup activity was killed by Android");
        if (mAdOpened && !mAdClosed) {
            GoogleAnalyticsHelper.trackEvent(Constants.AnalyticEvents.Category.DEBUG, Constants.AnalyticEvents.Action.SPECIAL_CASES, "Startup activity was killed by Android when fullscreen ad was shown");
            mLogger.debug("Startup activity was killed by Android when fullscreen ad was shown");
        }
    }

    @Override
    public void onBackPressed() {
        // Back button is ignored during startup
    }

    @Override
    public Logger getLogger() {
        return mLogger;
    }

    /**
     * Carries the possibly null BillingResult from the billing setup callback to onEvent through
     * EventBus.
     */
    private static class IabSetupFinishedEvent {

        private IabSetupFinishedEvent(BillingResult iabResult) {
            mIabResult = iabResult;
        }

        private BillingResult mIabResult;

        public BillingResult getIabResult() {
            return mIabResult;
        }

    }

}
