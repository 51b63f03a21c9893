/*
 * Downloads pack media, pack icons and zip archives on two thread pools: one pool for single
 * images and one for zips. Each batch of single-image tasks is remembered in mRunnables, so the
 * next batch, and some zip requests, can pull still-queued tasks out of the pool before adding
 * their own. Lock-guarded id collections record which media, pack icons and zips are in progress,
 * so callers can ask before decoding a stored image or starting a duplicate download; the
 * change*ProgressState methods keep those collections current. The single-image pool size can be
 * retuned from the processor count and the network type, and every pool thread runs at background
 * priority.
 */
package com.galrivia.emojidom.utils;

import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Process;
import android.support.annotation.NonNull;
import android.telephony.TelephonyManager;

import com.galrivia.emojidom.MyApplication;
import com.galrivia.emojidom.R;
import com.galrivia.emojidom.models.structs.PackIconsDataStruct;
import com.galrivia.emojidom.models.structs.PacksDataStruct;
import com.galrivia.emojidom.tasks.DownloadMediaImageRunnable;
import com.galrivia.emojidom.tasks.DownloadPackIconRunnable;
import com.galrivia.emojidom.tasks.DownloadPackIconsZipRunnable;
import com.galrivia.emojidom.tasks.DownloadPackZipRunnable;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;

public class ImageDownloadManager
{
    /**
     * Both pools start with this many core threads, and it is also the fallback thread count when
     * the processor count is zero or negative; THREADS_COUNT_LIMIT caps the computed count, and
     * the slow-connection limit replaces it on slow mobile networks.
     */
    public static final int DEFAULT_THREAD_COUNT = 3;
    public static final int THREADS_COUNT_LIMIT = 8;
    public static final int THREADS_COUNT_LIMIT_FOR_SLOW_CONNECTIONS = 4;
    /**
     * Runs one task per media image or pack icon; its size is what
     * adjustThreadCountBasedOnNetworkConnection changes and getMaxThreadCount reports.
     */
    private final ThreadPoolExecutor mThreadPoolExecutorSingleImagesDownload;
    private ExecutorService mThreadPoolExecutorZippedImagesDownload;
    /**
     * Tasks the latest single-image batch submitted; clearRunnablesQueue uses them to pull
     * still-queued work out of the pool, and it is read and written without a lock.
     */
    private List<Runnable> mRunnables = new ArrayList<>();
    private Logger mLogger = LogUtils.getLogger(ImageDownloadManager.class.getSimpleName());
    /**
     * Media ids whose storing has started and not yet finished, guarded by mMediaIdsLock; ids are
     * added only once, so the list holds no duplicates.
     */
    private volatile List<Integer> mDownloadingImageIds = new ArrayList<>();
    /**
     * Media ids of the current pack batch that have not finished yet, guarded by mMediaIdsLock; an
     * empty set means no media download is pending.
     */
    private volatile HashSet<Integer> mMediaInPacksDownloadState = new HashSet<>();
    private final Object mMediaIdsLock = new Object();
    /**
     * Pack ids whose zip download has been started and not reported finished, guarded by
     * mPackZipsLock.
     */
    private volatile HashSet<Integer> mPackZipsDownloadState = new HashSet<>();
    private final Object mPackZipsLock = new Object();
    /**
     * Set when a pack icons zip download starts and cleared only through
     * changePackIconsZipDownloadProgressState(false), guarded by mPackIconsZipLock.
     */
    private volatile boolean mPackIconsZipDownloadInProgress = false;
    private final Object mPackIconsZipLock = new Object();
    /**
     * Pack ids whose icon is being downloaded, guarded by mPackIdsLock and kept free of
     * duplicates.
     */
    private volatile List<Integer> mDownloadingPackIconIds = new ArrayList<>();
    private final Object mPackIdsLock = new Object();

    public ImageDownloadManager()
    {
        // Core and maximum sizes are equal and the deque is unbounded, so the pool holds exactly
        // the core number of threads and extra tasks wait in the queue; the 500 ms keep-alive only
        // affects threads above the core size.
        mThreadPoolExecutorSingleImagesDownload = new ThreadPoolExecutor(DEFAULT_THREAD_COUNT,
                DEFAULT_THREAD_COUNT, 500,
                TimeUnit.MILLISECONDS,
                new LinkedBlockingDeque<Runnable>(), new ContentDownloadThreadFactory());

        // With an unbounded queue, ThreadPoolExecutor only adds threads above the core size when
        // the queue refuses a task, so at most three zips download at once and the rest wait in
        // line.
        mThreadPoolExecutorZippedImagesDownload = new ThreadPoolExecutor(DEFAULT_THREAD_COUNT, DEFAULT_THREAD_COUNT + 2,
                0, TimeUnit.MILLISECONDS, new LinkedBlockingQueue<Runnable>(),
                new ContentDownloadThreadFactory());
    }

    /**
     * Lets callers supply their own executors; the zip executor is only ever used through
     * execute().
     */
    public ImageDownloadManager(ThreadPoolExecutor oneByOneDownload, ThreadPoolExecutor zippedImagesDownload)
    {
        mThreadPoolExecutorSingleImagesDownload = oneByOneDownload;
        this.mThreadPoolExecutorZippedImagesDownload = zippedImagesDownload;
    }

    /**
     * Downloads content for pack
     *
     * @param packId id of pack
     * @param contentStructList list of content structs for pack
     */
    public void downloadMediaForPack(int packId, int contentDirsBucket, String contentDir,
                                     List<PacksDataStruct.MediaStruct> contentStructList)
    {
        // Returning before clearRunnablesQueue means an empty request leaves the earlier batch's
        // queued tasks in place.
        if(contentStructList == null || contentStructList.isEmpty())
        {
            return;
        }
        mLogger.debug("downloadMediaForPack: packId = {}, {} media structs to download", packId,
                contentStructList.size());
        // Cancels the still-queued tasks of the previous batch, whether it held media or pack
        // icons, so the new pack's media is not stuck behind them.
        clearRunnablesQueue();

        // The pending set is rebuilt before any task is queued, so isAnyMediaDownloadInProgress
        // already reports true when the first task starts; ids left over from an earlier batch are
        // dropped here.
        synchronized (mMediaIdsLock)
        {
            mMediaInPacksDownloadState.clear();

            for (PacksDataStruct.MediaStruct struct : contentStructList)
            {
                mMediaInPacksDownloadState.add(struct.mID);
            }
        }

        for (PacksDataStruct.MediaStruct struct : contentStructList)
        {
            // Each task is recorded so that a later batch can remove it from the queue if it has
            // not started yet.
            Runnable runnable = new DownloadMediaImageRunnable(struct, contentDirsBucket, contentDir, packId);
            mRunnables.add(runnable);
            mThreadPoolExecutorSingleImagesDownload.execute(runnable);
        }
    }

    /**
     * True only between the start and finish reports made through
     * changeMediaDownloadProgressState; a task that is still queued counts as not downloading.
     */
    public boolean isMediaDownloadInProgress(Integer index)
    {
        boolean isDownloading;
        synchronized (mMediaIdsLock)
        {
            isDownloading = mDownloadingImageIds.contains(index);

            if (isDownloading)
            {
                mLogger.warn("Media {} is being downloaded, an attempt to decode stored image", index);
            }
            return isDownloading;
        }
    }

    /**
     * Checks if any media file download in progress
     *
     * @return true if there are any media in pack ids
     */
    public boolean isAnyMediaDownloadInProgress()
    {
        synchronized (mMediaIdsLock)
        {
            boolean anyMediaDownloadInProgress = !mMediaInPacksDownloadState.isEmpty();
            mLogger.debug("isAnyMediaDownloadInProgress() returned: " + anyMediaDownloadInProgress);
            return anyMediaDownloadInProgress;
        }
    }

    /**
     * A start report adds the id once, and a finish report removes it from both the downloading
     * list and the pending batch set. Because the parameter is an Integer, List.remove takes the
     * remove(Object) overload, not remove by index. Example: pending {4, 7}, then finish 7 gives
     * pending {4}, and isAnyMediaDownloadInProgress stays true until 4 finishes too.
     */
    void changeMediaDownloadProgressState(Integer mediaStructID, boolean isDownloading)
    {
        synchronized (mMediaIdsLock)
        {
            if (isDownloading && !mDownloadingImageIds.contains(mediaStructID))
            {
                mDownloadingImageIds.add(mediaStructID);
                LogUtils.logv(mLogger, mediaStructID + " media ID storing started");
            }
            if (!isDownloading)
            {
                mDownloadingImageIds.remove(mediaStructID);
                mMediaInPacksDownloadState.remove(mediaStructID);
                LogUtils.logv(mLogger, mediaStructID + " media ID storing finished");
            }
        }
    }

    /**
     * Same check as for media, but for pack icons, read under mPackIdsLock.
     */
    public boolean isPackIconDownloadInProgress(Integer packId)
    {
        synchronized (mPackIdsLock)
        {
            boolean isDownloading = mDownloadingPackIconIds.contains(packId);

            if (isDownloading)
            {
                mLogger.warn("Pack icon {} is being downloaded, an attempt to decode stored image", packId);
            }
            return isDownloading;
        }
    }

    /**
     * A start report adds the pack id only if it is absent; a finish report removes it through
     * remove(Object), which is safe here because the parameter is an Integer.
     */
    public void changePackIconDownloadProgressState(Integer packIconPackId, boolean isDownloading)
    {
        synchronized (mPackIdsLock)
        {
            if (isDownloading && !mDownloadingPackIconIds.contains(packIconPackId))
            {
                mDownloadingPackIconIds.add(packIconPackId);
                mLogger.debug("{} pack ID icon downloading started", packIconPackId);
            }
            if (!isDownloading)
            {
                mDownloadingPackIconIds.remove(packIconPackId);
                mLogger.debug("{} pack ID icon downloading finished", packIconPackId);
            }
        }
    }

    /**
     * Called from downloadPackZipForPack while mPackZipsLock is already held; Java monitors are
     * reentrant, so the nested synchronized block does not block.
     */
    public boolean isPackZipDownloadInProgress(Integer packId)
    {
        synchronized (mPackZipsLock)
        {
            boolean packZipDownloadInProgress = mPackZipsDownloadState.contains(packId);
            mLogger.debug("isPackZipDownloadInProgress() for pack {} returned: {}", packId,
                    packZipDownloadInProgress);
            return packZipDownloadInProgress;
        }
    }

    /**
     * The id stays in the set until a finish report arrives, and until then downloadPackZipForPack
     * will not queue that pack again.
     */
    public void changePackZipDownloadProgressState(Integer packId, boolean isDownloading)
    {
        synchronized (mPackZipsLock)
        {
            if (isDownloading && !mPackZipsDownloadState.contains(packId))
            {
                mPackZipsDownloadState.add(packId);
                mLogger.debug("{} pack ID zip downloading started", packId);
            }
            if (!isDownloading)
            {
                mPackZipsDownloadState.remove(packId);
                mLogger.debug("{} pack ID zip downloading finished", packId);
            }
        }
    }

    public boolean isPackIconsZipDownloadInProgress()
    {
        synchronized (mPackIconsZipLock)
        {
            mLogger.debug("isPackIconsZipDownloadInProgress() returned: {}", mPackIconsZipDownloadInProgress);
            return mPackIconsZipDownloadInProgress;
        }
    }

    /**
     * Called from downloadPackIconsZip while mPackIconsZipLock is held, which works because Java
     * monitors are reentrant.
     */
    public void changePackIconsZipDownloadProgressState(boolean isDownloading)
    {
        synchronized (mPackIconsZipLock)
        {
            if (isDownloading && !mPackIconsZipDownloadInProgress)
            {
                mPackIconsZipDownloadInProgress = true;
                mLogger.debug("Pack icons zip downloading started");
            }
            if (!isDownloading)
            {
                mPackIconsZipDownloadInProgress = false;
                mLogger.debug("Pack icons zip downloading finished");
            }
        }
    }

    /**
     * ThreadPoolExecutor.remove returns true only for a task still waiting in the queue, so tasks
     * already running or finished are not counted and run to completion. Example: 10 tasks were
     * submitted, 3 finished and 3 are running, so 4 are removed.
     */
    private void clearRunnablesQueue()
    {
        int removedCount = 0;
        for (Runnable runnable : mRunnables)
        {
            if (mThreadPoolExecutorSingleImagesDownload.remove(runnable))
            {
                removedCount++;
            }
        }
        mLogger.debug("Tasks queue was cleared, {} tasks removed", removedCount);
        mRunnables.clear();
        synchronized (mMediaIdsLock)
        {
            // Pending ids of the tasks just removed will never get a finish report, so only ids
            // that are actually storing are kept. Example: pending {1, 2, 3} with downloading [1]
            // leaves {1}.
            mMediaInPacksDownloadState.retainAll(mDownloadingImageIds);
        }
    }

    /**
     * Downloads icons for packs
     *
     * @param packs       packs data struct
     * @param dirLocation folder to store icons to
     */
    public void downloadPackIcons(PacksDataStruct packs, String dirLocation)
    {
        mLogger.debug("downloadPackIcons() called");
        // A struct that fails validation ends the call without touching the queue or the progress
        // state.
        if (!MediaContentHelper.isValid(packs, mLogger))
        {
            mLogger.debug("downloadPackIcons: packs data struct is null");
            return;
        }
        List<Integer> ids = MediaContentHelper.getPackIds(packs, true);
        // The icon struct is built for the size given by the desirablePackIconDimens dimension, in
        // pixels.
        PackIconsDataStruct packIconsDataStruct = MediaContentHelper.getPackIconsDataStruct(packs, MyApplication.getInstance().getRes().getDimensionPixelSize(R.dimen.desirablePackIconDimens));

        if(packIconsDataStruct == null)
        {
            mLogger.debug("Pack icons data struct is null");
            return;
        }

        // Clearing the pending media ids makes isAnyMediaDownloadInProgress report false while the
        // icons download.
        synchronized (mMediaIdsLock)
        {
            mMediaInPacksDownloadState.clear();
        }
        // Only packs whose icon file does not exist yet are downloaded; if none are missing, the
        // overload below returns without clearing the queue.
        downloadPackIcons(getPackIdsWithoutPackIcons(ids, packIconsDataStruct), packIconsDataStruct, dirLocation);
    }

    /**
     * Downloads icons for packs
     *
     * @param ids list of packs ids
     * @param dirLocation folder to store icons to
     */
    public void downloadPackIcons(@NonNull List<Integer> ids, @NonNull PackIconsDataStruct packIconsStruct, String dirLocation)
    {
        // An empty list returns before clearRunnablesQueue, so the queued tasks are kept.
        if(ids.isEmpty())
        {
            return;
        }
        mLogger.debug("downloadPackIcons() called with {} pack icons to download", ids.size());
        clearRunnablesQueue();
        for (Integer id : ids)
        {
            Runnable runnable = new DownloadPackIconRunnable(id, packIconsStruct, dirLocation);
            mRunnables.add(runnable);
            mThreadPoolExecutorSingleImagesDownload.execute(runnable);
        }
    }

    @NonNull
    private List<Integer> getPackIdsWithoutPackIcons(@NonNull List<Integer> ids, @NonNull PackIconsDataStruct packIconsStruct)
    {
        List<Integer> packIdsToBeDownloaded = new ArrayList<>();
        for (int id : ids)
        {
            File packIconFile = FileHelper.getPackIconFile(id, packIconsStruct.prefix,
                    packIconsStruct.extension, packIconsStruct.bucket);

            // A null file from FileHelper means the pack is skipped; only icons missing on disk
            // are queued. Example: ids [1, 2, 3] where only 2 has a stored icon gives [1, 3].
            if(packIconFile != null && !packIconFile.exists())
            {
                packIdsToBeDownloaded.add(id);
            }
        }
        mLogger.debug("IDs of icons to be downloaded :" + StringUtils.join(packIdsToBeDownloaded.iterator(), ","));
        return packIdsToBeDownloaded;
    }

    /*
        Network utils
     */

    public void adjustThreadCountBasedOnNetworkConnection(NetworkInfo activeNetwork, int processorCount)
    {
        long start = System.currentTimeMillis();
        int newCoreSize = getThreadCountBasedOnCoresAmountAndNetworkConnection(activeNetwork, processorCount);
        mLogger.debug("Adjusted thread count is {}", newCoreSize);
        // the core size may not pass the maximum size at any step
        mThreadPoolExecutorSingleImagesDownload.setMaximumPoolSize(Math.max(newCoreSize, mThreadPoolExecutorSingleImagesDownload.getCorePoolSize()));
        mThreadPoolExecutorSingleImagesDownload.setCorePoolSize(newCoreSize);
        mThreadPoolExecutorSingleImagesDownload.setMaximumPoolSize(newCoreSize);
        mLogger.debug("Adjusting thread count took {} ms", System.currentTimeMillis() - start);
    }

    public int getThreadCountBasedOnCoresAmountAndNetworkConnection(NetworkInfo activeNetwork, int processorCount)
    {
        // Example: 2 cores give 4 threads, 6 cores give 12, which is capped to 8, and 0 cores fall
        // back to 3.
        int threadCount = processorCount > 0 ? 2 * processorCount : DEFAULT_THREAD_COUNT;
        if(threadCount > THREADS_COUNT_LIMIT)
        {
            threadCount = THREADS_COUNT_LIMIT;
        }
        boolean isConnected = activeNetwork != null && activeNetwork.isConnected();
        // Only a connected network can lower the count, and only counts above 4 are affected; for
        // example 8 threads on EDGE become 4, while 8 threads on LTE or Wi-Fi stay 8.
        if(threadCount > THREADS_COUNT_LIMIT_FOR_SLOW_CONNECTIONS && isConnected)
        {
            if(isSlowConnection(activeNetwork))
            {
                threadCount = THREADS_COUNT_LIMIT_FOR_SLOW_CONNECTIONS;
            }
        }
        mLogger.debug("getThreadCountBasedOnCoresAmountAndNetworkConnection() returned: {} for {} cores", threadCount,
                processorCount);
        return threadCount;
    }

    private boolean isSlowConnection(@NonNull NetworkInfo info)
    {
        // Any network type other than mobile, such as Wi-Fi, never counts as slow.
        if(info.getType() != ConnectivityManager.TYPE_MOBILE)
        {
            return false;
        }
        // The GPRS, EDGE, UMTS, CDMA and EVDO subtypes count as slow; LTE, eHRPD, HSPA+ and every
        // unlisted subtype do not.
        switch (info.getSubtype())
        {
            case TelephonyManager.NETWORK_TYPE_GPRS:
                return true;
            case TelephonyManager.NETWORK_TYPE_EDGE:
                return true;
            case TelephonyManager.NETWORK_TYPE_UMTS:
                return true;
            case TelephonyManager.NETWORK_TYPE_CDMA:
                return true;
            case TelephonyManager.NETWORK_TYPE_EVDO_0:
                return true;
            case TelephonyManager.NETWORK_TYPE_EVDO_A:
                return true;
            case TelephonyManager.NETWORK_TYPE_EVDO_B:
                return true;

            case TelephonyManager.NETWORK_TYPE_LTE:
                return false;
            case TelephonyManager.NETWORK_TYPE_EHRPD:
                return false;
            case TelephonyManager.NETWORK_TYPE_HSPAP:
                return false;
            default:
                return false;
        }
    }

    /**
     * Reflects the latest adjustThreadCountBasedOnNetworkConnection call, or 3 for a pool made by
     * the default constructor.
     */
    public int getMaxThreadCount()
    {
        return mThreadPoolExecutorSingleImagesDownload.getMaximumPoolSize();
    }

    public void downloadPackZipForPack(int packId, int bucket)
    {
        // Still-queued single-image tasks are cancelled even when this pack's zip is already
        // downloading.
        clearRunnablesQueue();

        // Checking and marking under the same lock keeps two callers from both queuing the same
        // pack's zip.
        synchronized (mPackZipsLock)
        {
            if (isPackZipDownloadInProgress(packId))
            {
                mLogger.debug("downloadPackZipForPack: pack zip for pack {} is being downloaded", packId);
            }
            else
            {
                changePackZipDownloadProgressState(packId, true);
                mThreadPoolExecutorZippedImagesDownload.execute(new DownloadPackZipRunnable(packId, bucket));
            }
        }
    }

    public void downloadPackIconsZip(int packIconsBucket)
    {
        mLogger.debug("downloadPackIconsZip() called with: packIconsBucket = [" + packIconsBucket + "]");

        // The queue is cleared after the lock is released, so mPackIconsZipLock is not held while
        // clearRunnablesQueue takes mMediaIdsLock.
        boolean shouldClearQueue = false;

        synchronized (mPackIconsZipLock)
        {
            if(isPackIconsZipDownloadInProgress())
            {
                mLogger.debug("downloadPackIconsZip: pack icons zip is being downloaded");
            }
            else if(!MediaContentHelper.isPackIconsZipDownloaded())
            {
                // The flag is set before the task is queued, so a second call made in the meantime
                // sees the download as in progress.
                changePackIconsZipDownloadProgressState(true);
                DownloadPackIconsZipRunnable downloadPackIconsZipRunnable = new DownloadPackIconsZipRunnable(packIconsBucket);
                mThreadPoolExecutorZippedImagesDownload.execute(downloadPackIconsZipRunnable);
                shouldClearQueue = true;
            }
            else
            {
                mLogger.debug("downloadPackIconsZip: pack icons zip is already downloaded");
            }
        }

        if(shouldClearQueue)
        {
            clearRunnablesQueue();
        }
    }

    /**
     * Thread factory to create thread of needed priority
     */
    private static final class ContentDownloadThreadFactory implements ThreadFactory
    {
        private final Logger mLogger = LogUtils.getLogger(ContentDownloadThreadFactory.class.getSimpleName());

        /**
         * Every pool thread is a ContentDownloadThread, so the one-argument Thread constructor
         * runs the worker inside the overridden run().
         */
        @Override
        public Thread newThread(@NonNull Runnable runnable)
        {
            mLogger.debug("New thread was created");
            return new ContentDownloadThread(runnable);
        }
    }

    /**
     * Custom thread for the content downloading needs {@link #run()} override in order to set the thread
     * priority
     */
    private static class ContentDownloadThread extends Thread
    {
        /**
         * Background priority, so the download threads don't compete with the UI thread.
         */
        private static final int T_PRIORITY_MIN = Process.THREAD_PRIORITY_BACKGROUND;

        public ContentDownloadThread(Runnable runnable)
        {
            super(runnable);
        }

        @Override
        public void run()
        {
            // Process.setThreadPriority(int) changes the priority of the calling thread, so it has
            // to be called here, on the new thread, and not in the factory.
            Process.setThreadPriority(T_PRIORITY_MIN);
            super.run();
        }
    }

}
