/*
 * Runs the image download manager against the local test server and collects its results from the
 * default EventBus. Downloads records each success or failure event in concurrent maps, so events
 * posted from any thread can be stored while the test polls them. The first round fetches pack
 * 200's single media plus one media item the server lacks, and checks that each event's outcome
 * matches whether the file exists. The second round fetches pack 100 as a zip.
 */
package com.galrivia.emojidom.tasks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.galrivia.emojidom.TestData;
import com.galrivia.emojidom.MyApplication;
import com.galrivia.emojidom.TestServer;
import com.galrivia.emojidom.models.structs.PacksDataStruct;
import com.galrivia.emojidom.utils.FileHelper;
import com.galrivia.emojidom.utils.ImageDownloadManager;
import com.galrivia.emojidom.utils.MediaContentHelper;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DownloadMediaImageRunnableTest {

    /** What the shop's pages hear of the downloads: media ID (or pack ID for a zip) to success. */
    public static class Downloads {
        /**
         * Maps a media ID to its outcome; a later event for the same ID overwrites the earlier
         * one.
         */
        final Map<Integer, Boolean> mMedia = new ConcurrentHashMap<>();
        final Map<Integer, Boolean> mPackZips = new ConcurrentHashMap<>();

        public void onEvent(DownloadMediaImageRunnable.MediaImageSuccessfulDownloadedEvent event) {
            mMedia.put(event.getMediaId(), true);
        }

        public void onEvent(DownloadMediaImageRunnable.MediaImageFailedDownloadEvent event) {
            mMedia.put(event.getMediaId(), false);
        }

        /**
         * Maps a pack ID to the success flag taken straight from the zip event's fields.
         */
        public void onEvent(DownloadPackZipRunnable.PackZipDownloadFinishedEvent event) {
            mPackZips.put(event.packId, event.success);
        }
    }

    @Test
    public void singleImagesAndPackZipsAreDownloadedAndAnnouncedOnTheEventBus() throws Exception {
        TestServer.start();
        PacksDataStruct packsData = TestData.importBundledPacksData().getPacksData();
        PacksDataStruct.MediaTypeStruct emojis = MediaContentHelper.findEmojiMediaTypeStruct(packsData);
        int bucket = MediaContentHelper.getBucket(emojis);
        PacksDataStruct.PackStruct pack = MediaContentHelper.findPackById(packsData.packs, 200);
        List<PacksDataStruct.MediaStruct> singles = new ArrayList<>(MediaContentHelper.getMediaStructsByPackId(packsData, 200));
        PacksDataStruct.MediaStruct missing = new PacksDataStruct.MediaStruct();
        // Only mID is set on this struct; its download is expected to fail, giving a false event
        // and no file.
        missing.mID = 99;  // not on the server
        singles.add(missing);
        Downloads downloads = new Downloads();
        // Registered before any download starts so no event is missed, and unregistered at the end
        // of the test.
        EventBus.getDefault().register(downloads);
        ImageDownloadManager manager = MyApplication.getInstance().getImageDownloadManager();

        manager.downloadMediaForPack(pack.packID, bucket, emojis.baseDir, singles);
        // Each requested media item yields one event, success or failure, so the map reaching the
        // list's size means every download has ended.
        TestData.await(() -> downloads.mMedia.size() == singles.size());
        for (PacksDataStruct.MediaStruct media : singles) {
            // The expected value is true for every entry except ID 99, and both the recorded
            // outcome and the file's existence must match it.
            assertEquals(media.mID != 99, downloads.mMedia.get(media.mID));
            assertEquals(media.mID != 99, FileHelper.getMediaFile(media, bucket).exists());
        }
        // Once every result has been announced, no media download may still count as in progress.
        assertFalse(manager.isAnyMediaDownloadInProgress());

        manager.downloadPackZipForPack(100, bucket);
        // The wait ends when pack 100's zip event has been recorded as a success.
        TestData.await(() -> downloads.mPackZips.get(100));
        assertFalse(manager.isPackZipDownloadInProgress(100));
        assertTrue(MediaContentHelper.isPackZipDownloadedForPack(100));
        EventBus.getDefault().unregister(downloads);
    }
}
