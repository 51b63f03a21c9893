/*
 * Application subclass that builds the app's shared, process-wide objects and serves them through
 * the static getInstance(). onCreate runs in a fixed order: crash reporting, then file logging,
 * then the chained uncaught-exception handler, then the media content pipeline (storage, JSON
 * converter, post-modifier, cache), network-based download threading, a first-launch smiley size,
 * the adult content flag, ads, pack update scheduling, the floating icon service and notification
 * channels. The image cache, analytics tracker, Firebase instance and pack update executor are
 * created lazily on first request. Memory callbacks clear the image cache to different degrees.
 * Two floating icon library callbacks pick the activity to open and route the library's log calls
 * into this app's loggers.
 */
package com.galrivia.emojidom;

import android.annotation.TargetApi;
import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.net.NetworkInfo;
import android.os.Build;
import android.support.annotation.NonNull;

import ch.qos.logback.classic.LoggerContext;
import ch.qos.logback.classic.encoder.PatternLayoutEncoder;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.FileAppender;

import com.crashlytics.android.Crashlytics;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.galrivia.emojidom.activities.ActivityStartupImFlow;
import com.galrivia.emojidom.activities.MainActivityImFlow;
import com.galrivia.emojidom.database.MediaContent;
import com.galrivia.emojidom.database.MediaContentCache;
import com.galrivia.emojidom.database.PacksDataStorage;
import com.galrivia.emojidom.database.PacksDataStorageDataConverter;
import com.galrivia.emojidom.models.GlobalData;
import com.galrivia.emojidom.preferences.AppSettings;
import com.galrivia.emojidom.preferences.PacksDataUpdatePreferencesUtil;
import com.galrivia.emojidom.preferences.Preference;
import com.galrivia.emojidom.services.PackUpdatingUtils;
import com.galrivia.emojidom.utils.AppInfo;
import com.galrivia.emojidom.utils.FileHelper;
import com.galrivia.emojidom.utils.ImageDownloadManager;
import com.galrivia.emojidom.utils.LogUtils;
import com.galrivia.emojidom.utils.PacksDataStructPostModifierDomainChange;
import com.galrivia.emojidom.utils.PacksJsonConverter;
import com.galrivia.emojidom.utils.Utils;
import com.galrivia.emojidom.utils.imageprocessing.ImageCache;
import com.galrivia.emojidom.utils.network.NetworkState;
import com.galrivia.emojidom.utils.notifications.NotificationsHelper;
import com.galrivia.floatingicon.callbacks.EmojidomApplication;
import com.galrivia.floatingicon.callbacks.LoggingCallback;
import com.galrivia.floatingicon.services.FloatingIconService;

import io.fabric.sdk.android.Fabric;

import java.io.File;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MyApplication extends Application implements EmojidomApplication, LoggingCallback {

    /**
     * Compared with ActivityManager.getMemoryClass(), which is in megabytes; a memory class of 24
     * or less selects the small smiley size.
     */
    private static final int LOW_MEMORY_TRESHOLD = 24;
    /**
     * Set first thing in onCreate; every static helper that reads it, such as getAppVersionName or
     * getIabKey, needs onCreate to have run first.
     */
    private static MyApplication sInstance;
    private static Logger sLogger = LogUtils.getLogger(MyApplication.class);
    public static final boolean IS_DEBUG = false;
    private ImageDownloadManager mImageDownloadManager = new ImageDownloadManager();
    private static final String DISK_CACHE_NAME = "cache";

    private ImageCache mImageCache;
    private MediaContent mMediaContent;
    private Resources mRes;
    private GlobalData mGlobalData;
    private Tracker mTracker;
    private InterstitialAd mInterstitial;
    private PacksDataUpdatePreferencesUtil mPacksDataUpdatePreferencesUtil;
    private ExecutorService mPacksUpdateThreadPool;
    // firebase
    private FirebaseAnalytics mFirebaseAnalytics;
    /**
     * Cached answer to whether adult content may be shown; set in onCreate from the plugin state
     * and re-checked in isAdultMediaContentAvailable on Android 8 and later.
     */
    private boolean mAdultContentAvailable = false;

    @Override
    public void onCreate() {
        // Assigned before super.onCreate so that code reaching getInstance() during startup
        // already finds this instance.
        sInstance = this;
        super.onCreate();

        long appCreateTime = System.currentTimeMillis();

        // Fabric must be initialised before addUserInfoToCrashlytics, which calls into
        // Crashlytics.
        Fabric.with(this, new Crashlytics());

        addUserInfoToCrashlytics();

        // Logback is configured before the first sLogger.debug call below, so those startup
        // messages already reach the log file.
        configureLogbackDirectly();

        // Installed after Fabric.with, so whatever default handler exists at that point becomes
        // the delegate that the wrapper hands exceptions on to.
        setCustomUncaughtExceptionHandler();

        sLogger.debug("----------------------------------------------------");
        sLogger.debug("MyApplication.onCreate() was called");

        mGlobalData = new GlobalData();

        // get network state
        NetworkInfo networkInfo = NetworkState.getNetworkInfo();
        // Network type and core count together decide how many threads the image download manager
        // uses.
        int processorCoresCount = Utils.getProcessorCoresCount();

        // create thread manager and adjust thread count considering connection type
        mImageDownloadManager.adjustThreadCountBasedOnNetworkConnection(
                networkInfo, processorCoresCount);

        // Media content pipeline: storage is read through a JSON converter, the converted data
        // passes through the domain-change post-modifier, and MediaContent pairs the result with
        // an in-memory cache.
        PacksDataStorage packsDataStorage = new PacksDataStorage(this);
        PacksDataStorageDataConverter packsDataStorageDataConverter =
                new PacksDataStorageDataConverter(packsDataStorage, new PacksJsonConverter());
        packsDataStorageDataConverter.setPacksDataPostModifier(new PacksDataStructPostModifierDomainChange());
        mMediaContent = new MediaContent(packsDataStorageDataConverter, new MediaContentCache());
        mRes = getResources();
        // Runs only on the first launch; it must stay after mRes is set and after the preferences
        // it reads are available.
        calculateAppropriateSmileysSize();

        // Private preferences file that holds pack data update state, wrapped once here and shared
        // through getPacksDataUpdatePreferencesUtil.
        SharedPreferences packsDataUpdatePref = getSharedPreferences("packs_data_pref", Context.MODE_PRIVATE);
        mPacksDataUpdatePreferencesUtil = new PacksDataUpdatePreferencesUtil(packsDataUpdatePref);

        long appCreateFinishTime = System.currentTimeMillis();
        long appCreateDuration = appCreateFinishTime - appCreateTime;
        sLogger.debug("onCreate() method execution took {} ms", appCreateDuration);

        // Content counts as available only when the plugin is installed and also reports the
        // content as enabled; the second check is skipped when the plugin is missing.
        setAdultContentAvailable(Utils.isAdultPluginInstalled(this) &&
                Utils.isAdultContentEnabledInPlugin(this)
        );

        long mobileAdsInitStartTime = System.currentTimeMillis();
        MobileAds.initialize(getApplicationContext(), getString(R.string.admob_app_id));
        long mobileAdsInitFinishTime = System.currentTimeMillis();
        long mobileAdsInitDuration = mobileAdsInitFinishTime - mobileAdsInitStartTime;
        sLogger.debug("Mobile ads initializing took {} ms", mobileAdsInitDuration);

        // The pack update job is scheduled only on Lollipop and later and only if no such job is
        // scheduled yet, so repeated launches do not add duplicates.
        if (AppInfo.hasLollipop() && !PackUpdatingUtils.isPackUpdateJobScheduled(this)) {
            PackUpdatingUtils.scheduleNextPacksUpdate(this);
        }

        FloatingIconService.manageIconServiceExistence(this);

        // Notification channels exist only from Android 8, so they are created only there.
        if (AppInfo.hasOreo()) {
            NotificationsHelper.createChannels();
        }
    }

    private void setCustomUncaughtExceptionHandler() {
        // The previous default handler is captured before it is replaced, so the new handler can
        // pass exceptions down the chain.
        final Thread.UncaughtExceptionHandler defaultExceptionHandler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(new ErrorReportExceptionHandler(defaultExceptionHandler));
    }

    private void addUserInfoToCrashlytics() {
        String userAcc = Preference.getUserAccount();
        // A user account is set on crash reports only when one is stored; with null, reports carry
        // no user.
        if (userAcc != null) {
            Crashlytics.setUserEmail(userAcc);
        }
    }

    /**
     * Wraps the previous default handler: it logs every uncaught exception and swallows only the
     * one case that isGCMException recognises. Every other exception, and any exception thrown
     * while logging, goes on to the wrapped handler.
     */
    public static class ErrorReportExceptionHandler implements
            Thread.UncaughtExceptionHandler {

        public static final String TAG = "ErrorReportExceptionHandler";
        private final Thread.UncaughtExceptionHandler mDefaultHandler;

        ErrorReportExceptionHandler(Thread.UncaughtExceptionHandler defaultHandler) {
            mDefaultHandler = defaultHandler;
        }

        @Override
        public void uncaughtException(Thread thread, Throwable e) {

            try {
                Logger logger = LoggerFactory.getLogger(TAG);
                logger.error("Uncaught exception: ", e);
                // For the recognised case the method returns without calling the default handler,
                // so that exception does not reach the next handler in the chain.
                if (isGCMException(e)) {
                    logger.error("That is GCM exception (Fabric #878), no need to pass it along the chain");
                    return;
                }
            } catch (Exception ex) {
                // just proceed to default handling if something goes wrong inside our handler
            }
            // Reached for every exception except the recognised one, including when logging inside
            // the try block fails.
            mDefaultHandler.uncaughtException(thread, e);
        }

        /**
         * Returns true only when all three hold: the throwable is an IllegalStateException, its
         * top stack frame text contains "com.google.android.gms", and its message contains
         * "Results have already been set". A null throwable, an empty stack trace, a null message
         * or an exception during the checks all give false.
         */
        private boolean isGCMException(Throwable throwable) {
            try {
                if ((throwable != null) && (throwable instanceof IllegalStateException)) {
                    StackTraceElement[] stackTraceElements = throwable.getStackTrace();
                    if ((stackTraceElements != null) && (stackTraceElements.length != 0)) {
                        String stackTraceFirstEntry = stackTraceElements[0].toString();
                        if (stackTraceFirstEntry.contains("com.google.android.gms")) {
                            String exceptionMsg = throwable.getMessage();
                            if ((exceptionMsg != null) && (exceptionMsg.contains("Results have already been set"))) {
                                return true;
                            }
                        }
                    }
                }
            } catch (Exception ex) {
                return false;
            }
            return false;
        }
    }

    static public MyApplication getInstance() {
        return sInstance;
    }

    public MediaContent getMediaContent() {
        return mMediaContent;
    }

    /**
     * A full cache clear followed by a GC request; when no image cache has been created yet there
     * is nothing to clear.
     */
    @Override
    public void onLowMemory() {
        sLogger.debug("onLowMemory() has been called");
        if (mImageCache != null) {
            mImageCache.clearCache();
            System.gc();
        }
        super.onLowMemory();
    }

    @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
    @Override
    public void onTrimMemory(int level) {
        String levelName = Utils.getTrimNameByLevel(level);
        sLogger.debug("onTrimMemory() has been called, level = {} ({})", level, levelName);

        // Hidden UI, running low and complete only trim the memory cache partly, called with 0.25.
        // Running critical below clears the whole cache. Any other level leaves the cache as it
        // is.
        if (level == TRIM_MEMORY_UI_HIDDEN ||
                level == TRIM_MEMORY_RUNNING_LOW ||
                level == TRIM_MEMORY_COMPLETE) {
            if (mImageCache != null) {
                mImageCache.clearMemoryCache(0.25f);
            }
        } else if (level == TRIM_MEMORY_RUNNING_CRITICAL) {
            if (mImageCache != null) {
                // The strongest response, kept for the running critical level.
                mImageCache.clearCache();
            }
        }
        super.onTrimMemory(level);
    }

    public ImageDownloadManager getImageDownloadManager() {
        return mImageDownloadManager;
    }

    /**
     * Get the memory cache.
     *
     * @return The memory cache.
     */
    public ImageCache getImageCache() {
        sLogger.debug("getImageCache() called");
        // Lazy creation with no lock, so the first caller pays the setup cost; later calls return
        // the same instance until initMemoryCache is called again.
        if (mImageCache == null) {
            initMemoryCache();
        }
        return mImageCache;
    }

    /**
     * Clears / empties cache.
     */
    public void clearImageCache() {
        sLogger.debug("clearImageCache() called");
        if (mImageCache != null) {
            mImageCache.clearCache();
        }
    }

    //region Cache usage

    /**
     * Initialize the image cache
     */
    public void initMemoryCache() {
        sLogger.debug("initMemoryCache() called");
        // Each call replaces the current cache with a new, empty one built from the same
        // parameters.
        ImageCache.ImageCacheParams imageCacheParams = getImageCacheParams();
        mImageCache = new ImageCache(imageCacheParams);
    }

    private ImageCache.ImageCacheParams getImageCacheParams() {
        // Set memory cache to be percentage of this application's available memory
        ImageCache.ImageCacheParams cacheParams = new ImageCache.ImageCacheParams(this, DISK_CACHE_NAME);
        cacheParams.compressFormat = Bitmap.CompressFormat.PNG;
        cacheParams.compressQuality = 90;
        // The disk cache is turned off, so these parameters describe a memory-only cache.
        boolean diskCacheEnabled = false;
        cacheParams.diskCacheEnabled = diskCacheEnabled;
        float memCacheSize = 0.2f;
        cacheParams.setMemCacheSizePercent(memCacheSize);
        // Only logged here. For example, a maxMemory of 268435456 bytes is logged as 256 MB.
        long totalMemory = Runtime.getRuntime().maxMemory();
        long totalMemMB = totalMemory / 1024 / 1024;
        sLogger.debug("Application memory limit is {} MB", totalMemMB);
        sLogger.debug("Memory cache size is {} KB", cacheParams.memCacheSize);
        return cacheParams;
    }

    //endregion

    public Resources getRes() {
        return mRes;
    }

    public GlobalData getGlobalData() {
        sLogger.debug("getGlobalData() called");
        return mGlobalData;
    }

    public String getResourceNameById(int resourceId) {
        return mRes.getResourceEntryName(resourceId);
    }

    /**
     * Takes version name from package manager
     *
     * @return version name, or null if it can't be obtained
     */
    public static String getAppVersionName() {
        // Returns null when there is no package manager or when the package lookup fails; callers
        // must handle null.
        String versionName = null;
        PackageInfo packageInfo = null;
        PackageManager manager = sInstance.getPackageManager();

        if (manager == null) {
            sLogger.warn("Can't obtain package manager");
            return versionName;
        }

        try {
            packageInfo = manager.getPackageInfo(sInstance.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            sLogger.error("", e);
        }

        if (packageInfo != null) {
            versionName = packageInfo.versionName;
        }

        return versionName;
    }

    /**
     * Returns a fixed number and does not ask the package manager;
     * getAppVersionCodeFromPackageManager is the variant that does.
     */
    public static int getAppVersionCode() {
        return 126;
    }

    /**
     * Takes version code from package manager
     *
     * @return version code, or 0 if it can't be obtained
     */
    public static int getAppVersionCodeFromPackageManager() {
        // Falls back to 0 in the same cases where getAppVersionName returns null.
        int versionCode = 0;
        PackageInfo packageInfo = null;
        PackageManager manager = sInstance.getPackageManager();

        if (manager == null) {
            sLogger.warn("Can't obtain package manager");
            return versionCode;
        }

        try {
            packageInfo = manager.getPackageInfo(sInstance.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            sLogger.error("", e);
        }

        if (packageInfo != null) {
            versionCode = packageInfo.versionCode;
        }

        return versionCode;
    }

    public static String getIabKey() {
        // The result is the six string resources joined in numbered order with nothing between
        // them, so changing any one resource or its position changes the key.
        String iabKey =
                sInstance.getString(R.string.iap_key_1) +
                sInstance.getString(R.string.iap_key_2) +
                sInstance.getString(R.string.iap_key_3) +
                sInstance.getString(R.string.iap_key_4) +
                sInstance.getString(R.string.iap_key_5) +
                sInstance.getString(R.string.iap_key_6);
        return iabKey;
    }

    /**
     * Configures logback for output to file directly through code.
     */
    private void configureLogbackDirectly() {
        // delete log file if too big
        File logFile = new File(FileHelper.getLogFilePath());
        // A log file larger than 1,024,000 bytes is deleted at startup; for example, a
        // 1,100,000-byte file is removed and logging starts a fresh file.
        if (logFile.exists() && logFile.length() > 1024 * 1000) {
            logFile.delete();
        }

        LoggerContext context = (LoggerContext) LoggerFactory.getILoggerFactory();
        // reset() removes any logback configuration loaded earlier, so the file appender added
        // below is the only appender on the root logger.
        context.reset();

        PatternLayoutEncoder encoder = new PatternLayoutEncoder();
        encoder.setContext(context);
        encoder.setPattern("%d{MM-dd HH:mm:ss.SSS} [%thread] %-5level %logger{36} - %msg%n");
        encoder.start();

        FileAppender<ILoggingEvent> fileAppender = new FileAppender<ILoggingEvent>();
        fileAppender.setContext(context);
        fileAppender.setFile(FileHelper.getLogFilePath());
        fileAppender.setEncoder(encoder);
        fileAppender.start();

        PatternLayoutEncoder encoderLogcat = new PatternLayoutEncoder();
        encoderLogcat.setContext(context);
        encoderLogcat.setPattern("[%thread] %msg%n");
        encoderLogcat.start();

        // Attaching the appender to the root logger sends output from every logger that inherits
        // from the root, including sLogger, to the log file.
        ch.qos.logback.classic.Logger logger = (ch.qos.logback.classic.Logger) LoggerFactory.getLogger("ROOT");
        logger.addAppender(fileAppender);
    }

    private void calculateAppropriateSmileysSize() {

        // Returns early on later launches, so a size the user has chosen since then is never
        // overwritten.
        if (!Preference.isFirstAppLaunch()) {
            return;
        }

        ActivityManager am = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
        if (am != null) {
            long memClass = am.getMemoryClass();
            // For example, a memory class of 24 gives SMALL and a memory class of 32 gives MEDIUM.
            if (memClass <= LOW_MEMORY_TRESHOLD) {
                String smallSize = AppSettings.SmileySize.SMALL.name();
                AppSettings.setSmileySize(smallSize);
            } else {
                String mediumSize = AppSettings.SmileySize.MEDIUM.name();
                AppSettings.setSmileySize(mediumSize);
            }
        } else {
            sLogger.warn("calculateAppropriateSmileysSize: activity manager is null");
        }

        // The first-launch flag is updated even when the activity manager was null, so a missing
        // size is not retried on later launches.
        Preference.updateIsFirstAppLaunch();
    }

    /**
     * Synchronized so that concurrent first calls create only one tracker.
     */
    synchronized public Tracker getTracker() {
        if (mTracker == null) {
            GoogleAnalytics analytics = GoogleAnalytics.getInstance(this);
            Tracker tracker = analytics.newTracker("UA-XXXXXXXX-X");
            mTracker = tracker;
        }
        return mTracker;
    }

    /**
     * Replaces any earlier interstitial and starts loading it right away; getInterstitialAd
     * returns null until this has been called, and again after removeInterstitialAd.
     */
    public void initInterstitialAd(Context context) {
        sLogger.debug("initInterstitialAd() method was called");
        mInterstitial = new InterstitialAd(context);
        String adUnitId = "ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX";
        mInterstitial.setAdUnitId(adUnitId);
        AdRequest adRequest = Utils.getAdRequest();
        mInterstitial.loadAd(adRequest);
    }

    public InterstitialAd getInterstitialAd() {
        sLogger.debug("getInterstitialAd() method was called");
        return mInterstitial;
    }

    /**
     * Removes reference to interstitial ad
     */
    public void removeInterstitialAd() {
        sLogger.debug("removeInterstitialAd() method was called");
        mInterstitial = null;
    }

    public Locale getLocale() {
        return getRes().getConfiguration().locale;
    }

    public PacksDataUpdatePreferencesUtil getPacksDataUpdatePreferencesUtil() {
        return mPacksDataUpdatePreferencesUtil;
    }

    /**
     * Single-thread executor: submitted pack update tasks run one at a time in the order they were
     * submitted. Synchronized so that only one executor is ever created.
     */
    @NonNull
    public synchronized ExecutorService getPacksUpdateThreadPool() {
        if (mPacksUpdateThreadPool == null) {
            mPacksUpdateThreadPool = Executors.newSingleThreadExecutor();
        }
        return mPacksUpdateThreadPool;
    }

    /**
     * On Android 8+ re-checks the adult plugin state before answering.
     */
    public boolean isAdultMediaContentAvailable() {
        // Below Android 8 the cached value from onCreate or setAdultContentAvailable is returned
        // unchanged; from Android 8 on the plugin is checked on each call.
        if (AppInfo.hasOreo()) {
            long adjustingMediaContentAvailStartTime = System.currentTimeMillis();
            // A true value can only turn false here: if the plugin has been uninstalled the result
            // becomes false, otherwise it stays true without asking the plugin again.
            if (mAdultContentAvailable) {
                // guard part for Android 8+
                mAdultContentAvailable = Utils.isAdultPluginInstalled(this) && mAdultContentAvailable;
            } else {
                // A false value becomes true only if the plugin is installed and reports the
                // content as enabled; with no plugin it stays false.
                if (Utils.isAdultPluginInstalled(this)) {
                    mAdultContentAvailable = Utils.isAdultContentEnabledInPlugin(this);
                }
            }
            long adjustingMediaContentAvailFinishTime = System.currentTimeMillis();
            long adjustingMediaContentAvailDuration = adjustingMediaContentAvailFinishTime - adjustingMediaContentAvailStartTime;
            sLogger.debug("isAdultMediaContentAvailable: adjusting adult content availability for Android 8+ took {} ms", adjustingMediaContentAvailDuration);
        }
        sLogger.debug("isAdultMediaContentAvailable() returned: " + mAdultContentAvailable);
        return mAdultContentAvailable;
    }

    public void setAdultContentAvailable(boolean adultContentAvailable) {
        sLogger.debug("setAdultContentAvailable() called with: adultContentAvailable = [" + adultContentAvailable + "]");
        mAdultContentAvailable = adultContentAvailable;
    }

    @NonNull
    public FirebaseAnalytics getFirebaseAnalytics() {
        if (mFirebaseAnalytics == null) {
            mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
        }
        return mFirebaseAnalytics;
    }

    //region Emojidom <-> FloatingIconLibraryIntegrationMethods

    /**
     * Called through the EmojidomApplication interface of the FloatingIcon library.
     * Returns the startup activity on the first launch after an update,
     * the IM flow main activity otherwise.
     *
     * @return activity class to start on floating icon click
     */
    @Override
    public Class getClassToStartOnFloatingIconClick() {
        // Called by the floating icon library: the startup activity opens on the first launch
        // after an update, the IM flow main activity otherwise.
        Class classToReturn;
        if (isFirstLaunchAfterUpdate()) {
            classToReturn = ActivityStartupImFlow.class;
        } else {
            classToReturn = MainActivityImFlow.class;
        }
        sLogger.debug("getClassToStartOnFloatingIconClick() returned: " + classToReturn);
        return classToReturn;
    }

    /**
     * Checks if this is a first launch after update by
     * comparing last version name and current version name
     *
     * @return true if this is first launch after update, false otherwise
     */
    private boolean isFirstLaunchAfterUpdate() {
        String currVersionName = getAppVersionName();
        String lastVersionName = Preference.getLastVersionName();
        // Any difference in version name counts as an update. For example, a stored name different
        // from the current one gives true, and so does a null current name when getAppVersionName
        // fails.
        boolean isFirstLaunchAfterUpdate = !lastVersionName.equals(currVersionName);
        if (isFirstLaunchAfterUpdate) {
            sLogger.debug("First launch after update, let's start main flow instead of IM flow");
        }
        return isFirstLaunchAfterUpdate;
    }

    /**
     * Delegate logging calls from service to app logger classes
     *
     * @param tag logger tag
     * @param msg message
     * @param level android log level
     */
    @Override
    public void Log(String tag, String msg, int level) {
        Logger logger = LogUtils.getLogger(tag);

        // Level numbers follow android.util.Log: 2 verbose, 3 debug, 4 info, 5 warn, 6 error.
        switch (level) {
            case 6: // ERROR
                logger.error(msg);
                break;
            case 3: // DEBUG
                logger.debug(msg);
                break;
            case 4: // INFO
                logger.info(msg);
                break;
            case 5: // WARN
                logger.warn(msg);
                break;
            // The logger used here has no verbose call, so verbose messages and any unknown level
            // are written at debug level.
            case 2: // VERBOSE
                logger.debug(msg);
                break;
            default:
                logger.debug(msg);
        }
    }

    //endregion
}
