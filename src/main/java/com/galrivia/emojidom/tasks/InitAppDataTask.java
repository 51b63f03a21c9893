/*
 * Prepares the app's local data once at startup on an AsyncTask worker thread and tells a Handler
 * whether packs data is available. doInBackground first detects a fresh install or a version
 * change from saved preferences. It then makes sure packs and categories data exist, from bundled
 * assets or, when the data fails validation, from a forced network update. Next it infers pack zip
 * and icon download states from files already on storage, and copies, downloads or schedules the
 * default images. After that it takes either the input-method branch (cached prices, optional
 * registration) or the main branch, which refreshes store prices, registers or refreshes the user
 * and syncs coin and no-ads purchases with the server; purchases synced there are consumed on the
 * main thread in onPostExecute.
 */
package com.galrivia.emojidom.tasks;

import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.RequiresApi;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.firebase.jobdispatcher.Constraint;
import com.firebase.jobdispatcher.FirebaseJobDispatcher;
import com.firebase.jobdispatcher.GooglePlayDriver;
import com.firebase.jobdispatcher.Job;
import com.firebase.jobdispatcher.Lifetime;
import com.firebase.jobdispatcher.RetryStrategy;
import com.firebase.jobdispatcher.Trigger;
import com.google.gson.Gson;
import com.galrivia.emojidom.MyApplication;
import com.galrivia.emojidom.R;
import com.galrivia.emojidom.consts.Constants;
import com.galrivia.emojidom.database.MediaContent;
import com.galrivia.emojidom.models.PackUserOwns;
import com.galrivia.emojidom.models.PacksDataStorageInitialPopulationTask;
import com.galrivia.emojidom.models.SyncIabPurchaseResponse;
import com.galrivia.emojidom.models.structs.CategoriesDataStruct;
import com.galrivia.emojidom.models.structs.PackIconsDataStruct;
import com.galrivia.emojidom.models.structs.PacksDataStruct;
import com.galrivia.emojidom.models.structs.UserInfoStruct;
import com.galrivia.emojidom.preferences.Preference;
import com.galrivia.emojidom.services.DefaultImagesDownloadJobServiceDispatcher;
import com.galrivia.emojidom.services.DefaultImagesDownloadJobServiceScheduler;
import com.galrivia.emojidom.services.FileDeletingService;
import com.galrivia.emojidom.services.PackUpdatingUtils;
import com.galrivia.emojidom.utils.AppInfo;
import com.galrivia.emojidom.utils.AssetsHelper;
import com.galrivia.emojidom.utils.CategoriesDataHelper;
import com.galrivia.emojidom.utils.FavoritesRestoringDuringMigrationHelper;
import com.galrivia.emojidom.utils.FileHelper;
import com.galrivia.emojidom.utils.GoogleAnalyticsHelper;
import com.galrivia.emojidom.utils.LogUtils;
import com.galrivia.emojidom.utils.MediaContentHelper;
import com.galrivia.emojidom.utils.UserInfoHelper;
import com.galrivia.emojidom.utils.Utils;
import com.galrivia.emojidom.utils.network.HttpHelper;
import com.galrivia.emojidom.utils.network.NetworkState;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;

/**
 * The Boolean parameter says whether an access token was obtained; the Boolean result says whether
 * packs data is present after preparation.
 */
public class InitAppDataTask extends AsyncTask<Boolean, Void, Boolean> {

    private final Logger mLogger = LogUtils.getLogger(InitAppDataTask.class.getSimpleName());
    /**
     * Receives exactly one message from onPostExecute; when null, the result is simply not posted.
     */
    private Handler mHandler;

    /**
     * Values placed in the result message's arg1: 1 when packs data exists after preparation, 0
     * otherwise.
     */
    public static final Integer PACKS_DATA_READY = 1;
    public static final Integer PACKS_DATA_IS_NOT_READY = 0;
    /**
     * Bucket of the default images bundled in assets; used as the source bucket when assets have
     * no images for the bucket the device needs, so these images are copied under the required
     * bucket instead.
     */
    public static final int DEFAULT_BUCKET_FOR_DEFAULT_IMAGES_IN_ASSETS = 128;
    /**
     * Fixed JobScheduler id, so scheduling again replaces the pending job with this id instead of
     * adding a second one.
     */
    private static final int DOWNLOAD_DEFAULT_IMAGES_JOB_SCHEDULER_ID = 45454;
    /**
     * Fixed dispatcher tag; together with setReplaceCurrent(true) a new schedule replaces a
     * pending job with the same tag.
     */
    private static final String DOWNLOAD_DEFAULT_IMAGES_JOB_DISPATCHER_TAG = "download_default_images_job_dispatcher_tag";
    private static final String TAG = InitAppDataTask.class.getSimpleName();
    /**
     * True for the input-method flow, which takes the shorter branch in doInBackground and never
     * queries the billing client.
     */
    private final boolean mImFlow;
    /**
     * A null or not-ready client makes performCommonDataInitializing skip both the SKU query and
     * the purchases query.
     */
    @Nullable
    private final BillingClient mBillingClient;

    /**
     * Taken from the first execute() argument; the server-side steps in
     * performCommonDataInitializing run only when it is true.
     */
    private boolean mTokenObtained;

    /**
     * Written on the worker thread by performCommonDataInitializing and read in onPostExecute,
     * where AsyncTask guarantees the background writes are visible. Stays null when no purchases
     * were collected.
     */
    private List<Purchase> mPurchasesToConsume;

    public InitAppDataTask(Handler handler, boolean imFlow, @Nullable BillingClient billingClient){
        mHandler = handler;
        mImFlow = imFlow;
        mBillingClient = billingClient;
    }

    /**
     * The steps run in a fixed order: version checks, packs data, zip states, update-only resets,
     * default media, the flow-specific branch, then category hiding. Each later step reads packs
     * data from the shared MediaContent, so packs data preparation must come first.
     */
    @Override
    protected Boolean doInBackground(Boolean... params) {
        mLogger.debug("Inside doInBackground() method, {}", mImFlow ? "IM flow" : "main flow");

        long start = System.currentTimeMillis();

        // Logged before checkAppUpdated overwrites the saved version name and code, so the
        // previous values are still readable here.
        logAppVersion();
        MyApplication app = MyApplication.getInstance();
        // An empty saved version name means no earlier run recorded one, so no leftover pack files
        // are expected and the zip scan is marked as done in advance. This must run before
        // checkAppUpdated, which saves the new name and would make this test false.
        if (StringUtils.isEmpty(Preference.getLastVersionName())){
            Preference.saveCheckForPackZipsDownloadPerformed(true);
        }
        // Besides returning the result, checkAppUpdated stores the current version, so it must be
        // called only once per run.
        boolean justUpdated = checkAppUpdated();
        if (justUpdated){
            mLogger.debug("The first launch after app update/install");
            // After an install or version change, saved typed text and images are reset and the
            // image cache is cleared.
            clearTypedArea();
            app.clearImageCache();
        }
        // A missing argument and a false argument both mean no token.
        mTokenObtained = params.length > 0 && params[0];

        MediaContent mediaContent = app.getMediaContent();
        // Zip states, default media and favorites all read the packs data this call prepares.
        boolean packsDataOK = preparePacksData(mediaContent);
        if (packsDataOK) {
            checkZipsDownloadStates(mediaContent);
        }

        if (justUpdated) {
            // The first packs data update is scheduled only if the packs info was never synced
            // before.
            if(!app.getPacksDataUpdatePreferencesUtil().wasPacksInfoEverSynced()) {
                PackUpdatingUtils.scheduleFirstPacksDataUpdate(app);
            }
            // Runs once after an update: every recorded pack zip download state is reset and the
            // reset is recorded as performed, so it is not repeated on later updates.
            if (!Preference.isCheckPackZipsForAdultContentPerformed()) {
                Preference.clearPackZipDownloadedStates();
                Preference.saveCheckPackZipsForAdultContentPerformed(true);
            }
        }

        // Retried on every launch until it succeeds once; when preparation fails, a background
        // download job is also scheduled.
        if (!Preference.isDefaultMediaPrepared()) {
            boolean prepared = prepareDefaultMedia(mediaContent);
            if (prepared) {
                Preference.saveDefaultMediaPrepared(true);
            }
            else {
                scheduleDefaultImagesDownloading();
            }
        }

        mLogger.debug("Packs data {}", packsDataOK ? "is ready" : "is not ready");

        // Input-method flow: prices come only from the cache, and registration is attempted only
        // for an unregistered user with Play services available and a network up.
        if (mImFlow) {
            loadCoinsProductPricesFromCache();
            if (!Preference.isUserRegistered() && Preference.isGooglePlayServiceAvailable()
                    && NetworkState.isConnected()) {
                boolean userIsRegistered = Utils.registerUser();
                if (userIsRegistered) {
                    // A newly registered user without purchases has nothing to fetch, so owned
                    // images are marked as loaded.
                    boolean hasPurchases = Preference.hasUserPurchases();
                    if (!hasPurchases) {
                        Preference.saveOwnedImagesLoaded(true);
                    }
                }
            }
        }
        else {
            // Starts FileDeletingService; the deletion happens in the service and this task does
            // not wait for it.
            removeOldSharedFilesInWorkerThread();

            // Offline, prices come from the cache; online, performCommonDataInitializing refreshes
            // them asynchronously through the billing client.
            if (!NetworkState.isConnected()) {
                loadCoinsProductPricesFromCache();
            }
            else {
                performCommonDataInitializing(mediaContent);
            }
        }
        // Favorites restoring and category hiding need packs data, so both are skipped when none
        // is present.
        if (packsDataOK) {
            new FavoritesRestoringDuringMigrationHelper(app.getGlobalData(), mediaContent,
                    new AssetsHelper(app)).restoreFavorites();

            CategoriesDataStruct categoriesDataStruct = mediaContent.getCategoriesDataStruct();
            if (categoriesDataStruct != null && categoriesDataStruct.collections != null) {
                for (CategoriesDataStruct.CategoryStruct categoryStruct: categoriesDataStruct.collections) {
                    if (categoryStruct.mIDs != null
                            && categoryStruct.hiddenMediaIDs != null) {
                        // A category whose media ID count equals its hidden media ID count, e.g.
                        // 12 and 12, is treated as empty and flagged hidden on the in-memory
                        // struct; the maker pack is never hidden this way.
                        if (categoryStruct.mIDs.length == categoryStruct.hiddenMediaIDs.length
                                && categoryStruct.cID != PackUserOwns.EMOJIDOM_MAKER_PACK_ID) {
                            categoryStruct.hidden = true;
                            mLogger.debug("Empty category {} was marked as hidden",
                                    categoryStruct.name + "(" + categoryStruct.cID + ")" );
                        }
                    }
                }
            }
        }

        app.getImageCache();

        // justUpdated selects the duration ranges and the analytics action used for the report.
        logSpentTime(start, justUpdated);

        // True only means getPacksData() is non-null; this can hold even when the data failed
        // validation and no network update ran.
        return packsDataOK;
    }

    /**
     * Schedules a one-off job that needs any network, may start after 5 minutes and should start
     * within 3 hours. API 21 and up use the platform JobScheduler, older versions
     * FirebaseJobDispatcher. Returns whether the job was accepted. Both doInBackground and
     * prepareDefaultMedia may call it in one run; the fixed id and tag make the second call
     * replace the first job.
     */
    public boolean scheduleDefaultImagesDownloading() {
        mLogger.debug("scheduleDefaultImagesDownloading() called");

        MyApplication app = MyApplication.getInstance();

        final long INTERNET_ACCESS_DELAY_MS = TimeUnit.MINUTES.toMillis(5);
        // Three hours, used as the latest start time of the job window.
        final long ALL_DAY_MILLIS = TimeUnit.HOURS.toMillis(3);

        boolean result;
        if (AppInfo.hasLollipop()) {
            result = scheduleDefaultImagesDownloadingWithJobScheduler(
                    app, INTERNET_ACCESS_DELAY_MS, ALL_DAY_MILLIS);
        }
        else {
            result = scheduleDefaultImagesDownloadingWithJobDispatcher(
                    app, INTERNET_ACCESS_DELAY_MS, ALL_DAY_MILLIS);
        }

        return result;
    }

    /**
     * FirebaseJobDispatcher variant of the default images download job: non-recurring, kept across
     * reboots, limited to any network and retried with exponential backoff.
     */
    private boolean scheduleDefaultImagesDownloadingWithJobDispatcher(
            Context context, long initialDelay, long maxDelay) {
        mLogger.debug("scheduleDefaultImagesDownloadingWithJobDispatcher() called with: "
                + "minLatency = [" + initialDelay + "], maxLatency = [" + maxDelay + "]");

        FirebaseJobDispatcher dispatcher = new FirebaseJobDispatcher(
                new GooglePlayDriver(context));

        // The dispatcher takes whole seconds, so the 5 minute and 3 hour window becomes 300 and
        // 10800 seconds; the int casts are exact for these values.
        int initialDelaySeconds = (int) TimeUnit.MILLISECONDS.toSeconds(initialDelay);
        int maxDelaySeconds = (int) TimeUnit.MILLISECONDS.toSeconds(maxDelay);

        Job defaultImagesDowndload = dispatcher.newJobBuilder()
                .setService(DefaultImagesDownloadJobServiceDispatcher.class)
                .setTag(DOWNLOAD_DEFAULT_IMAGES_JOB_DISPATCHER_TAG)
                .setRecurring(false)
                .setLifetime(Lifetime.FOREVER)
                .setTrigger(Trigger.executionWindow(initialDelaySeconds, maxDelaySeconds))
                .setReplaceCurrent(true)
                .setRetryStrategy(RetryStrategy.DEFAULT_EXPONENTIAL)
                .setConstraints(Constraint.ON_ANY_NETWORK)
                .build();

        // mustSchedule throws rather than returning a failure code, so the method returns true
        // only once the job was accepted.
        dispatcher.mustSchedule(defaultImagesDowndload);

        Constants.sLogger.debug("scheduleNextPacksUpdateWithJobDispatcher() finished");

        return true;
    }

    /**
     * JobScheduler variant: setPersisted keeps the job across reboots, and minimum latency plus
     * override deadline form the same 5 minute to 3 hour window in milliseconds. Returns false
     * only when the scheduler reports RESULT_FAILURE.
     */
    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    private boolean scheduleDefaultImagesDownloadingWithJobScheduler(
            Context context, long initialDelay, long maxDelay) {
        mLogger.debug("scheduleDefaultImagesDownloadingWithJobScheduler() called with: "
                + "minLatency = [" + initialDelay + "], maxLatency = [" + maxDelay + "]");

        JobScheduler jobScheduler = (JobScheduler) context
                .getSystemService(Context.JOB_SCHEDULER_SERVICE);
        ComponentName component = new ComponentName(context,
                DefaultImagesDownloadJobServiceScheduler.class);

        JobInfo jobInfo = new JobInfo.Builder(DOWNLOAD_DEFAULT_IMAGES_JOB_SCHEDULER_ID, component)
                .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                .setPersisted(true)
                .setMinimumLatency(initialDelay)
                .setOverrideDeadline(maxDelay)
                .build();

        if (jobScheduler.schedule(jobInfo) == JobScheduler.RESULT_FAILURE) {
            Constants.sLogger.debug("Failed to setup a job for downloading default images");
            return false;
        }
        else {
            Constants.sLogger.debug("Downloading default images job successfully scheduled");
            return true;
        }
    }

    /**
     * Each scan runs at most once while its flag stays set. The flag is saved even when the scan
     * returned early, e.g. on invalid packs data, so such a scan is not repeated.
     */
    private void checkZipsDownloadStates(MediaContent mediaContent) {
        if (!Preference.isCheckForPackZipsDownloadPerformed()) {
            checkForPackZipsDownload(mediaContent);
            Preference.saveCheckForPackZipsDownloadPerformed(true);
        }
        if (!Preference.isCheckForPackIconsZipDownloadPerformed()) {
            checkForPackIconsZipsDownload(mediaContent);
            Preference.saveCheckForPackIconsZipDownloadPerformed(true);
        }
    }

    /**
     * Infers which packs' zips were downloaded earlier by counting each pack's emoji files already
     * on storage for the current bucket. A pack qualifies once at least half its media, rounded
     * down, is found: 7 IDs need 3. With 1 ID the minimum is 0, yet the flag is set only inside
     * the loop after a hit, so at least one file must exist, and a pack with no media IDs never
     * qualifies.
     */
    private void checkForPackZipsDownload(MediaContent mediaContent) {
        long start = System.currentTimeMillis();

        PacksDataStruct packsData = mediaContent.getPacksData();
        if (!MediaContentHelper.isValid(packsData, Constants.sLogger)) {
            return;
        }

        PacksDataStruct.MediaTypeStruct emojiTypeStruct =
                MediaContentHelper.findEmojiMediaTypeStruct(packsData);
        if (emojiTypeStruct == null) {
            return;
        }

        // ArrayUtils.add returns a new array one element longer on each call, so the array is
        // reassigned.
        int[] packsWithDownloadedZips = new int[]{};
        final double MEDIA_DOWNLOADED_PERCENTAGE_REQUIRED = 0.5;

        int bucket = MediaContentHelper.getBucket(emojiTypeStruct);
        Set<Integer> downloadedMediaIds = FileHelper.getDownloadedMediaIds(
                emojiTypeStruct.prefix, bucket);
        for (PacksDataStruct.PackStruct packStruct: packsData.packs) {
            int mediaIdsInPackCount = packStruct.mediaIDs.length;
            int requiredMinimumDownloadedMediaCount = (int)
                    (mediaIdsInPackCount * MEDIA_DOWNLOADED_PERCENTAGE_REQUIRED);

            boolean enoughFilesDownloaded = false;
            int downloadedMediaCount = 0;
            // The inner loop stops at the first count that reaches the minimum, so large packs are
            // not fully scanned once they qualify.
            for (int mediaId: packStruct.mediaIDs) {
                if (downloadedMediaIds.contains(mediaId)) {
                    downloadedMediaCount++;
                    if (downloadedMediaCount >= requiredMinimumDownloadedMediaCount) {
                        enoughFilesDownloaded = true;
                        break;
                    }
                }
            }
            if (enoughFilesDownloaded) {
                packsWithDownloadedZips = ArrayUtils.add(packsWithDownloadedZips, packStruct.packID);
            }
        }
        // IDs are sorted ascending before saving; when no pack qualifies nothing is written, so
        // any stored state is left as it was.
        if (packsWithDownloadedZips.length > 0) {
            Arrays.sort(packsWithDownloadedZips);
            Preference.setPackZipDownloadedForPacks(packsWithDownloadedZips);
        }

        mLogger.debug("Checking for pack zips downloading states took {} ms",
                System.currentTimeMillis() - start);
    }

    @SuppressWarnings({"ConstantConditions", "UnnecessaryLocalVariable"})
    private void checkForPackIconsZipsDownload(MediaContent mediaContent) {
        mLogger.debug("checkForPackIconsZipsDownload() called");

        // Nothing to check once the zip is already flagged as downloaded.
        if (MediaContentHelper.isPackIconsZipDownloaded()) {
            return;
        }

        long start = System.currentTimeMillis();

        PacksDataStruct packsData = mediaContent.getPacksData();
        if (!MediaContentHelper.isValid(packsData, Constants.sLogger)) {
            return;
        }

        Resources res = MyApplication.getInstance().getRes();
        // The icon size in pixels picks which pack icons struct, and so which icon files, are
        // checked.
        int packIconDimensionInPixels = res.getDimensionPixelSize(R.dimen.desirablePackIconDimens);
        PackIconsDataStruct packIconsDataStruct =
                MediaContentHelper.getPackIconsDataStruct(packsData,
                        packIconDimensionInPixels);
        if (packIconsDataStruct == null) {
            mLogger.warn("Pack icons struct is null");
            return;
        }

        int existingFiles = 0;
        for (PacksDataStruct.PackStruct packStruct: packsData.packs) {
            File file = FileHelper.getPackIconFile(packStruct.packID, packIconsDataStruct);
            if (file != null && file.exists()) {
                existingFiles++;
            }
        }
        mLogger.debug("checkForPackIconsZipsDownload: {} pack icons out of {} are already downloaded",
                existingFiles, packsData.packs.length);
        double requiredProportion = 0.75;
        if (existingFiles >= packsData.packs.length * requiredProportion) {
            MediaContentHelper.setPackIconsZipDownloaded(true);
        }

        mLogger.debug("Checking for pack icons zip downloading state took {} ms",
                System.currentTimeMillis() - start);
    }

    @Override
    protected void onPostExecute(Boolean aBoolean) {
        mLogger.debug("onPostExecute");
        consumePurchasesAsync(mPurchasesToConsume);
        if (mHandler != null){
            Message msg = mHandler.obtainMessage(0);
            // The Integer constants are unboxed into the int field arg1.
            msg.arg1 = aBoolean ? PACKS_DATA_READY : PACKS_DATA_IS_NOT_READY;
            mHandler.sendMessage(msg);
        }
        super.onPostExecute(aBoolean);
    }

    /**
     * Fills empty storage from assets in the app locale's language and, only when that worked,
     * builds default categories from it. If the stored data then fails validation and a network is
     * up, the packs data update runs forced and synchronously on this worker thread, so its result
     * is in storage before the method returns. Returns whether any packs data is present, valid or
     * not.
     */
    private boolean preparePacksData(MediaContent mediaContent) {
        if (!mediaContent.packsStorageHasPacksData()) {
            boolean previouslyPopulated
                    = populateStorageWitInitialPacksDataFromAssets(mediaContent);
            if (previouslyPopulated) {
                populateStorageWithInitialCategoriesData(mediaContent);
            }
        }
        boolean packsDataValid = MediaContentHelper.isValid(
                mediaContent.getPacksData(), mLogger);

        if (!packsDataValid) {
            mLogger.warn("preparePacksData: queried packs data is not valid. Let's update"
                    + " local packs data with the data from Internet");
            if (NetworkState.isConnected()) {
                //running the very first packs data update in the current thread, not in
                //JobService
                PacksDataUpdateTriggeredInJobServiceThread.PacksDataUpdateRunnable updateDataRunnable
                        = new PacksDataUpdateTriggeredInJobServiceThread.PacksDataUpdateRunnable(null);
                // Forcing makes the update run even if its own checks would otherwise skip it,
                // since the stored data is known to be invalid.
                updateDataRunnable.setForceUpdate(true);
                updateDataRunnable.run();
            }
        }

        return mediaContent.getPacksData() != null;
    }

    /**
     * Builds categories for the default content from the stored packs data and replaces the stored
     * categories struct with it.
     */
    private void populateStorageWithInitialCategoriesData(MediaContent mediaContent) {
        CategoriesDataHelper categoriesDataHelper = new CategoriesDataHelper();
        CategoriesDataStruct categoriesDataStruct = categoriesDataHelper
                .createCategoriesStructForDefaultContent(mediaContent.getPacksData());
        mediaContent.updateCategoriesDataStruct(categoriesDataStruct);
    }

    /**
     * Loads the packs data bundled in assets into storage; on success, the language from
     * Utils.getLanguage() is saved as the pack names language.
     */
    private boolean populateStorageWitInitialPacksDataFromAssets(MediaContent mediaContent) {
        MyApplication app = MyApplication.getInstance();
        AssetsHelper assetsHelper = new AssetsHelper(app);
        String language = app.getLocale().getLanguage();
        boolean populated = new PacksDataStorageInitialPopulationTask()
                .populatePacksDataStorageWithPacksDataInAssets(
                        mediaContent,
                        assetsHelper,
                        language);
        if (populated) {
            Preference.savePackNamesLang(Utils.getLanguage());
        }
        mLogger.debug("populateStorageWitInitialPacksDataFromAssets() returned: " + populated);

        return populated;
    }

    /**
     * Starts FileDeletingService with a plain intent; the deletion runs in the service, not in
     * this task.
     */
    private void removeOldSharedFilesInWorkerThread() {
        Context context = MyApplication.getInstance();
        Intent intent = new Intent(context, FileDeletingService.class);
        context.startService(intent);
    }

    /**
     * Logs the total duration and sends one analytics event with a text range and the whole
     * seconds. Seconds are truncated, so 4999 ms counts as 4 and falls under 5. After an update
     * the borders are 5, 15, 30 and 60 seconds, otherwise 5, 10, 15 and 30: 12 seconds gives the
     * range 5 - 15 after an update and 10 - 15 otherwise.
     */
    private void logSpentTime(long start, boolean updated) {
        long millis = System.currentTimeMillis() - start;
        int seconds = (int) (millis / 1000);

        if (updated) {
            mLogger.debug("Data preparation during update took {} ms", millis);

            final int BORDER1 = 5;
            final int BORDER2 = 15;
            final int BORDER3 = 30;
            final int BORDER4 = 60;
            String timeParameter;
            if (seconds < BORDER1) {
                timeParameter = String.format(Locale.US,"Data preparation during update took less then %d seconds", BORDER1);
            }
            else if (seconds < BORDER2) {
                timeParameter = String.format(Locale.US,"Data preparation during update took %1$d - %2$d seconds", BORDER1, BORDER2);
            }
            else if (seconds < BORDER3) {
                timeParameter = String.format(Locale.US,"Data preparation during update took %1$d - %2$d seconds", BORDER2, BORDER3);
            }
            else if (seconds < BORDER4) {
                timeParameter = String.format(Locale.US,"Data preparation during update took %1$d - %2$d seconds", BORDER3, BORDER4);
            }
            else {
                timeParameter = String.format(Locale.US, "Data preparation during update took more then %d seconds", BORDER4);
            }

            // Update timings use a separate analytics action from normal launches, so the two can
            // be told apart.
            GoogleAnalyticsHelper.trackEvent(Constants.AnalyticEvents.Category.DEBUG,
                    Constants.AnalyticEvents.Action.TIME_TRACKING_DATA_PREPARATION_DURING_UPDATE,
                    timeParameter, seconds);
        }
        else {
            mLogger.debug("Data preparation took {} ms", millis);

            final int BORDER1 = 5;
            final int BORDER2 = 10;
            final int BORDER3 = 15;
            final int BORDER4 = 30;
            String timeParameter;
            if (seconds < BORDER1) {
                timeParameter = String.format(Locale.US,"Data preparation took less then %d seconds", BORDER1);
            }
            else if (seconds < BORDER2) {
                timeParameter = String.format(Locale.US,"Data preparation took %1$d - %2$d seconds", BORDER1, BORDER2);
            }
            else if (seconds < BORDER3) {
                timeParameter = String.format(Locale.US,"Data preparation took %1$d - %2$d seconds", BORDER2, BORDER3);
            }
            else if (seconds < BORDER4) {
                timeParameter = String.format(Locale.US,"Data preparation took %1$d - %2$d seconds", BORDER3, BORDER4);
            }
            else {
                timeParameter = String.format(Locale.US, "Data preparation took more then %d seconds", BORDER4);
            }

            GoogleAnalyticsHelper.trackEvent(Constants.AnalyticEvents.Category.DEBUG,
                    Constants.AnalyticEvents.Action.TIME_TRACKING_DATA_PREPARATION,
                    timeParameter, seconds);
        }
    }

    /**
     * Starts one asynchronous consume request per purchase token; results are only logged and
     * nothing is retried here. A null or empty list returns at once, which covers the null
     * handleUnconsumedCoinsPacks returns when no coin pack purchase exists.
     */
    private void consumePurchasesAsync(final List<Purchase> consumablePurchases) {
        mLogger.debug("consumePurchasesAsync() called");
        if (consumablePurchases == null || consumablePurchases.isEmpty()) {
            return;
        }

        mLogger.debug("Consume purchased coin products:");
        for (final Purchase purchase : consumablePurchases) {
            mLogger.debug(purchase.getSku());

            ConsumeParams consumeParams = ConsumeParams.newBuilder()
                    .setPurchaseToken(purchase.getPurchaseToken()).build();
            mBillingClient.consumeAsync(consumeParams, new ConsumeResponseListener() {
                @Override
                public void onConsumeResponse(BillingResult billingResult, String purchaseToken) {
                    mLogger.debug("onConsumeResponse() called with: billingResult = ["
                            + billingResult.getResponseCode() + "]");
                }
            });
        }
    }

    /**
     * Puts default emoji images on storage for the bucket the emoji media type needs. If assets
     * hold that bucket, they are copied once, tracked by the copied flag. Otherwise a zip for the
     * bucket is downloaded on a non-2G connection; if that fails or there is no suitable network,
     * bucket 128 from assets is copied under the required bucket and a download job is scheduled.
     * Returns true when either the download or the copy succeeded.
     */
    private boolean prepareDefaultMedia(MediaContent mediaContent) {
        mLogger.debug("prepareDefaultMedia() called");
        long start = System.currentTimeMillis();

        // Only logged; the copied flag is checked again in both branches below.
        if (Preference.isDefaultMediaCopied()) {
            mLogger.debug("prepareDefaultMedia: most likely the user updated the app "
                    + "from the version where there was no possibility to download default media with needed size");
        }

        PacksDataStruct packsDataStruct = mediaContent.getPacksData();
        if (!MediaContentHelper.isValid(packsDataStruct, mLogger)) {
            mLogger.debug("prepareDefaultMedia: packs data struct is not valid");
            return false;
        }
        PacksDataStruct.MediaTypeStruct typeStruct = MediaContentHelper.findEmojiMediaTypeStruct(packsDataStruct);
        int requiredBucket = MediaContentHelper.getBucket(typeStruct);
        mLogger.debug("prepareDefaultMedia: the bucket is " + requiredBucket);
        // A missing emoji type or a bucket of -1 ends preparation with false, and the caller then
        // schedules a background download.
        if (typeStruct == null || requiredBucket == -1) {
            mLogger.debug("prepareDefaultMedia: emoji media type struct is not valid and/or bucket is wrong");
            return false;
        }

        Context context = MyApplication.getInstance().getApplicationContext();
        AssetsHelper assetsHelper = new AssetsHelper(context);
        boolean containsDefaultMediaForPreferredBucket
                = assetsHelper.containsDefaultMediaForBucket(requiredBucket);
        if (containsDefaultMediaForPreferredBucket) {
            // If matching assets were already copied, nothing is done and success is reported.
            boolean fallbackCopied = Preference.isDefaultMediaCopied();
            if (!fallbackCopied) {
                boolean copied = copyDefaultMedia(packsDataStruct, typeStruct,
                        requiredBucket, requiredBucket, assetsHelper);
                if (copied) {
                    Preference.saveDefaultMediaCopied(true);
                }
                return copied;
            }
            return true;
        }
        else {
            NetworkInfo infoTemp = NetworkState.getNetworkInfo();
            boolean downloaded;
            // A 2G connection is treated like no connection, so nothing is downloaded over it.
            if (NetworkState.isConnected(infoTemp) && !NetworkState.is2G(infoTemp)) {
                downloaded = downloadAndExtractDefaultMedia(requiredBucket);
                if (downloaded) {
                    Preference.saveDefaultMediaDownloaded(true);
                }
            }
            else {
                downloaded = false;
            }
            boolean copied = false;
            // Example: assets lack the required bucket, the device is offline and no fallback copy
            // exists yet, so bucket 128 is copied, the flag is set to the copy result and a
            // download job is scheduled. If a fallback copy already exists, this block is skipped
            // and the method returns false, so the caller schedules the download.
            if (!downloaded && !Preference.isDefaultMediaCopied()) {
                copied = copyDefaultMedia(packsDataStruct, typeStruct,
                        DEFAULT_BUCKET_FOR_DEFAULT_IMAGES_IN_ASSETS, requiredBucket, assetsHelper);
                // The flag is saved with the copy result, so a failed copy is tried again on the
                // next launch.
                Preference.saveDefaultMediaCopied(copied);

                scheduleDefaultImagesDownloading();
            }

            mLogger.debug("prepareDefaultMedia: it took {} ms to prepare default media",
                    System.currentTimeMillis() - start);
            mLogger.debug("prepareDefaultMedia() returned: " + downloaded);
            return downloaded || copied;
        }
    }

    /**
     * Collects the default media IDs from packs data, resolves them to supported media structs and
     * hands them to AssetsHelper, which reads from bucketInAssets and writes under
     * bucketOnStorage. An empty list is only logged and still passed on; the returned value comes
     * from AssetsHelper.
     */
    private boolean copyDefaultMedia(PacksDataStruct packsDataStruct,
                                     PacksDataStruct.MediaTypeStruct mediaTypeStruct,
                                     int bucketInAssets,
                                     int bucketOnStorage,
                                     AssetsHelper assetsHelper) {
        mLogger.debug("copyDefaultMedia() called with: "
                + "bucketInAssets = [" + bucketInAssets + "], bucketOnStorage = [" + bucketOnStorage + "]");
        long start = System.currentTimeMillis();
        List<Integer> defaultMediaIds = MediaContentHelper
                .aggregateDefaultMediaIds(packsDataStruct);
        List<PacksDataStruct.MediaStruct> defaultMediaStructs = getMediaStructs(defaultMediaIds,
                packsDataStruct.allMedia);
        mLogger.debug("copyDefaultMedia: searching for default media took {} ms",
                System.currentTimeMillis() - start);
        if (defaultMediaStructs.isEmpty()) {
            mLogger.debug("copyDefaultMedia: no default media to copy");
        }
        boolean copied = assetsHelper.copyDefaultMediaToInternalStorageAssets(
                defaultMediaStructs, mediaTypeStruct, bucketInAssets, bucketOnStorage);
        mLogger.debug("copyDefaultMedia() returned: " + copied);
        return copied;
    }

    /**
     * The download runs synchronously on the calling worker thread; success is read from the
     * runnable after run() returns.
     */
    private boolean downloadAndExtractDefaultMedia(int requiredBucket) {
        DownloadDefaultMediaZipRunnable downloadRunnable =
                new DownloadDefaultMediaZipRunnable(requiredBucket);
        downloadRunnable.run();

        return downloadRunnable.isSuccess();
    }

    /**
     * Main-flow work that needs a network. Store prices are requested asynchronously and handled
     * by EmojidomSkuDetailsResponseListener. With Play services and a token, the user is
     * registered if needed and refreshed only if registered before this launch. Then stored in-app
     * purchases are read so that unconsumed coin packs and an unsynced no-ads purchase are sent to
     * the server.
     */
    private void performCommonDataInitializing(MediaContent mediaContent){
        mLogger.debug("Inside performCommonDataInitializing() method");

        // Query SKU details to refresh the prices
        if (mBillingClient != null && mBillingClient.isReady()) {
            List<String> skuList = new ArrayList<>();
            for (Constants.CoinsPack coinsPack: Constants.CoinsPack.values()) {
                skuList.add(coinsPack.sku);
            }
            // The no-ads SKU is requested with the coin packs so refreshNoadsPrice can find its
            // details in the same response.
            skuList.add("no_ads2");
            SkuDetailsParams params = SkuDetailsParams.newBuilder()
                    .setSkusList(skuList).setType(BillingClient.SkuType.INAPP).build();
            mBillingClient.querySkuDetailsAsync(params, new EmojidomSkuDetailsResponseListener());
        }

        if (Preference.isGooglePlayServiceAvailable()
                && mTokenObtained
                ){
            boolean userRegistered = Preference.isUserRegistered();
            // user info is refreshed only for users registered before this launch
            boolean registeredBefore = userRegistered;
            if (!userRegistered) {
                userRegistered = Utils.registerUser();
            }
            if (!userRegistered) {
                mLogger.warn("The user was NOT registered on the server");
                // Without registration no server call below can succeed, so purchases are not
                // queried either.
                return;
            }
            // A user without purchases has no owned images to fetch, so they are marked as loaded.
            if (!Preference.hasUserPurchases()) {
                Preference.saveOwnedImagesLoaded(true);
            }
            if (registeredBefore) {
                refreshUserInfo(mediaContent);
            }

            // Query in-app purchases
            if (mBillingClient != null && mBillingClient.isReady()
                    && NetworkState.isConnected()) {
                // queryPurchases returns synchronously; a non-OK code is only logged, and the
                // purchase list is still read below.
                Purchase.PurchasesResult inappResult = mBillingClient
                        .queryPurchases(BillingClient.SkuType.INAPP);
                if (inappResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                    mLogger.debug("Querying purchases failed with status " + inappResult.getResponseCode());
                }
                List<Purchase> inappPurchases = inappResult.getPurchasesList();
                if (inappPurchases == null) {
                    mLogger.debug("Purchases list is Null");
                }
                else {

                    // Handle offline purchases of coins packs
                    mPurchasesToConsume = handleUnconsumedCoinsPacks(inappPurchases);

                    // Check if No-Ads product was purchased and submit information to the server
                    checkNoadsPurchase(mBillingClient, inappPurchases);
                }
            }

        }
        else {
            mLogger.debug("User can't obtain access token, so there is no reason to make request to the server");
        }
    }

    /**
     * Fetches user info from the server and merges it into local data. With no local user info,
     * the fetched info is stored, the owned-images flag is set from whether anything was bought,
     * and categories are rebuilt with the purchases. With local info, only a detected modification
     * triggers work: newly bought images and packs are added to categories, and the fetched info
     * replaces the local one.
     */
    private void refreshUserInfo(MediaContent mediaContent) {
        mLogger.debug("refreshUserInfo() called");
        long start = System.currentTimeMillis();

        if (!NetworkState.isConnected()) {
            return;
        }
        UserInfoStruct retrievedInfoStruct = HttpHelper
                .getUserInfo();
        if (retrievedInfoStruct == null) {
            return;
        }

        UserInfoStruct userInfoStruct = mediaContent.getUserInfo();

        if (userInfoStruct == null) {
            Utils.updateUserData(retrievedInfoStruct, mediaContent);
            // Counts as having purchases when packs or images is non-empty; null and empty arrays
            // both count as empty.
            boolean hasPurchases = !(ArrayUtils.isEmpty(retrievedInfoStruct.packs)
                    && ArrayUtils.isEmpty(retrievedInfoStruct.images));
            if (hasPurchases) {
                Preference.saveOwnedImagesLoaded(false);
            }
            else {
                Preference.saveOwnedImagesLoaded(true);
            }

            // Rebuilds categories from the purchased content and saves the result in one update.
            mediaContent.updateCategoriesDataStruct(
                    prepareCategoriesDataStruct(retrievedInfoStruct, mediaContent));
        }
        else {
            long checkingStart = System.currentTimeMillis();
            boolean modified = UserInfoHelper.isUserInfoModified(userInfoStruct, retrievedInfoStruct);
            mLogger.debug("refreshUserInfo: checking if modified took {} ms",
                    System.currentTimeMillis() - checkingStart);
            if (modified) {
                mLogger.debug("refreshUserInfo: user info was modified");
                long subStart = System.currentTimeMillis();
                int[] newImages = UserInfoHelper.getNewImages(userInfoStruct, retrievedInfoStruct);
                int[] newPacks = UserInfoHelper.getNewPacks(userInfoStruct, retrievedInfoStruct);
                mLogger.debug("refreshUserInfo: retrieving new content user owns took {} ms",
                        System.currentTimeMillis() - subStart);

                // Categories change only when something was newly bought; the user data is stored
                // for any modification.
                if (newImages.length > 0 || newPacks.length > 0) {
                    mLogger.debug("refreshUserInfo: new content was bought by the user, packs: {}, media: {}",
                            new Gson().toJson(newPacks), new Gson().toJson(newImages));
                    subStart = System.currentTimeMillis();
                    CategoriesDataStruct modifiedCategoresDataStruct =
                            updateCategoriesDataStructWithNewContent(
                                    mediaContent.getCategoriesDataStruct(),
                                    newImages, newPacks, mediaContent.getPacksData());
                    mLogger.debug("refreshUserInfo: modifying categories data took {} ms",
                            System.currentTimeMillis() - subStart);
                    mediaContent.updateCategoriesDataStruct(modifiedCategoresDataStruct);
                    // New purchases mean owned images must be loaded again.
                    Preference.saveOwnedImagesLoaded(false);
                }

                Utils.updateUserData(retrievedInfoStruct, mediaContent);
            }
            else {
                mLogger.debug("refreshUserInfo: user info was not modified");
            }
        }

        mLogger.debug("Refreshing user info took {} ms", System.currentTimeMillis() - start);
    }

    /**
     * Adds purchased content to the current categories, then reorders the new struct against the
     * old one using packs data.
     */
    private CategoriesDataStruct prepareCategoriesDataStruct(@NonNull UserInfoStruct userInfoStruct,
                                                             @NonNull MediaContent mediaContent) {
        CategoriesDataStruct oldCategoriesDataStruct = mediaContent.getCategoriesDataStruct();
        CategoriesDataHelper categoriesDataHelper = new CategoriesDataHelper();
        PacksDataStruct packsDataStruct = mediaContent.getPacksData();
        CategoriesDataStruct newCategoriesDataStruct =
                categoriesDataHelper.updateCategoriesStructWithPurchasedContent(
                        oldCategoriesDataStruct, packsDataStruct, userInfoStruct);
        newCategoriesDataStruct = categoriesDataHelper.reorderCategories(oldCategoriesDataStruct,
                newCategoriesDataStruct,
                packsDataStruct);
        return newCategoriesDataStruct;
    }

    /**
     * Applies purchases one by one onto the current categories struct. Invalid packs data returns
     * the old struct unchanged.
     */
    private CategoriesDataStruct updateCategoriesDataStructWithNewContent(
            CategoriesDataStruct oldCategoriesDataStruct,
            int[] newMediaIds, int[] newPackIds,
            PacksDataStruct packsDataStruct) {

        if (!MediaContentHelper.isValid(packsDataStruct, mLogger)) {
            return oldCategoriesDataStruct;
        }
        CategoriesDataHelper categoriesDataHelper = new CategoriesDataHelper();
        CategoriesDataStruct result = oldCategoriesDataStruct;
        for (int newMediaId: newMediaIds) {
            // A new media ID is added to every pack that contains it, so a media item found in 2
            // packs causes two updates.
            for (PacksDataStruct.PackStruct packStruct: MediaContentHelper
                    .getPackStructsThatContainsMediaId(packsDataStruct.packs, newMediaId)) {
                mLogger.debug("updateCategoriesDataStructWithNewContent: try adding media {} to category {}",
                        newMediaId, packStruct.packID);
                result = categoriesDataHelper.updateCategoriesStructWithPurchasedMedia(result,
                        packsDataStruct, packStruct.packID, new int[]{newMediaId});
            }
        }
        for (int newPackId: newPackIds) {
            mLogger.debug("updateCategoriesDataStructWithNewContent: try adding new category {}",
                    newPackId);
            result = categoriesDataHelper.updateCategoriesStructWithPurchasedPack(result,
                    packsDataStruct, newPackId);
        }

        return result;
    }

    /**
     * Only logs; getMediaStructs checks isCancelled() on its own to stop its search early.
     */
    @Override
    protected void onCancelled() {
        mLogger.debug("onCancelled() called");
        super.onCancelled();
    }

    /**
     * Looks up each ID with a linear scan over all media and keeps the first entry that matches
     * and has a supported type. IDs not found or unsupported are dropped, so 40 IDs may yield 38
     * structs. A cancelled task stops early and returns what was found so far; the list is never
     * null.
     */
    @NonNull
    private List<PacksDataStruct.MediaStruct> getMediaStructs(List<Integer> mediaIds,
                                              PacksDataStruct.MediaStruct[] allMediaInfoStruct) {
        List<PacksDataStruct.MediaStruct> mediaStructs = new ArrayList<>();
        for (int mediaId: mediaIds) {
            if (isCancelled()) {
                break;
            }
            for (PacksDataStruct.MediaStruct mediaStruct : allMediaInfoStruct) {
                if (mediaStruct.mID == mediaId
                        && Constants.SupportedMediaType.isSupported(mediaStruct)) {
                    mediaStructs.add(mediaStruct);
                    break;
                }
            }
        }

        mLogger.debug("Founded {} media structs out of {} media IDs",
                mediaStructs.size(), mediaIds.size());
        return mediaStructs;
    }

    /**
     * Compares the current version name with the saved one, then saves the current name and code,
     * so only the first call after a change returns true. True also when no name was saved before
     * or the current name is null. checkForWhatsNewDialogNecessity must run first because it reads
     * the old version code.
     */
    private boolean checkAppUpdated() {
        checkForWhatsNewDialogNecessity();

        String previousAppVersionName = Preference.getLastVersionName();
        String updatedAppVersionName = MyApplication.getAppVersionName();
        Preference.saveLastVersionName(updatedAppVersionName);
        int updatedAppVersionCode = MyApplication.getAppVersionCode();
        Preference.saveLastVersionCode(updatedAppVersionCode);
        return updatedAppVersionName == null || !updatedAppVersionName.equals(previousAppVersionName);
    }

    private void checkForWhatsNewDialogNecessity(){
        int previousVersionCode = Preference.getLastVersionCode();
        // A saved code of 0 or less is skipped; only an upgrade from a known version below the
        // threshold can request the dialog, and only when the plugin is missing.
        if (previousVersionCode > 0 && previousVersionCode < Constants.MIN_EMOJIDOM_VERSION_WHICH_HAS_ADULT_PLUGIN_SUPPORT) {
            if (!Utils.isAdultPluginInstalled(MyApplication.getInstance())) {
                Preference.saveDialogAboutAdultPluginNeeded(true);
            }
        }
    }

    /**
     * Reads the previous version values from preferences, so it must run before checkAppUpdated
     * replaces them.
     */
    private void logAppVersion() {
        String appVersionName = MyApplication.getAppVersionName();
        int appVersionCode = MyApplication.getAppVersionCode();
        String previousVersionName = Preference.getLastVersionName();
        int previousVersionCode = Preference.getLastVersionCode();
        if (!StringUtils.isEmpty(previousVersionName)
                && !previousVersionName.equals(appVersionName)) {
            mLogger.debug("The app is being updated from {}-{} to {}-{}",
                    previousVersionName, previousVersionCode,
                    appVersionName, appVersionCode);
        }
        else {
            mLogger.debug("App version name : {}, app version code: {}",
                    appVersionName, appVersionCode);
        }
    }

    /**
     * Resets the saved typed images and typed text to empty values.
     */
    private void clearTypedArea() {
        Preference.saveTypedImages(new ArrayList<>());
        Preference.saveTypedText("");
        mLogger.debug("Typed content has been cleared");
    }

    /**
     * Returns null when no coin pack purchase is present, otherwise the purchases the server
     * answered with a non-null response. Only those are consumed later; a purchase whose sync
     * failed stays unconsumed and is returned again by a later purchases query. A negative balance
     * leaves the local coin amount unchanged; the no-ads flag is saved from every successful
     * response.
     */
    private List<Purchase> handleUnconsumedCoinsPacks(@NonNull List<Purchase> inappBoughtProducts) {
        mLogger.debug("Check unconsumed purchased packs");
        List<Purchase> unconsumedCoinsPacks = getUnconsumedCoinPacks(inappBoughtProducts);

        mLogger.debug("Unconsumed purchased coin packs exist ? {}",
                !unconsumedCoinsPacks.isEmpty());

        if (unconsumedCoinsPacks.isEmpty()) {
            return null;
        }
        logUnconsumedPurchases(unconsumedCoinsPacks);

        List<Purchase> successfullySubmittedPurchases = new ArrayList<>();

        for (Purchase purchase: unconsumedCoinsPacks) {
            mLogger.debug("Try to submit purchase info to the server for purchase {}", purchase.getSku());
            SyncIabPurchaseResponse response = HttpHelper.syncIabPurchase(purchase);
            if (response != null) {
                successfullySubmittedPurchases.add(purchase);
                if (response.balance >= 0) {
                    Preference.setCoinsAmount(response.balance);
                }
                Utils.saveNoAdsPurchased(response.noads);
            }
        }

        return successfullySubmittedPurchases;
    }

    /**
     * For each coin pack SKU, keeps the last matching purchase in the list, so there is at most
     * one per SKU, in CoinsPack declaration order. Null items are skipped.
     */
    @NonNull
    private List<Purchase> getUnconsumedCoinPacks(@NonNull List<Purchase> inappBoughtProducts) {
        List<Purchase> unconsumed = new ArrayList<>();
        for (Constants.CoinsPack coinsPack: Constants.CoinsPack.values()) {
            String coinsPackSku = coinsPack.sku;
            Purchase purchase = null;
            for (Purchase item : inappBoughtProducts) {
                if (item != null && item.getSku().equals(coinsPackSku)) {
                    purchase = item;
                }
            }
            if (purchase != null) {
                mLogger.debug("Coins pack with sku {} was purchased but wasn't consumed", coinsPackSku);
                unconsumed.add(purchase);
            }
        }

        return unconsumed;
    }

    private void logUnconsumedPurchases(List<Purchase> unconsumedCoinsPacks) {
        StringBuilder sb = new StringBuilder("Unconsumed purchases : ");
        for (Purchase purchase: unconsumedCoinsPacks) {
            sb.append(purchase.getSku()).append("; ");
        }
        mLogger.debug(sb.toString());
    }

    /**
     * Handles the first no-ads purchase in the list, and only while the local no-ads flag is still
     * unset. After the server answers, the balance is applied if not negative, the purchase is
     * acknowledged asynchronously with only logging of the result, the no-ads flag is saved from
     * the response, and analytics are sent. A null server response leaves everything unchanged for
     * a later run.
     */
    private void checkNoadsPurchase(BillingClient billingClient,
            @NonNull List<Purchase> inappBoughtProducts) {
        Purchase purchase = null;
        for (Purchase item : inappBoughtProducts) {
            if (item != null && item.getSku().equals("no_ads2")) {
                purchase = item;
                break;
            }
        }
        if (purchase != null && !Utils.isNoAdsPurchased()) {
            mLogger.debug("No_ads product was purchased earlier but it wasn't "
                    + "synchronized with the server");
            SyncIabPurchaseResponse response = HttpHelper.syncIabPurchase(purchase);
            if (response != null) {
                if (response.balance >= 0) {
                    Preference.setCoinsAmount(response.balance);
                }

                mLogger.debug("Attempt to acknowledge no_ads IAB product");
                AcknowledgePurchaseParams acknowledgePurchaseParams =
                        AcknowledgePurchaseParams.newBuilder()
                                .setPurchaseToken(purchase.getPurchaseToken())
                                .build();
                billingClient.acknowledgePurchase(acknowledgePurchaseParams,
                        new AcknowledgePurchaseResponseListener() {
                            @Override
                            public void onAcknowledgePurchaseResponse(BillingResult billingResult) {
                                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                                    mLogger.debug("No_ads IAB was acknowledged");
                                } else {
                                    mLogger.warn("Failed to acknowledge no_ads IAB: " +
                                            billingResult.getResponseCode() + " " +
                                            billingResult.getDebugMessage());
                                }
                            }
                        });

                Utils.saveNoAdsPurchased(response.noads);

                GoogleAnalyticsHelper.onIabProductPurchased(billingClient, purchase);
            }
        }
    }

    /**
     * Writes the cached prices into the shared CoinsPack enum constants and recomputes their
     * derived data, so every reader of CoinsPack in the process sees these values.
     */
    private void loadCoinsProductPricesFromCache() {
        mLogger.debug("Inside loadCoinsProductPricesFromCache() method");
        for (Constants.CoinsPack coinsPack: Constants.CoinsPack.values()) {
            String price = Preference.getPrice(coinsPack);
            coinsPack.price = price;
            coinsPack.initializePriceRelatedData();
        }
    }

    /**
     * Immutable holder of the smiley type it is created with.
     */
    public static class GroupsLoadedEvent {

        private final Constants.SmileysType mSmileyType;

        public GroupsLoadedEvent(Constants.SmileysType smileyType) {
            mSmileyType = smileyType;
        }

        public Constants.SmileysType getSmileyType() {
            return mSmileyType;
        }
    }

    /**
     * Carries no data; the type alone is the information.
     */
    public static class AllGroupsLoadedEvent {}

    /**
     * Static nested class, so the callback keeps no reference to the task; it may run after the
     * task has finished.
     */
    private static class EmojidomSkuDetailsResponseListener implements SkuDetailsResponseListener {

        private final Logger mLogger = LogUtils.getLogger("EmojidomSkuDetailsResponseListener");

        @Override
        public void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> skuDetailsList) {
            // On any non-OK result the prices stay as they were.
            if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                refreshCoinsProductPrices(skuDetailsList);
                refreshNoadsPrice(skuDetailsList);
            } else {
                mLogger.debug("SKUs querying failed with status "
                        + billingResult.getDebugMessage());
                mLogger.debug(billingResult.getDebugMessage());
            }
        }

        /**
         * For each coin pack found, updates its in-memory price and derived data, then caches the
         * display price, micros amount and currency code in preferences. SKUs missing from the
         * response keep their previous price and are logged.
         */
        private void refreshCoinsProductPrices(List<SkuDetails> skuDetailsList){
            if (skuDetailsList == null) {
                mLogger.error("Failed to refresh coins product prices: passed SkuDetails list is " + "NULL");
                return;
            }
            for (Constants.CoinsPack coinsPack: Constants.CoinsPack.values()){
                SkuDetails details = getSkuDetailsBySku(skuDetailsList, coinsPack.sku);
                if (details != null){
                    coinsPack.price = details.getPrice();
                    coinsPack.initializePriceRelatedData();

                    Preference.savePrice(coinsPack, coinsPack.price);
                    Preference.saveIapProductPriceInMicros(coinsPack.sku, details.getPriceAmountMicros());
                    Preference.saveIapProductPriceCurrencyCode(coinsPack.sku, details.getPriceCurrencyCode());

                }
                else{
                    mLogger.error("Cannot read sku details for Coins Pack: "+ coinsPack.sku);
                }
            }
        }

        /**
         * Returns the first non-null entry with the given SKU, or null when none matches.
         */
        private SkuDetails getSkuDetailsBySku(List<SkuDetails> skuDetailsList, String sku) {
            SkuDetails result = null;
            for (SkuDetails details : skuDetailsList) {
                if (details != null && details.getSku().equals(sku)) {
                    result = details;
                    break;
                }
            }
            return result;
        }

        /**
         * The no-ads price is only stored in preferences; unlike coin packs it has no in-memory
         * field to update.
         */
        private void refreshNoadsPrice(List<SkuDetails> skuDetailsList) {
            if (skuDetailsList == null) {
                mLogger.error("Failed to refresh no_ads product price: passed skuDetails list is NULL");
                return;
            }
            SkuDetails details = getSkuDetailsBySku(skuDetailsList, "no_ads2");
            if (details != null) {
                Preference.saveNoadsPrice(details.getPrice());

                Preference.saveIapProductPriceInMicros("no_ads2", details.getPriceAmountMicros());
                Preference.saveIapProductPriceCurrencyCode("no_ads2", details.getPriceCurrencyCode());
            }
        }
    }
}
