/*
 * An activity launched for an external messaging app ("IM"), either for a result or from the app's
 * own top icon, that lets the user pick an emoji and hands back or directly shares an image file.
 * Picking starts an ImWorker that prepares and saves the image off the main thread, while an
 * interstitial ad may be shown at the same moment. Two flags, one per pending job, gate
 * tryToFinish: the activity returns its result or starts the direct-share intent and finishes only
 * once the image is ready and any shown ad is closed. On a top-icon launch, onCreate also chains
 * account check, Play Services check, token fetch and app data initialization.
 */
package com.galrivia.emojidom.activities;

import android.annotation.TargetApi;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.TypedValue;
import android.widget.TextView;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.auth.UserRecoverableAuthException;
import com.galrivia.emojidom.MyApplication;
import com.galrivia.emojidom.R;
import com.galrivia.emojidom.consts.Constants;
import com.galrivia.emojidom.models.MediaUserOwns;
import com.galrivia.emojidom.models.SpanImage;
import com.galrivia.emojidom.preferences.Preference;
import com.galrivia.emojidom.services.FileDeletingService;
import com.galrivia.emojidom.tasks.InitAppDataTask;
import com.galrivia.emojidom.utils.AccountDeterminer;
import com.galrivia.emojidom.utils.AppInfo;
import com.galrivia.emojidom.utils.BitmapUtils;
import com.galrivia.emojidom.utils.CheckPlayServicesAvailabilityHelper;
import com.galrivia.emojidom.utils.FileHelper;
import com.galrivia.emojidom.utils.GoogleAnalyticsHelper;
import com.galrivia.emojidom.utils.LogUtils;
import com.galrivia.emojidom.utils.Utils;
import com.galrivia.emojidom.utils.imageprocessing.ImageProcessingHelper;

import java.io.File;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;

public class MainActivityImFlow extends MainActivityBase
        implements CheckPlayServicesAvailabilityHelper.OnPlayServicesListener {

    public static final String TAG = "MainActivityImFlow";
    /**
     * Boolean intent extra; when true alongside a top-icon launch, onCreate skips the launch
     * counting, account check and data initialization chain.
     */
    public static final String SKIP_PREPARATIONS = "skip_preparations";

    protected final Logger mLogger = LogUtils.getLogger(TAG);
    /**
     * Worker for the most recent pick; onDestroy cancels it so it does not finish after the
     * activity is gone.
     */
    private ImWorker mImWorker;

    /**
     * Target messaging app resolved from the launching intent's package name; ImWorker receives
     * this same value and sets shareDirectly on it.
     */
    private Constants.IM mIm;
    /**
     * Set when a pick starts and cleared by every ImWorker outcome; tryToFinish does nothing while
     * it is true.
     */
    private boolean mWaitForImagePrepared;
    /**
     * Set just before an interstitial is shown and cleared in onAdClosed, so the activity is not
     * finished underneath an open ad.
     */
    private boolean mWaitForAddClosed;

    /**
     * Intent used to share the prepared image directly to the IM when launched from the top icon
     */
    private Intent mShareDirectlyIntent;
    /**
     * Read only by logActivityDestroy, to record whether the activity was destroyed while an ad
     * was on screen.
     */
    private boolean mInterstitialAdOpened;

    /**
     * Created only in the top-icon branch of onCreate, which is also the only path that reaches
     * checkPlayServices and onPlayServices, the two places it is used.
     */
    private ActivityStartupBase.TimeLogger mTimeLogger;
    /**
     * Exists only after an account picker was triggered; onActivityResult forwards results to it
     * when present.
     */
    private AccountDeterminer mAccountDeterminer;
    /**
     * Handle on InitAppDataTask so onDestroy can cancel it while it is still running.
     */
    private AsyncTask<Boolean, Void, Boolean> mInitTask;


    @Override
    public boolean isMainFlow() {
        return false;
    }

    /**
     * Chooses between two startup paths. On a top-icon launch not marked SKIP_PREPARATIONS, it
     * counts the launch, may request an interstitial and starts the account check chain. Otherwise
     * it only requests an interstitial if one is due and none is held, then fetches the token in
     * the background.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        mLogger.debug("Inside onCreate() method");
        logSavedInstantState(savedInstanceState);
        super.onCreate(savedInstanceState);

        String packageName = getIntent().getStringExtra("im_package_name");
        boolean fromTopIconImFlow = getIntent().getBooleanExtra("im_mode_pick_image_request_from_top_icon", false);
        mIm = Constants.IM.getByPackageName(packageName);
        // shareDirectly is stored on the IM value itself, and tryToFinish and ImWorker later read
        // it to decide between direct sharing and returning a result.
        mIm.shareDirectly = fromTopIconImFlow;

        boolean skipPreparations = getIntent().getBooleanExtra(SKIP_PREPARATIONS, false);

        if (fromTopIconImFlow) {
            mLogger.debug("Im flow was launched using our drawn icon");
            mLogger.debug("{}", skipPreparations ?
                    "The very first launch after update, all preparations were performed in ActivityStartupImFlow activity" :
                    "Perform additional preparing steps.");
        }

        if (fromTopIconImFlow && !skipPreparations) {
            logEmojidomLaunch();
            Preference.increaseLaunchCountImFlow();
            mTimeLogger = new ActivityStartupBase.TimeLogger(mLogger);

            int launchCountIMFlow = Preference.getLaunchCountIMFlow();
            boolean needInterstitialAd = Utils.isInterstitialAdNeeded(launchCountIMFlow);
            // The ad is only requested here; showAd displays it later, when an emoji is picked, if
            // it has loaded by then.
            if (needInterstitialAd) {
                //request it to be loaded and displayed later when image is picked in IM flow
                MyApplication.getInstance().initInterstitialAd(this);
            }

            // Check user's account existence and pick an account if necessary
            checkUserAccount();
        } else {
            // The startup activity may already have requested the ad; the null check avoids a
            // second request.
            if (Utils.isInterstitialAdNeeded(Preference.getLaunchCountIMFlow()) &&
                    MyApplication.getInstance().getInterstitialAd() == null) {
                mLogger.debug("Interstitial ads were not requested in ActivityStartupImFlow, request it now");
                MyApplication.getInstance().initInterstitialAd(this);
            }

            obtainAccessTokenSeparately();
        }
    }

    /**
     * The token is fetched on a plain background thread so the main thread never waits for it; its
     * result is not read here.
     */
    private void obtainAccessTokenSeparately() {
        mLogger.debug("Try to obtain access token in another thread");
        new Thread(new TokenObtainRunnable()).start();
    }

    /**
     * Static nested class, so the thread holds no reference to the activity. A
     * UserRecoverableAuthException is only printed, and no recovery is started from here.
     */
    private static class TokenObtainRunnable implements Runnable {
        @Override
        public void run() {
            try {
                Utils.getAccessTokenUnsafeWithTimeLogging();
            } catch (UserRecoverableAuthException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Debug aid that logs every key and value of a restored state bundle; it does nothing for a
     * fresh start.
     */
    private void logSavedInstantState(Bundle savedInstanceState) {
        if (savedInstanceState != null && savedInstanceState.keySet() != null) {
            mLogger.debug("Saved instant state is not null");
            Set<String> keys = savedInstanceState.keySet();
            for (String key : keys) {
                mLogger.debug("{} : {}", key, savedInstanceState.get(key));
            }
        }
    }

    /**
     * Uses the layout variant without ad space once the no-ads purchase is recorded.
     */
    @Override
    protected int getLayoutResId() {
        return Utils.isNoAdsPurchased() ? R.layout.activity_standalone_no_ads
                : R.layout.activity_standalone;
    }

    @Override
    protected void trackActivityStart() {
        GoogleAnalyticsHelper.trackEvent(Constants.AnalyticEvents.Category.UI,
                Constants.AnalyticEvents.Action.APP_LAUNCHED, "IM flow");
    }

    @Override
    protected Logger getLogger() {
        return mLogger;
    }

    /**
     * Shows the coin count in the left tab and colours it by amount. Wide screens get
     * Utils.setCoinsTextSize, based on the stored coin amount, and narrower ones a fixed small
     * size.
     */
    @Override
    protected void setCoinsAmount(int coinsAmount) {
        TextView coinsAmountText = (TextView) getLeftTabView().findViewById(R.id.coinsAmount);
        coinsAmountText.setText(String.valueOf(coinsAmount));
        Utils.setCoinsTextColor(coinsAmountText, coinsAmount);
        int screenWidth = Utils.getScreenWidth(this);
        //increase/decrease text size in element with coins amount
        if (screenWidth >= getResources().getDimension(R.dimen.minScreenSizeForRawItems)) {
            Utils.setCoinsTextSize(coinsAmountText, Preference.getCoinsAmount());
        } else {
            coinsAmountText.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                    getResources().getDimension(R.dimen.coins_amount_text_size_small));
        }
    }

    /**
     * The coins tab never stays selected: it switches back to the previous tab and opens the
     * get-coins popup instead.
     */
    @Override
    protected void handleLeftTabActivate() {
        activatePreviousTab();

        displayGetCoinsPopup();
    }

    /**
     * Entry point of a pick. The ad is shown first so that mWaitForAddClosed is already set before
     * the worker can finish. The image-ready flag is then raised, and an ImWorker is started with
     * a non-cancellable progress dialog.
     */
    @Override
    protected void handleEmojiItemPressed(MediaUserOwns object) {
        mLogger.debug("--> handleEmojiItemPressed()");
        if (object == null) {
            return;
        }

        showAd();

        // Falls back to the default IM when none was resolved, so the worker and tryToFinish have
        // a target.
        if (mIm == null) {
            mIm = Constants.IM.DEFAULT;
        }

        ProgressDialog dialog = newProgressDialog();

        mWaitForImagePrepared = true;
        mLogger.debug("Prepare picked smiley to be shared");

        mImWorker = new ImWorker(dialog, new SpanImage(object), mIm);
        mImWorker.execute();

        mLogger.debug("<-- handleEmojiItemPressed()");
    }

    /**
     * Not cancellable, so the user cannot dismiss it while the image is still being prepared; the
     * worker dismisses it.
     */
    @NonNull
    private ProgressDialog newProgressDialog() {
        ProgressDialog dialog = new ProgressDialog(this);
        dialog.setCancelable(false);
        dialog.setMessage(getString(R.string.loading));
        return dialog;
    }

    /**
     * Shows the shared interstitial only if it exists and has loaded. A not-yet-loaded ad is
     * skipped and tracked in analytics, so the user is never kept waiting for it.
     */
    private void showAd() {
        InterstitialAd interstitialAd = MyApplication.getInstance().getInterstitialAd();
        mLogger.debug("Instance of InterstitialAd is " + interstitialAd);
        if (interstitialAd == null) {
            mLogger.warn("Interstitial was not initialized, skip");
        } else {
            if (!interstitialAd.isLoaded()) {
                mLogger.debug("Interstitial was not loaded, skip");

                GoogleAnalyticsHelper.trackEvent(Constants.AnalyticEvents.Category.DEBUG,
                        Constants.AnalyticEvents.Action.FULLSCREEN_ADS_IN_IM_FLOW,
                        "Full-screen ad was not loaded for the time when it's needed to be shown");
            } else {
                mLogger.debug("Interstitial was loaded, show");

                // The listener must be attached and the wait flag raised before show(), so that
                // onAdClosed can clear the flag and call tryToFinish.
                interstitialAd.setAdListener(new InterstitialAdListener());
                mWaitForAddClosed = true;
                interstitialAd.show();

                GoogleAnalyticsHelper.trackEvent(Constants.AnalyticEvents.Category.DEBUG,
                        Constants.AnalyticEvents.Action.FULLSCREEN_ADS_IN_IM_FLOW,
                        "Full-screen ad was loaded and shown");
            }
        }
    }

    /**
     * Called from both the ad-closed and image-ready paths; it acts only when both flags are
     * clear. For example, if the image is ready while the ad is open, the first call returns and
     * the call from onAdClosed finishes. In direct-share mode it starts the stored intent, then
     * finishes in every case.
     */
    private void tryToFinish() {
        mLogger.debug("tryToFinish() method was called");
        mLogger.debug("mWaitForAddClosed = {}, mWaitForImagePrepared = {}",
                mWaitForAddClosed, mWaitForImagePrepared);
        if (!mWaitForAddClosed && !mWaitForImagePrepared) {
            if (mIm.shareDirectly && mShareDirectlyIntent != null) {
                List<ResolveInfo> activities = getPackageManager()
                        .queryIntentActivities(mShareDirectlyIntent, 0);
                // Checks that some activity can handle the intent before starting it; otherwise
                // nothing is started, and for Hangouts the user is told to update the app.
                if (activities != null && !activities.isEmpty()) {
                    mLogger.debug("Try to share image to IM directly (top icon)");
                    startActivity(mShareDirectlyIntent);
                } else {
                    if (mIm == Constants.IM.HANGOUTS) {
                        Utils.showToast(getString(R.string.update_google_talk), Toast.LENGTH_LONG);
                    }
                }
            }
            finish();
        }
    }

    @Override
    protected void onResume() {
        mLogger.debug("onResume() method was called");
        super.onResume();
    }

    /**
     * Account picker results go to the determiner first, so the account flow can continue before
     * the base class sees the result.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        mLogger.debug("onActivityResult({}, {}, {})", requestCode, resultCode, data);
        if (mAccountDeterminer != null) {
            mAccountDeterminer.handleOnActivityResult(requestCode, resultCode, data);
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onDestroy() {
        mLogger.debug("Inside onDestroy() method");
        // Cancels the worker so its callbacks do not act on a destroyed activity; the shared
        // interstitial is then released.
        if (mImWorker != null) {
            mImWorker.cancel(true);
            mImWorker = null;
        }

        MyApplication.getInstance().removeInterstitialAd();
        logActivityDestroy();

        // Only a task still in the RUNNING state is cancelled.
        if (mInitTask != null && AsyncTask.Status.RUNNING == mInitTask.getStatus()) {
            mInitTask.cancel(true);
            mInitTask = null;
        }

        super.onDestroy();
        mLogger.debug("MainActivityImFlow destroyed");
    }

    /**
     * Records every destroy in analytics, plus a second event when an interstitial was open at
     * that time.
     */
    private void logActivityDestroy() {
        GoogleAnalyticsHelper.trackEvent(Constants.AnalyticEvents.Category.DEBUG,
                Constants.AnalyticEvents.Action.SPECIAL_CASES,
                "Startup activity was killed by Android");
        mLogger.debug("Startup activity was killed by Android");

        if (mInterstitialAdOpened) {
            GoogleAnalyticsHelper.trackEvent(Constants.AnalyticEvents.Category.DEBUG,
                    Constants.AnalyticEvents.Action.SPECIAL_CASES,
                    "Startup activity was killed by Android when fullscreen ad was shown");
            mLogger.debug("Startup activity was killed by Android when fullscreen ad was shown");
        }
    }

    /**
     * If an account is already stored and not blank, it goes straight to the Play Services check.
     * Otherwise it opens the account picker and continues from its callback, saving a non-null
     * picked email first.
     */
    private void checkUserAccount() {
        mLogger.debug("Check user's account existence");
        String userAccount = Preference.getUserAccount();
        boolean accountPickingNeeded = StringUtils.isNotBlank(userAccount);
        if (accountPickingNeeded) {
            mLogger.debug("Account : {}", userAccount);
            checkPlayServices();
        } else {
            mAccountDeterminer = new AccountDeterminer(this);
            mAccountDeterminer.triggerPickingAccount(new AccountDeterminer.OnAccountPickingListener() {
                @Override
                public void onAccountPicked(String accountEmail) {
                    // A null email is not saved, but the chain still moves on to the Play Services
                    // check.
                    if (accountEmail != null) {
                        Preference.saveUserAccount(accountEmail);
                        Crashlytics.setUserEmail(accountEmail);
                    }

                    mLogger.debug("Account : {}", accountEmail);
                    checkPlayServices();
                }
            });
        }
    }

    /**
     * The result arrives asynchronously in onPlayServices, which ends the timing started here.
     */
    private void checkPlayServices() {
        mTimeLogger.start("checkPlayServices");
        mLogger.debug("Check Google Play Services availability");
        new CheckPlayServicesAvailabilityHelper(this).check();
    }

    /**
     * Stores the availability result, then starts both the token fetch and data initialization;
     * neither waits for the other.
     */
    @Override
    public void onPlayServices(boolean available) {
        mLogger.debug("Google Play services availability has been checked, available ? {}", available);
        mTimeLogger.finish("checkPlayServices");
        Preference.saveGooglePlayServiceAvailable(available);

        // Try to obtain the AccessToken in another thread
        obtainAccessTokenSeparately();

        performDataInitialization();
    }

    /**
     * Keeps the task handle so onDestroy can cancel it while it runs.
     */
    private void performDataInitialization() {
        mLogger.debug("Start InitAppDataTask");

        // Here we initialize all needed data
        mInitTask = new InitAppDataTask(null, true, null)
                .execute(false);
    }

    /**
     * Writes a visible start marker to the log, with platform version, task id and a shortened
     * Android id, for top-icon launches.
     */
    private void logEmojidomLaunch() {
        Logger logger = getLogger();
        logger.debug("------------------------------------------------------");
        logger.debug("Is not the first logs after Emojidom launch. App was started using our drawn icon.");
        logger.debug("------------------------------------------------------");
        logger.debug("------------------------------------------------------");
        logger.debug("------------------------------------------------------");
        logger.debug("EMOJIDOM : START");
        logger.debug("Android API ver. {} ({})", Build.VERSION.SDK_INT, Build.VERSION.RELEASE);
        logger.debug("Task ID : {}", getTaskId());
        logger.debug(AppInfo.getAndroidIdShortened());
    }

    @Override
    protected int getLeftTabLayoutId() {
        return R.layout.tab_indicator_coins;
    }

    /**
     * Ties the interstitial lifecycle to the finish gate: opening marks the ad as on screen, and
     * closing clears both ad flags and retries finishing.
     */
    private class InterstitialAdListener extends AdListener {
        @Override
        public void onAdClosed() {
            mLogger.debug("Interstitial ad was closed");
            mWaitForAddClosed = false;
            mInterstitialAdOpened = false;
            tryToFinish();
        }

        @Override
        public void onAdLeftApplication() {
            mLogger.debug("Interstitial ad left the application");
            super.onAdLeftApplication();
        }

        @Override
        public void onAdOpened() {
            mLogger.debug("Interstitial ad was opened");
            mInterstitialAdOpened = true;
            super.onAdOpened();
        }
    }

    /**
     * Prepares the picked emoji in the background. It downloads the HD image for media items if
     * needed, builds the bitmap, then saves it either to the caller's contact Uri or as a share
     * file. The outcome is turned into an activity result or a direct-share intent on the main
     * thread.
     */
    class ImWorker extends AsyncTask<Void, File, File> {

        /**
         * Names of extras read from the launching intent: a crop request and the wanted output
         * width and height.
         */
        private static final String IMAGE_CROP = "crop";
        private static final String IMAGE_OUTPUT_X = "outputX";
        private static final String IMAGE_OUTPUT_Y = "outputY";

        /**
         * Set in doInBackground when the intent carries a data Uri; prepareIntent reads it
         * afterwards on the main thread.
         */
        private boolean mIsImageForContacts = false;
        /**
         * Lets onPostExecute tell a failed HD download apart from other failures, since both
         * return null.
         */
        private boolean mNoHdStickerDownloaded = false;

        /**
         * IM passed at construction, the same value as the activity's field, used by every step of
         * this task.
         */
        private Constants.IM mIm;
        private SpanImage mSpanImage;
        private Dialog mDialog;

        public ImWorker(ProgressDialog dialog, SpanImage spanImage, Constants.IM im) {
            mDialog = dialog;
            mSpanImage = spanImage;
            mIm = im;
        }

        @Override
        protected void onPreExecute() {
            mDialog.show();
            super.onPreExecute();
        }

        /**
         * For REGULAR_MEDIA items, a missing HD file ends the task early with the download flag
         * set. Otherwise it builds the share bitmap; a null bitmap also returns null. With an
         * intent data Uri, the image is saved for contacts at that Uri, and without one it is
         * scaled and saved as a share file.
         */
        @Override
        protected File doInBackground(Void... params) {
            boolean mediaSource = mSpanImage.getCategory() == Constants.SmileysCategory.REGULAR_MEDIA;
            mLogger.debug("ImWorker started for {}",
                    mediaSource ? (Object) mSpanImage.getMediaId() : (Object) mSpanImage.getFilePath());

            if (mediaSource) {
                File imageFile = BitmapUtils.downloadHdImageToShareIfNeeded(mSpanImage.getMediaId());
                if (imageFile == null || !imageFile.exists()) {
                    mNoHdStickerDownloaded = true;
                    mLogger.debug("There is no HD sticker to share in IM flow");
                    return null;
                }
                mSpanImage.setHasHdSticker(true);
                mSpanImage.setHdFilePath(imageFile.getPath());
            }

            File transferFile = null;
            Bitmap newBitmap = ImageProcessingHelper.prepareBitmapToShareImFlow(mSpanImage, mIm, mLogger);
            if (newBitmap == null) {
                return null;
            }
            Uri uri = getIntent().getData();
            mLogger.debug("getIntent().getData() == null ? {}", uri == null);
            if (uri != null) {
                mLogger.debug("path = {}", uri.getPath());
                mIsImageForContacts = true;
                transferFile = FileHelper.saveContactShareImageIm(newBitmap, uri, getContentResolver());
            } else {
                // message-sending
                Bitmap scaledBitmap = scaleImage(newBitmap, mIm);

                // Message-sending branch: the bitmap is resized as scaleImage decides before being
                // saved.
                transferFile = FileHelper.saveShareImage(scaledBitmap);
            }

            return transferFile;
        }

        /**
         * Routes the outcome to one of three results: a no-internet toast after a failed HD
         * download, a try-later toast when no file was produced, or a prepared result. The error
         * branches dismiss the dialog and clear the image flag, but do not call tryToFinish
         * themselves.
         */
        @Override
        protected void onPostExecute(@Nullable File transferFile) {
            mLogger.debug("ImWorker.onPostExecute(); transferFile == null ? {}",
                    transferFile == null);
            if (isCancelled()) {
                mWaitForImagePrepared = false;
                tryToFinish();
            }

            if (mNoHdStickerDownloaded) {
                //show error
                mLogger.debug("There was no local HD image. HD image downloading has failed");
                mWaitForImagePrepared = false;
                dismissDialog();
                Utils.showToast(R.string.no_inet);
            } else if (transferFile == null) {
                mLogger.debug("Something went wrong with preparing image to share.");
                LogUtils.logHeapState(mLogger);
                mWaitForImagePrepared = false;
                dismissDialog();
                Utils.showToast(R.string.try_later);
            } else {
                // ICQ in result mode needs a media-store Uri, so the file is scanned first and the
                // result is set from the scan callback.
                if (mIm == Constants.IM.ICQ && !mIm.shareDirectly) {
                    MediaScannerConnection.scanFile(
                            getApplicationContext(),
                            new String[]{transferFile.getAbsolutePath()},
                            null,
                            new MediaScannerConnection.OnScanCompletedListener() {

                                @Override
                                public void onScanCompleted(String path, Uri uri) {
                                    mLogger.debug("File was scanned successfully");
                                    mLogger.debug("{} --> {}", path, uri);

                                    // Runs in the scan callback: the result carries the scanned
                                    // Uri, the file is scheduled for deletion, and only then is
                                    // the image marked ready.
                                    dismissDialog();
                                    setShareIcqIntent(uri);

                                    FileDeletingService.triggerFileDeletionAlarm(MainActivityImFlow.this, path);

                                    mWaitForImagePrepared = false;
                                    mLogger.debug("Picked smiley is prepared");
                                    tryToFinish();
                                }
                            });
                } else {
                    dismissDialog();
                    setShareIntent(transferFile);

                    mWaitForImagePrepared = false;
                    mLogger.debug("Picked smiley is prepared");
                    tryToFinish();
                }
            }
        }

        /**
         * On API 11 and later, AsyncTask calls this variant on cancel, and its super call leads to
         * the no-argument onCancelled, which dismisses the dialog.
         */
        @Override
        @TargetApi(Build.VERSION_CODES.HONEYCOMB)
        protected void onCancelled(File file) {
            mWaitForImagePrepared = false;
            tryToFinish();

            super.onCancelled(file);
        }

        /**
         * Result for ICQ: the content Uri from the media scan under the "galrivia_uri" extra.
         */
        private void setShareIcqIntent(Uri localUri) {
            Intent localIntent = new Intent();
            localIntent.putExtra("galrivia_uri", localUri);
            mLogger.debug("localIntent.putExtra(URI, {})", localUri);
            MainActivityImFlow.this.setResult(RESULT_OK, localIntent);
            mLogger.debug("RESULT_OK");
        }

        /**
         * In direct-share mode it only stores the intent for tryToFinish to start. Otherwise it
         * sets RESULT_OK with an intent from prepareIntent, and a null file gives RESULT_CANCELED.
         */
        private void setShareIntent(File transferFile) {
            if (transferFile != null) {
                if (mIm.shareDirectly) {
                    mShareDirectlyIntent = prepareShareDirectlyIntent(mIm, transferFile);
                } else {
                    Intent localIntent = prepareIntent(transferFile);
                    MainActivityImFlow.this.setResult(RESULT_OK, localIntent);
                    mLogger.debug("RESULT_OK");
                }
            } else {
                MainActivityImFlow.this.setResult(RESULT_CANCELED);
                mLogger.debug("RESULT_CANCELED");
            }
        }

        /**
         * Builds an ACTION_SEND intent for a PNG with a read grant on the file Uri. It targets the
         * IM's package, or for Snapchat a fixed activity in its package.
         */
        private Intent prepareShareDirectlyIntent(Constants.IM im, File transferFile) {
            mLogger.debug("Share image directly to IM {}", im.name());
            Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
            shareIntent.putExtra(Intent.EXTRA_STREAM, getFileUri(transferFile));

            // Grant temporary read permission
            shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            shareIntent.setType("image/png");

            if (im == Constants.IM.SNAPCHAT) {
                ComponentName cn = new ComponentName(Constants.IM.SNAPCHAT.packageName,
                        "com.snapchat.android.LandingPageActivity");
                shareIntent.setComponent(cn);
            } else {
                shareIntent.setPackage(im.packageName);
            }
            // Starts the IM in a new, cleared task that is kept out of recents, since this
            // activity finishes right after starting it.
            shareIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS
                    | Intent.FLAG_ACTIVITY_CLEAR_TASK);

            mLogger.debug("package name: {}", im.packageName);
            mLogger.debug("file path:  {}", transferFile.getAbsolutePath());

            return shareIntent;
        }

        /**
         * Null-safe, so it can be called on every path, including cancellation.
         */
        private void dismissDialog() {
            if (mDialog != null) {
                mDialog.dismiss();
            }
        }

        private Intent prepareIntent(File transferFile) {
            // Chooses how the file reaches the caller. On KitKat and later, or for WhatsApp, Viber
            // or Kik, the absolute path goes in the "galrivia_file_path" extra. Otherwise a
            // contacts request gets that extra without the file's path, and anything else gets the
            // file Uri as data. For example, pre-KitKat Kik gets the path extra.
            Intent localIntent = new Intent();

            //putting transferFile into localIntent depends on API level/Message apps
            if (AppInfo.hasKitKat() || Constants.IM.WHATSAPP == mIm || Constants.IM.VIBER == mIm
                    || Constants.IM.KIK == mIm) {
                localIntent.putExtra("galrivia_file_path", transferFile.getAbsolutePath());
                mLogger.debug("localIntent.putExtra(FILE_PATH, {})", transferFile.getAbsolutePath());
            } else if (mIsImageForContacts) {
                localIntent.putExtra("galrivia_file_path", "");
                mLogger.debug("localIntent.putExtra(FILE_PATH, {})", "");
            } else {
                Uri fileUri = getFileUri(transferFile);
                localIntent.setData(fileUri);
                mLogger.debug("localIntent.setData({})", fileUri);
            }

            // For this IM the decoded bitmap is also attached under "data"; a decode exception is
            // only logged, and the intent is still returned.
            if (Constants.IM.CONTACTS_GINGERBREAD == mIm) {
                try {
                    localIntent.putExtra("data", BitmapFactory.decodeFile(transferFile.getAbsolutePath()));
                } catch (Exception ex) {
                    mLogger.error("", ex);
                }
            }

            return localIntent;
        }

        private Uri getFileUri(File transferFile) {
            return Utils.getUri(MainActivityImFlow.this, transferFile);
        }

        /**
         * With crop "true", the image is resized to the outputX by outputY extras, and a missing
         * extra defaults to -1, which leaves it unscaled. For Messenger, an image smaller than the
         * attachment size in both sides is enlarged to a square of that size. For example, with a
         * size of 200, 128x100 becomes 200x200, while 250x100 is kept.
         */
        private Bitmap scaleImage(Bitmap bitmap, Constants.IM im) {
            int width;
            int height;
            if (isScaleNeeded()) {
                width = getIntent().getIntExtra(IMAGE_OUTPUT_X, -1);
                height = getIntent().getIntExtra(IMAGE_OUTPUT_Y, -1);
                bitmap = scaleBitmap(bitmap, width, height);
            } else if (im == Constants.IM.MESSANGER) {
                int imageSize = getResources().getDimensionPixelOffset(R.dimen.sms_app_attachment_size);
                if (bitmap.getWidth() < imageSize && bitmap.getHeight() < imageSize) {
                    bitmap = scaleBitmap(bitmap, imageSize, imageSize);
                }
            }
            return bitmap;
        }

        /**
         * Only the exact string "true" counts; a missing extra or any other value means no crop
         * scaling.
         */
        private boolean isScaleNeeded() {
            return "true".equals(getIntent().getStringExtra(IMAGE_CROP));
        }

        /**
         * Scaling happens only when both sizes are positive; otherwise the input bitmap is
         * returned unchanged.
         */
        private Bitmap scaleBitmap(Bitmap bitmap, int width, int height) {
            mLogger.debug("Scale needed, width: {}, height: {}", width, height);
            if (width > 0 && height > 0) {
                bitmap = Bitmap.createScaledBitmap(bitmap, width, height, true);
            }
            return bitmap;
        }

        /**
         * Dismissing the dialog is wrapped because it can throw when its window is no longer valid
         * during teardown; such a failure is only logged.
         */
        @Override
        protected void onCancelled() {
            mLogger.debug("ImWorker.onCancelled");
            try {
                dismissDialog();
            } catch (Exception e) {
                mLogger.warn("", e);
            }
            super.onCancelled();
        }
    }
}
