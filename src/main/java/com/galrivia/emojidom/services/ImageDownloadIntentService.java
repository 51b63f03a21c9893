/*
 * Downloads the images of media the user owns that are not yet on disk, running the whole job on
 * the IntentService worker thread. The static starter sends the only supported action;
 * onHandleIntent then calls downloadPurchasedImages. That method works out which owned media lack
 * an image in the emoji bucket, may try a gifted-media zip, then downloads pack zips one at a time
 * on the same thread, and finally downloads the remaining single images on a fixed thread pool. It
 * checks the disk again after each stage and marks owned images as loaded once nothing is missing.
 * Progress goes out as EventBus events and as an ongoing notification limited to one update per
 * 500 ms. onDestroy sets a shared stop flag that the pack loop, the later stages and the
 * notification limit all read.
 */
package com.galrivia.emojidom.services;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.NetworkInfo;
import android.os.Process;
import android.os.SystemClock;

import com.galrivia.emojidom.MyApplication;
import com.galrivia.emojidom.R;
import com.galrivia.emojidom.database.MediaContent;
import com.galrivia.emojidom.models.structs.PacksDataStruct;
import com.galrivia.emojidom.models.structs.PacksDataStruct.MediaStruct;
import com.galrivia.emojidom.models.structs.PacksDataStruct.MediaTypeStruct;
import com.galrivia.emojidom.models.structs.PacksDataStruct.PackStruct;
import com.galrivia.emojidom.models.structs.UserInfoStruct;
import com.galrivia.emojidom.preferences.Preference;
import com.galrivia.emojidom.tasks.DownloadGiftedMediaZipRunnable;
import com.galrivia.emojidom.tasks.DownloadPackZipRunnable;
import com.galrivia.emojidom.utils.AppInfo;
import com.galrivia.emojidom.utils.BitmapUtils;
import com.galrivia.emojidom.utils.ImageDownloadManager;
import com.galrivia.emojidom.utils.LogUtils;
import com.galrivia.emojidom.utils.MediaContentHelper;
import com.galrivia.emojidom.utils.Utils;
import com.galrivia.emojidom.utils.network.NetworkState;
import com.galrivia.emojidom.utils.notifications.ImageDownloadOngoingNotification;
import com.galrivia.emojidom.utils.notifications.NotificationsHelper;

import de.greenrobot.event.EventBus;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;

/**
 * Only one intent is handled at a time, so each download run finishes before the next queued
 * intent starts.
 */
public class ImageDownloadIntentService extends IntentService {
    /**
     * Smallest gap in uptime milliseconds between two notification updates; shouldNotify drops any
     * update that arrives sooner.
     */
    private static final long NOTIFICATIONS_DELAY_MILLIS = 500;

    /**
     * onHandleIntent acts only on this action and logs any other action as unsupported.
     */
    private static final String ACTION_DOWNLOAD_PURCHASED_IMAGES = "download_purchased_images";

    private final Logger mLogger = LogUtils.getLogger(ImageDownloadIntentService.class.getSimpleName());

    /**
     * True on Oreo and later, where startForegroundService requires startForeground to be called
     * soon, so the notification is shown at the start of every intent; otherwise it is shown only
     * once there is something to download.
     */
    private boolean mShowForegroundNotificationAtVeryBeginning;
    /**
     * Created only when single images remain after the zip stages, so it may still be null when
     * onDestroy runs.
     */
    private ExecutorService executorService;

    private ImageDownloadOngoingNotification mImageDownloadOngoingNotification;

    /**
     * Uptime of the last notification that was allowed through; it starts at zero and is read and
     * written only inside the synchronized shouldNotify.
     */
    private long mLastNotificationTimestamp;
    // this flag is used to cancel pending tasks if this service has been already stopped
    // for example this service can be stopped when onDestroy is called
    private AtomicBoolean mServiceStopped = new AtomicBoolean();

    /**
     * Event for pages that show a progress bar; every post in this class passes false to hide it.
     */
    public static class SetProgressVisibility {
        public final boolean progressVisibility;

        SetProgressVisibility(boolean progressVisibility) {
            this.progressVisibility = progressVisibility;
        }
    }

    /**
     * Carries either the pack-zip ticker text with the pack name or the formatted percentage
     * message built in showProgressOnPage.
     */
    public static class OnProgressChanged {
        public final String progressMessage;

        OnProgressChanged(String progressMessage) {
            this.progressMessage = progressMessage;
        }
    }

    public ImageDownloadIntentService() {
        // The name passed to the IntentService constructor is used to name its worker thread.
        super(ImageDownloadIntentService.class.getSimpleName());
        mShowForegroundNotificationAtVeryBeginning = AppInfo.hasOreo();
    }

    /**
     * Callers start the download through this method; on Oreo and later it uses
     * startForegroundService, which pairs with the early startForeground in onHandleIntent.
     */
    public static void startDownloadingPurchasedImages(Context context) {
        Intent intent = new Intent(context, ImageDownloadIntentService.class);
        intent.setAction(ACTION_DOWNLOAD_PURCHASED_IMAGES);
        if (AppInfo.hasOreo()) {
            context.startForegroundService(intent);
        } else {
            context.startService(intent);
        }
    }

    /**
     * Set true on create and when an intent starts, and false when a download run or intent
     * finishes or the service is destroyed.
     */
    public static boolean isRunning;
    @Override
    public void onCreate() {
        mLogger.debug("onCreate() called");
        isRunning = true;
        // Built before any intent is handled because onDestroy, showForegroundNotification and
        // notifyProgress all use it.
        mImageDownloadOngoingNotification = new ImageDownloadOngoingNotification(this);
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        mLogger.debug("onDestroy() called");
        isRunning = false;
        // The flag is set before the pool is stopped so that the pack-zip loop and later stages
        // see it and skip their work.
        setServiceStopped();
        if (executorService != null) {
            // shutdownNow interrupts running download threads and returns the queued tasks that
            // never started, whose count is logged.
            List<Runnable> pendingTasks = executorService.shutdownNow();
            mLogger.debug("Executor service was terminated, {} tasks were not executed", pendingTasks.size());
        }
        EventBus.getDefault().post(new SetProgressVisibility(false));
        mLogger.debug("stopForeground() called");
        // Passing true also removes the foreground notification.
        stopForeground(true);
        mImageDownloadOngoingNotification.cancelNotification();
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        isRunning = true;
        mLogger.debug("onHandleIntent() called");
        // On Oreo and later this fulfils the startForeground requirement before any slow lookup.
        if (mShowForegroundNotificationAtVeryBeginning) {
            showForegroundNotification();
        }
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_DOWNLOAD_PURCHASED_IMAGES.equals(action)) {
                // Runs synchronously on the worker thread; any intents that arrive meanwhile wait
                // in the queue.
                downloadPurchasedImages(MyApplication.getInstance().getMediaContent());
            } else {
                mLogger.warn("onHandleIntent: unsupported action was in intent: {}", action);
            }
        } else {
            mLogger.warn("onHandleIntent: intent is null");
        }
        isRunning = false;
        mLogger.debug("onHandleIntent() finished its work");
    }

    /**
     * This methods downloads purchased images which are not on disk yet.
     *
     * This method does not redownload images which are already on disk
     */
    private void downloadPurchasedImages(MediaContent mediaContent) {
        final long startTimeMillis = System.currentTimeMillis();
        if (mediaContent == null) {
            mLogger.debug("downloadPurchasedImages: media content is null");
            return;
        }

        final PacksDataStruct dataStruct = mediaContent.getPacksData();
        // Early returns before the lookups leave the owned-images preference unchanged, so a later
        // run tries again.
        if (!MediaContentHelper.isValid(dataStruct, mLogger)) {
            mLogger.debug("downloadPurchasedImages: packs data struct is not valid");
            return;
        }
        final UserInfoStruct userInfoStruct = mediaContent.getUserInfo();
        if (userInfoStruct == null) {
            mLogger.debug("downloadPurchasedImages: user info struct is null");
            return;
        }

        // we need to find all purchased media structs which have not been downloaded
        final long startFindMediaToDownloadTimeMillis = System.currentTimeMillis();
        // Owned media IDs are collected across the packs and then resolved to structs from
        // allMedia; the log compares the two counts.
        Set<Integer> ownedMediaIds = MediaContentHelper.aggregatePurchasedMediaIds(userInfoStruct, dataStruct.packs);
        final List<MediaStruct> ownedMediaStructs = MediaContentHelper.getMediaStructsByIds(ownedMediaIds, dataStruct.allMedia);
        mLogger.debug("Founded {} media structs out of {} media IDs", ownedMediaStructs.size(), ownedMediaIds.size());

        mLogger.debug("downloadPurchasedMedia: searching for purchased media took {} ms", System.currentTimeMillis() - startFindMediaToDownloadTimeMillis);
        // Owning nothing is treated as a finished download, so the loaded flag is still saved.
        if (ownedMediaStructs.isEmpty()) {
            mLogger.debug("downloadPurchasedMedia: no purchased media to download");
            Preference.saveOwnedImagesLoaded(true);
            return;
        }

        // The emoji media type supplies both the bucket and the base directory used for the single
        // downloads.
        final MediaTypeStruct emojiMedia = MediaContentHelper.findEmojiMediaTypeStruct(dataStruct);
        if (emojiMedia == null) {
            mLogger.debug("downloadPurchasedImages: emoji media type is null");
            return;
        }
        // search for media default image in purchased media:

        final Set<Integer> alreadyPurchasedDefaultMediaIds = new HashSet<>();
        // These default media IDs are only logged and do not change what gets downloaded.
        for (MediaStruct ownedMediaStruct : ownedMediaStructs) {
            if (ownedMediaStruct.isDefault) {
                alreadyPurchasedDefaultMediaIds.add(ownedMediaStruct.mID);
            }
        }
        if (!alreadyPurchasedDefaultMediaIds.isEmpty()) {
            mLogger.debug("There are {} default media in previously purchased: {}", alreadyPurchasedDefaultMediaIds.size(), StringUtils.join(alreadyPurchasedDefaultMediaIds, ","));
        }

        // The bucket selects which image variant is checked on disk and downloaded, so every disk
        // check below uses the same value.
        final int imageBucket = MediaContentHelper.getBucket(emojiMedia);
        List<MediaStruct> purchasedMediaToDownload = MediaContentHelper.getMediaStructsWithoutDownloadedImages(ownedMediaStructs, imageBucket);
        if (purchasedMediaToDownload.isEmpty()) {
            mLogger.debug("downloadPurchasedMedia: no purchased media to download");
            Preference.saveOwnedImagesLoaded(true);
            return;
        }
        mLogger.debug("downloadPurchasedMedia: all preparations took {} ms, {} media will be downloaded",
                System.currentTimeMillis() - startFindMediaToDownloadTimeMillis, purchasedMediaToDownload.size());

        // Before Oreo the service becomes foreground only here, after it has confirmed there is
        // real work to do.
        if (!mShowForegroundNotificationAtVeryBeginning) {
            showForegroundNotification();
        }
        // hide progress bar
        EventBus.getDefault().post(new SetProgressVisibility(false));

        // The preference acts as both condition and result: a success saves false, so the zip is
        // skipped on later runs, while a failure leaves it true so the next run retries.
        if (Preference.isDownloadGiftedMediaAsZip()) {
            // try the gifted media zip again next time if downloading it was not successful
            final boolean successfullyDownloadedGiftedMediaAsZip = downloadGiftedMediaAsZip(dataStruct, imageBucket);
            Preference.saveDownloadGiftedMediaAsZip(!successfullyDownloadedGiftedMediaAsZip);
        }

        // call will check if pack zip is downloaded or not
        // call will check purchased media IDs of the specific pack, user may have purchased only few images from pack
        downloadPackZips(dataStruct, userInfoStruct.packs, imageBucket, purchasedMediaToDownload);

        // Checking the disk again drops media already unpacked by the gifted or pack zips, so only
        // what is still missing goes to the thread pool.
        final List<MediaStruct> mediaToDownloadAfterPackZipsDownloading = MediaContentHelper.getMediaStructsWithoutDownloadedImages(ownedMediaStructs, imageBucket);
        if (mediaToDownloadAfterPackZipsDownloading.isEmpty()) {
            mLogger.debug("downloadPurchasedMedia: no purchased media to download");
            Preference.saveOwnedImagesLoaded(true);
            return;
        }
        mLogger.debug("{} single media will be downloaded after pack zips downloading", mediaToDownloadAfterPackZipsDownloading.size());

        // if service has been stopped while we were downloading zips archives then no need to execute code below
        if (isServiceStopped()) {
            mLogger.debug("The service was stopped, no need to start executor service to download images");
            return;
        }

        final NetworkInfo networkInfo = NetworkState.getNetworkInfo();
        final int coresAmount = Utils.getProcessorCoresCount();

        // The pool size comes from the current network info and the core count.
        executorService
                = Executors.newFixedThreadPool(new ImageDownloadManager().getThreadCountBasedOnCoresAmountAndNetworkConnection(networkInfo, coresAmount));

        // Shared by every download task; each task increments it once when it finishes.
        final AtomicInteger imagesDownloaded = new AtomicInteger();
        final long downloadMediaStartTimeMillis = System.currentTimeMillis();

        // launch downloading tasks for single media
        runDownloadMediaTasks(executorService, mediaToDownloadAfterPackZipsDownloading, emojiMedia.baseDir, imageBucket, imagesDownloaded);

        // do not accept new tasks, all submitted tasks will be completed if we call awaitTermination
        executorService.shutdown();
        try {
            // wait for all tasks to complete
            executorService.awaitTermination(15, TimeUnit.MINUTES);
        } catch (InterruptedException e) {
            // An interrupt while waiting is only logged, and the remaining checks still run.
            mLogger.error("Downloading purchased media took more than 15 minutes", e);
        }
        mLogger.debug("Downloading {} images took {} millis",
                mediaToDownloadAfterPackZipsDownloading.size(),
                System.currentTimeMillis() - downloadMediaStartTimeMillis);

        // we need to repeat the search of non-downloaded media because some of them have been downloaded by the download tasks
        final List<MediaStruct> nonDownloadedAfterSinglesMedia = MediaContentHelper.getMediaStructsWithoutDownloadedImages(ownedMediaStructs, imageBucket);
        if (nonDownloadedAfterSinglesMedia.isEmpty()) {
            mLogger.debug("downloadPurchasedMedia: all purchased images have been downloaded");
            Preference.saveOwnedImagesLoaded(true);
        }

        // call with just in case if all tasks were completed when we launched new notification
        // for example when there was only 1 or 2 images to download
        notifyProgress(imagesDownloaded.get(), mediaToDownloadAfterPackZipsDownloading.size());

        // final check before finishing service
        final List<MediaStruct> mediaToDownloadAfterAllTasks = MediaContentHelper.getMediaStructsWithoutDownloadedImages(ownedMediaStructs, imageBucket);
        if (mediaToDownloadAfterAllTasks.isEmpty()) {
            mLogger.debug("downloadPurchasedMedia: all purchased media were downloaded");
            Preference.saveOwnedImagesLoaded(true);
        } else {
            mLogger.debug("downloadPurchasedMedia: {} purchased media were not downloaded out of {}", mediaToDownloadAfterAllTasks.size(), ownedMediaStructs.size());
        }
        isRunning = false;
        // hide progress bar
        EventBus.getDefault().post(new SetProgressVisibility(false));

        // Leaves the foreground state, while the service keeps running until onHandleIntent
        // returns.
        stopForeground(true);

        mLogger.debug("downloadPurchasedMedia: It took {} ms to download {} purchased media", System.currentTimeMillis() - startTimeMillis, ownedMediaStructs.size());
    }

    private void showForegroundNotification() {
        // Depending on the Oreo flag, this is reached either at the start of the intent or once
        // work has been found, not both.
        startForeground(NotificationsHelper.NOTIFICATION_ID_DOWNLOAD_PROGRESS, mImageDownloadOngoingNotification.buildForegroundNotification());
    }

    /**
     * Downloads pack zips in main service thread
     */
    private void downloadPackZips(PacksDataStruct dataStruct, int[] purchasedPacks, int imageBucket, List<MediaStruct> mediaToDownload) {
        mLogger.debug("downloadPackZips() called");

        if (purchasedPacks == null) {
            return;
        }

        final long startTimeMillis = System.currentTimeMillis();
        for (int purchasedPackId : purchasedPacks) {
            if (isServiceStopped()) {
                mLogger.debug("downloadPackZips: the service is stopped, cancell pack zips downloading");
                break;
            }
            PackStruct packToDownloadZip = MediaContentHelper.findPackById(dataStruct.packs, purchasedPackId);
            if (packToDownloadZip == null) {
                continue;
            }
            if (MediaContentHelper.isPackZipDownloadedForPack(packToDownloadZip.packID)) {
                continue;
            }
            // the pack zip is downloaded only if more than one of its media still need downloading
            boolean packContainsDownloadableMedia = getPurchasedImagesToDownloadInPack(mediaToDownload, packToDownloadZip) > 1;

            // check count of media structs from pack which was asked to download
            mLogger.debug("Pack {} {} has {} images to download out of {}", packToDownloadZip.packID, packToDownloadZip.name, getPurchasedImagesToDownloadInPack(mediaToDownload, packToDownloadZip), packToDownloadZip.mediaIDs.length);

            if (packContainsDownloadableMedia) {
                // Calling run() directly blocks until the zip is finished, so the pack message
                // below is posted only after the download.
                new DownloadPackZipRunnable(purchasedPackId, imageBucket).run();
                // show progress notification with pack name
                String progressMessage = getString(R.string.image_download_notification_ticker) + ": " + packToDownloadZip.name;
                EventBus.getDefault().post(new OnProgressChanged(progressMessage));
            }
        }
        // The logged count is the number of purchased packs, including any that were skipped.
        mLogger.debug("Downloading {} pack zips took {} millis", purchasedPacks.length, System.currentTimeMillis() - startTimeMillis);
    }

    /**
     * Runs the gifted-media zip download synchronously and returns its isSuccess result; returns
     * false when there is no pack data.
     */
    private boolean downloadGiftedMediaAsZip(PacksDataStruct dataStruct, int imageBucket) {
        mLogger.debug("downloadGiftedMediaAsZip() called with: bucket = [" + imageBucket + "]");
        if (dataStruct == null) {
            return false;
        }
        final DownloadGiftedMediaZipRunnable downloadGiftedMediaZipRunnable = new DownloadGiftedMediaZipRunnable(imageBucket);
        downloadGiftedMediaZipRunnable.run();
        boolean downloaded = downloadGiftedMediaZipRunnable.isSuccess();
        mLogger.debug("downloadGiftedMediaAsZip() returned: " + downloaded);
        return downloaded;
    }

    /**
     * @return amount of media ID which belong to passed pack struct. Note: pack struct may
     * contain more media IDs than this method retruns, amount of returned media IDs dpends on
     * mediaStructs count
     */
    private int getPurchasedImagesToDownloadInPack(List<MediaStruct> mediaList, PackStruct packStruct) {
        int result = 0;
        for (int packMediaId : packStruct.mediaIDs) {
            if (mediaStructsHasMediaWithId(mediaList, packMediaId)) {
                result++;
            }
        }
        return result;
    }

    /**
     * Linear search by mID; it returns on the first match.
     */
    private boolean mediaStructsHasMediaWithId(List<MediaStruct> mediaList, int mediaId) {
        for (MediaStruct mediaStruct : mediaList) {
            if (mediaStruct.mID == mediaId) {
                return true;
            }
        }
        return false;
    }

    /**
     * Submits one task per media and returns right after submitting, before any download
     * completes; waiting is left to the caller's awaitTermination.
     */
    private void runDownloadMediaTasks(
            ExecutorService executor,
            List<MediaStruct> mediaStructs, String baseDir, int bucket, AtomicInteger imagesDownloadedCounter) {

        if (mediaStructs.isEmpty()) {
            return;
        }

        final long startTime = System.currentTimeMillis();
        // The list size is captured once and used as the denominator for every progress report
        // from the tasks.
        final int imagesToDownload = mediaStructs.size();

        for (final MediaStruct mediaStructToDownload : mediaStructs) {
            executor.execute(new Runnable() {
                @Override
                public void run() {
                    // Lowers the priority of the pool thread itself, so it stays lowered for any
                    // later tasks that run on that thread.
                    Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
                    BitmapUtils.downloadAndSaveMedia(mediaStructToDownload, bucket, baseDir, " startup");
                    // Incremented whether or not the download succeeded, so the count reflects
                    // finished tasks rather than saved images.
                    int finishedTasksCount = imagesDownloadedCounter.incrementAndGet();
                    notifyProgress(finishedTasksCount, imagesToDownload);
                }
            });
        }

        mLogger.debug("runDownloadMediaTasks: starting download requests on external working threads threads took {} ms",
                System.currentTimeMillis() - startTime);
    }

    /**
     * Called from several pool threads at once; the on-page message is posted on every call, while
     * the notification goes through the shouldNotify limit.
     */
    private void notifyProgress(int progress, int max) {
        showProgressOnPage(progress, max);
        if (!shouldNotify()) {
            return;
        }
        mImageDownloadOngoingNotification.notifyProgress(progress, max);
        if (isServiceStopped()) {
            mImageDownloadOngoingNotification.cancelNotification();
        }
        mImageDownloadOngoingNotification.notifyProgress(progress, max);
    }

    private void showProgressOnPage(int progress, int max) {
        // Integer percent plus one, capped at 100. Example: 3 of 10 gives 30 + 1 = 31; 10 of 10
        // gives 101, capped to 100; 0 of 10 gives 1; a max of zero gives 0.
        int progressPercent = (max != 0) ? (progress * 100) / max + 1 : 0;
        progressPercent = progressPercent > 100 ? 100 : progressPercent;
        // The format arguments are passed in the order percent, done count, total.
        String progressMessage = getString(
                R.string.image_download_notification_message_on_page,
                progressPercent,
                progress,
                max);
        EventBus.getDefault().post(new OnProgressChanged(progressMessage));
    }

    /**
     * All async tasks and executor service should check this flag before running heavy jobs like
     * loading images to check if this service still alive (for instance it may be
     * destroyed by system or using swipe from recent apps menu)
     */
    private synchronized void setServiceStopped() {
        // Called from onDestroy; pool threads read the flag through isServiceStopped and
        // shouldNotify.
        mServiceStopped.set(true);
    }

    private synchronized boolean isServiceStopped() {
        return mServiceStopped.get();
    }

    /**
     * Synchronized so that pool threads racing to report progress read and update the timestamp as
     * one step, letting only one of them through per window. Example: with the last update at 1000
     * ms, a call at 1300 gives a gap of 300, which is under 500, so it is dropped; a call at 1600
     * passes and stores 1600.
     */
    private synchronized boolean shouldNotify() {
        // a task may still report progress after the service has been stopped
        if (mServiceStopped.get()) {
            return false;
        }
        final long currentTimeMillis = SystemClock.uptimeMillis();
        final long timeDeltaSinceLastNotification = currentTimeMillis - mLastNotificationTimestamp;
        if (timeDeltaSinceLastNotification < NOTIFICATIONS_DELAY_MILLIS) {
            return false;
        }
        mLastNotificationTimestamp = currentTimeMillis;
        return true;
    }

}
