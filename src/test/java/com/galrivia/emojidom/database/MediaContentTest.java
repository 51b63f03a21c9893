package com.galrivia.emojidom.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.galrivia.emojidom.MyApplication;
import com.galrivia.emojidom.models.PacksDataStorageInitialPopulationTask;
import com.galrivia.emojidom.models.structs.PacksDataStruct;
import com.galrivia.emojidom.utils.AssetsHelper;
import com.galrivia.emojidom.utils.PacksJsonConverter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MediaContentTest {

    @Test
    public void bundledPacksDataIsStoredAndReadBack() {
        MyApplication app = MyApplication.getInstance();
        assertTrue(new PacksDataStorageInitialPopulationTask().populatePacksDataStorageWithPacksDataInAssets(
                app.getMediaContent(), new AssetsHelper(app), "en"));

        MediaContent reopened = new MediaContent(
                new PacksDataStorageDataConverter(new PacksDataStorage(app), new PacksJsonConverter()), new MediaContentCache());
        PacksDataStruct packsData = reopened.getPacksData();
        assertEquals(157, packsData.packs[0].packID);
        assertEquals(packsData.version, app.getMediaContent().getLatestPacksDataVersion());
    }
}
