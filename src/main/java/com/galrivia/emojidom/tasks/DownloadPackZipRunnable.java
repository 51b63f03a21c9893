/*
 * Downloads the media zip for one pack into the given emoji bucket, unpacks it, records the pack
 * as downloaded and posts PackZipDownloadFinishedEvent. An offline run skips the download but
 * still posts the event with success false. The zip is deleted in an inner finally, and an outer
 * finally clears this pack's entry in the image download manager's progress state. On an escaping
 * exception both finally blocks run but no event is posted.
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

public class DownloadPackZipRunnable implements Runnable {

    private Logger mLogger = LogUtils.getLogger(DownloadPackZipRunnable.class.getSimpleName());
    private final int mEmojiBucket;
    private final int mPackId;

    public DownloadPackZipRunnable(int packId, int emojiBucket) {
        mPackId = packId;
        mEmojiBucket = emojiBucket;
    }

    @Override
    public void run() {
        mLogger.debug("Work started for pack " + mPackId);
        final long startTime = System.currentTimeMillis();
        // Remains false unless both the download and the extraction succeed.
        boolean success = false;
        try {
            if (NetworkState.isConnected()) {
                File packZipFile = FileHelper.getPackZipFile(mPackId);
                try {
                    // Interrupts are checked only inside downloadPackZip, where they make it
                    // return false.
                    success = downloadPackZip(packZipFile);
                    if (success) {
                        if (FileHelper.unzipPackZip(packZipFile, mEmojiBucket)) {
                            // The downloaded flag is recorded per pack ID and only after a
                            // successful unzip, so a failure leaves the pack eligible for another
                            // attempt.
                            MediaContentHelper.setPackZipDownloadedForPack(mPackId, true);
                        } else {
                            success = false;
                        }
                    }
                } finally {
                    removeZip(packZipFile);
                }

            }
        } finally {
            // Clears the progress state for this pack ID only, so downloads of other packs keep
            // their own state.
            MyApplication.getInstance().getImageDownloadManager()
                    .changePackZipDownloadProgressState(mPackId, false);
        }
        mLogger.debug("Work finished for pack " + mPackId);
        mLogger.debug("Downloading and extracting media for pack {} took {} ms",
                mPackId, System.currentTimeMillis() - startTime);
        mLogger.debug("post PackZipDownloadFinishedEvent({},{})", mPackId, success);
        EventBus.getDefault().post(new PackZipDownloadFinishedEvent(mPackId, success));
    }

    private void removeZip(File file){
        if (file != null && file.exists()) {
            boolean deleted = file.delete();
            mLogger.debug("File {} deleted, {}", deleted? "was" : "was not", file.getAbsolutePath());
        }
    }

    private boolean isInterrupted() {
        final Thread thread = Thread.currentThread();
        return thread.isInterrupted();
    }

    /**
     * Returns false before any network call when the packs data is invalid or the thread is
     * interrupted; otherwise returns the BitmapUtils result.
     */
    private boolean downloadPackZip(final File packZipFile){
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
        String baseURL = packsData.packZipsBaseURL;
        // A null or empty packZipsBaseURL in the packs data falls back to the constant base URL.
        if (StringUtils.isEmpty(baseURL)) {
            mLogger.debug("Packs data does't contain packZipsBaseURL, let's use default one.");
            baseURL = Constants.PACK_ZIPS_BASE_URL;
        }
        // Both the bucket and the pack ID are passed so the download can locate this pack's zip
        // within that bucket.
        boolean zipDownloaded = BitmapUtils.downloadAndSavePacksZip(
                baseURL, mEmojiBucket, mPackId, packZipFile);
        mLogger.debug("downloadPackZip: path to download file is " + packZipFile.getAbsolutePath());
        return zipDownloaded;
    }

    /**
     * Carries the pack ID so subscribers can tell which of several concurrent pack downloads
     * finished.
     */
    public static class PackZipDownloadFinishedEvent{
        public final int packId;
        public final boolean success;

        PackZipDownloadFinishedEvent(int packId, boolean success) {
            this.packId = packId;
            this.success = success;
        }
    }
}
