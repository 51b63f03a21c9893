package com.galrivia.emojidom.utils;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.galrivia.emojidom.MyApplication;
import com.galrivia.emojidom.TestData;
import com.galrivia.emojidom.TestServer;
import com.galrivia.emojidom.models.structs.PacksDataStruct;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ImageDownloadManagerTest {

    @Test
    public void packZipDownloadUnpacksThePacksImagesWhereTheAppLooksForThem() throws Exception {
        TestServer.start();
        PacksDataStruct packsData = TestData.importBundledPacksData().getPacksData();
        PacksDataStruct.PackStruct pack = MediaContentHelper.findPackById(packsData.packs, 200);
        int bucket = MediaContentHelper.getBucket(MediaContentHelper.findEmojiMediaTypeStruct(packsData));
        for (int mediaId : pack.mediaIDs) {
            assertFalse(mediaFile(packsData, mediaId, bucket).exists());
        }

        MyApplication.getInstance().getImageDownloadManager().downloadPackZipForPack(pack.packID, bucket);
        TestData.await(() -> MediaContentHelper.isPackZipDownloadedForPack(pack.packID));

        for (int mediaId : pack.mediaIDs) {
            assertTrue(mediaFile(packsData, mediaId, bucket).exists());
        }
    }

    /** The file that the main screen shows the media from (MediaUserOwnsPreparationHelper). */
    private static File mediaFile(PacksDataStruct packsData, int mediaId, int bucket) {
        return FileHelper.getMediaFile(MediaContentHelper.findMediaById(packsData.allMedia, mediaId), bucket);
    }
}
