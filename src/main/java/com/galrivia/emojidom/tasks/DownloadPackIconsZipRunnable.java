/*
 * Downloads the pack-icons zip for one bucket, unpacks it, records that it is downloaded and posts
 * PackIconsZipDownloadFinishedEvent. It skips the work when offline or when Preference already
 * marks the zip as downloaded. The zip is deleted in an inner finally, and an outer finally clears
 * the image download manager's pack-icons progress state. Both finally blocks also run when an
 * exception escapes, though the event is then not posted.
 */
package com.galrivia.emojidom.tasks;

import com.galrivia.emojidom.MyApplication;
import com.galrivia.emojidom.consts.Constants;
import com.galrivia.emojidom.models.structs.PacksDataStruct;
import com.galrivia.emojidom.preferences.Preference;
import com.galrivia.emojidom.utils.BitmapUtils;
import com.galrivia.emojidom.utils.FileHelper;
import com.galrivia.emojidom.utils.LogUtils;
import com.galrivia.emojidom.utils.MediaContentHelper;
import com.galrivia.emojidom.utils.network.NetworkState;

import de.greenrobot.event.EventBus;

import java.io.File;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;

public class DownloadPackIconsZipRunnable implements Runnable {

    private Logger mLogger = LogUtils.getLogger(DownloadPackIconsZipRunnable.class.getSimpleName());
    private final int mPackIconsBucket;

    public DownloadPackIconsZipRunnable(int packIconsBucket) {
        mPackIconsBucket = packIconsBucket;
    }

    @Override
    public void run() {
        mLogger.debug("Work started for pack icons zip download");
        final long startTime = System.currentTimeMillis();
        boolean success = false;
        try {
            // When the zip is already marked as downloaded, success stays false and the posted
            // event reports false even though the icons exist.
            if (NetworkState.isConnected() && !Preference.isPackIconsZipDownloaded()) {
                File packIconZipFile = FileHelper.getPackIconsZipFile();
                try {
                    success = downloadPackIconsZip(packIconZipFile);
                    if (success) {
                        if (FileHelper.unzipPackIconsZip(packIconZipFile, mPackIconsBucket)) {
                            // The flag is set only after extraction succeeds, so a failed download
                            // or unzip leaves it unset and a later run tries again.
                            MediaContentHelper.setPackIconsZipDownloaded(true);
                        } else {
                            // A successful download with a failed extraction still reports
                            // failure.
                            success = false;
                        }
                    }
                } finally {
                    removeZip(packIconZipFile);
                }
            }

        } finally {
            // Runs even if an exception escapes, so the manager is not left marking the pack-icons
            // zip download as in progress.
            MyApplication.getInstance().getImageDownloadManager()
                    .changePackIconsZipDownloadProgressState(false);
        }
        mLogger.debug("Work finished for pack icons zip download");
        mLogger.debug("Downloading and extracting pack icons took {} ms",
                System.currentTimeMillis() - startTime);
        mLogger.debug("post PackIconsZipDownloadFinishedEvent({})", success);
        EventBus.getDefault().post(new PackIconsZipDownloadFinishedEvent(success));
    }

    private void removeZip(File file){
        if (file != null && file.exists()) {
            boolean deleted = file.delete();
            mLogger.debug("File {} deleted, {}", deleted? "was" : "was not", file.getAbsolutePath());
        }
    }

    /**
     * Unlike the default-media runnable, this check does not log; the caller below logs instead.
     */
    private boolean isInterrupted() {
        final Thread thread = Thread.currentThread();
        return thread.isInterrupted();
    }

    /**
     * Returns false before any network call when the packs data is invalid or the thread is
     * interrupted; an empty packIconsZipsBaseURL falls back to the constant.
     */
    private boolean downloadPackIconsZip(final File zipFile){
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
        String baseURL = packsData.packIconsZipsBaseURL;
        if (StringUtils.isEmpty(baseURL)) {
            mLogger.debug("Packs data does't contain packZipsBaseURL, let's use default one.");
            baseURL = Constants.PACK_ICONS_ZIP_BASE_URL;
        }
        boolean zipDownloaded = BitmapUtils.downloadAndSavePackIconsZip(baseURL, mPackIconsBucket, zipFile);
        mLogger.debug("downloadPackIconsZip: path to download file is " + zipFile.getAbsolutePath());
        mLogger.debug("downloadPackIconsZip() returned: " + zipDownloaded);
        return zipDownloaded;
    }

    /**
     * Carries only the success flag, since there is a single pack-icons zip rather than one per
     * pack.
     */
    public static class PackIconsZipDownloadFinishedEvent{
        public final boolean success;

        PackIconsZipDownloadFinishedEvent(boolean success) {
            this.success = success;
        }
    }
}
