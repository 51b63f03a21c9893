/*
 * Downloads a single media image into a base directory for a bucket and posts a success or failure
 * event on the default EventBus. The outcome is judged only by whether
 * BitmapUtils.downloadAndSaveMedia returns a non-null value. Each event carries the pack ID and
 * the media ID so that subscribers can update the matching pack entry.
 */
package com.galrivia.emojidom.tasks;

import com.galrivia.emojidom.models.structs.PacksDataStruct;
import com.galrivia.emojidom.utils.BitmapUtils;
import com.galrivia.emojidom.utils.LogUtils;

import de.greenrobot.event.EventBus;

import org.slf4j.Logger;

public final class DownloadMediaImageRunnable implements Runnable {

    private final Logger mLogger = LogUtils.getLogger(DownloadMediaImageRunnable.class.getSimpleName());
    private final PacksDataStruct.MediaStruct mediaStruct;
    private final int bucket;
    private final String baseDir;
    /**
     * Not used by the download itself; it is only copied into the posted events.
     */
    private final int packId;

    public DownloadMediaImageRunnable(final PacksDataStruct.MediaStruct mediaStruct,
                                      final int bucket,
                                      final String baseDir,
                                      final int packId) {
        this.mediaStruct = mediaStruct;
        this.bucket = bucket;
        this.baseDir = baseDir;
        this.packId = packId;
    }

    @Override
    public void run() {
        // Any non-null return counts as success; null means failure, and either way exactly one
        // event is posted per run.
        if (BitmapUtils.downloadAndSaveMedia(this.mediaStruct, this.bucket, this.baseDir) != null){
            mLogger.debug("post(MediaImageSuccessfulDownloadedEvent): pack ID {}, media ID {}, {}",
                    packId, mediaStruct.mID, Thread.currentThread().getName());
            EventBus.getDefault().post(new MediaImageSuccessfulDownloadedEvent(packId, mediaStruct.mID));
        } else {
            mLogger.debug("post(MediaImageFailedDownloadEvent): pack ID {}, media ID {}, {}",
                    packId, mediaStruct.mID, Thread.currentThread().getName());
            EventBus.getDefault().post(new MediaImageFailedDownloadEvent(packId, mediaStruct.mID));
        }
    }

    /**
     * Success and failure are separate event types, so a subscriber chooses which outcome it hears
     * about by the type it subscribes to.
     */
    public static class MediaImageSuccessfulDownloadedEvent{
        private final int packId;
        private final int mediaId;

        MediaImageSuccessfulDownloadedEvent(int packId, int mediaId) {
            this.packId = packId;
            this.mediaId = mediaId;
        }

        public int getPackId() {
            return packId;
        }

        public int getMediaId() {
            return mediaId;
        }
    }

    public static class MediaImageFailedDownloadEvent{
        private final int packId;
        private final int mediaId;

        MediaImageFailedDownloadEvent(int packId, int mediaId) {
            this.packId = packId;
            this.mediaId = mediaId;
        }

        public int getPackId() {
            return packId;
        }

        public int getMediaId() {
            return mediaId;
        }
    }
}
