/*
 * Downloads the default-media zip for one bucket, unpacks it and announces the outcome on the
 * default EventBus. run checks connectivity, resolves the target file and calls
 * downloadDefaultMediaZip, which validates the packs data and picks a base URL. It unzips only
 * when the download succeeded, and deletes the zip afterwards in every case once the try block is
 * entered. Interrupt checks between steps can end run early; then no event is posted and the
 * stored result is left unchanged.
 */
package com.galrivia.emojidom.tasks;

import com.galrivia.emojidom.MyApplication;
import com.galrivia.emojidom.consts.Constants;
import com.galrivia.emojidom.models.structs.PacksDataStruct;
import com.galrivia.emojidom.utils.BitmapUtils;
import com.galrivia.emojidom.utils.FileHelper;
import com.galrivia.emojidom.utils.LogUtils;
import com.galrivia.emojidom.utils.MediaContentHelper;
import com.galrivia.emojidom.utils.network.NetworkState;

import de.greenrobot.event.EventBus;

import java.io.File;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;

public class DownloadDefaultMediaZipRunnable implements Runnable {

    private Logger mLogger = LogUtils.getLogger(DownloadDefaultMediaZipRunnable.class.getSimpleName());
    private final int mBucket;
    /**
     * Written only as the last step of a run that was not interrupted, so isSuccess reports false
     * until such a run succeeds.
     */
    private boolean mSuccess;

    public DownloadDefaultMediaZipRunnable(int emojiBucket) {
        mBucket = emojiBucket;
    }

    @Override
    public void run() {
        mLogger.debug("Work started for bucket " + mBucket);
        final long startTime = System.currentTimeMillis();
        // Stays false when there is no connection, so an offline run still posts an event with
        // success false.
        boolean success = false;
        if (NetworkState.isConnected()) {
            File defaultMediaFile = FileHelper.getDefaultMediaZipFile(mBucket);
            // Returning here skips both the event and the mSuccess update, so an interrupted run
            // is silent to subscribers.
            if (isInterrupted()) {
                return;
            }
            // The finally below deletes the zip whether the block ends by success, failure, an
            // interrupt return or an exception.
            try {
                success = downloadDefaultMediaZip(defaultMediaFile);
                if (isInterrupted()) {
                    return;
                }
                if (success) {
                    // Replaces the download result, so success ends true only when both the
                    // download and the extraction succeed.
                    success = FileHelper.unzipGiftedImagesZip(defaultMediaFile, mBucket);
                }
            } finally {
                removeZip(defaultMediaFile);
            }
        }
        mLogger.debug("Work finished for bucket " + mBucket);
        mLogger.debug("Downloading and extracting default media for bucket {} took {} ms",
                mBucket, System.currentTimeMillis() - startTime);
        mLogger.debug("post DefaultMediaDownloadFinishedEvent({},{})", mBucket, success);
        EventBus.getDefault().post(new DefaultMediaDownloadFinishedEvent(mBucket, success));
        // Set after posting, so a subscriber reacting to the event on this thread would still read
        // the previous value through isSuccess.
        mSuccess = success;
    }

    public boolean isSuccess() {
        return mSuccess;
    }

    /**
     * A null or missing file is a no-op; a failed delete is only logged, not reported to the
     * caller.
     */
    private void removeZip(File file){
        if (file != null && file.exists()) {
            boolean deleted = file.delete();
            mLogger.debug("File {} deleted, {}", deleted? "was" : "was not", file.getAbsolutePath());
        }
    }

    /**
     * Thread.isInterrupted does not clear the flag, so every later check in the same run still
     * sees the interrupt.
     */
    private boolean isInterrupted() {
        final Thread thread = Thread.currentThread();
        final boolean isInterrupted = thread.isInterrupted();
        if (isInterrupted) {
            mLogger.debug("The thread was interrupted");
        }
        return isInterrupted;
    }

    /**
     * Returns false without touching the network when the packs data is invalid or the thread is
     * interrupted; otherwise returns the BitmapUtils download result.
     */
    private boolean downloadDefaultMediaZip(final File zipFile){
        final PacksDataStruct packsData
                = MyApplication.getInstance().getMediaContent().getPacksData();
        if (!MediaContentHelper.isValid(packsData, mLogger)) {
            mLogger.debug("Packs data struct is not valid, can't download media IDs");
            return false;
        }
        if (isInterrupted()) {
            mLogger.debug("Thread was interrupted, let's finish the work on it");
            return false;
        }
        String baseURL = packsData.defaultMediaZipsBaseURL;
        // StringUtils.isEmpty treats both null and "" as empty, so either case falls back to the
        // constant base URL.
        if (StringUtils.isEmpty(baseURL)) {
            mLogger.debug("Packs data does't contain defaultMediaZipsBaseURL, let's use default one.");
            baseURL = Constants.DEFAULT_MEDIA_ZIP_BASE_URL;
        }
        boolean zipDownloaded = BitmapUtils.downloadAndSaveDefaultImagesZip(baseURL, mBucket, zipFile);
        mLogger.debug("downloadDefaultMediaZip: path to download file is " + zipFile.getAbsolutePath());
        return zipDownloaded;
    }

    /**
     * Carries the bucket so subscribers can match the result to the bucket they requested.
     */
    public static class DefaultMediaDownloadFinishedEvent{
        public final int bucket;
        public final boolean success;

        DefaultMediaDownloadFinishedEvent(int bucket, boolean success) {
            this.bucket = bucket;
            this.success = success;
        }
    }
}
