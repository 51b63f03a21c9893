/*
 * Checks that buying pack 200 at its own price with a newly registered user's coins returns
 * RESULT_NOT_ENOUGH_COINS, and that the server's balance stays at the starting 30 coins.
 */
package com.galrivia.emojidom.utils.network;

import static org.junit.Assert.assertEquals;

import com.galrivia.emojidom.TestData;
import com.galrivia.emojidom.database.MediaContent;
import com.galrivia.emojidom.models.PurchaseForCoinsIntent;
import com.galrivia.emojidom.models.structs.PacksDataStruct;
import com.galrivia.emojidom.utils.MediaContentHelper;
import com.galrivia.emojidom.utils.PurchaseHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HttpHelperTest {

    @Test
    public void theServersRefusalForWantOfCoinsIsNotEnoughCoins() throws Exception {
        MediaContent mediaContent = TestData.registerNewUser();
        PacksDataStruct.PackStruct pack = MediaContentHelper.findPackById(mediaContent.getPacksData().packs, 200);

        // The expected refusal relies on pack 200's price being above the 30-coin balance.
        assertEquals(CustomResponse.RESULT_NOT_ENOUGH_COINS, PurchaseHelper.purchase(
                PurchaseForCoinsIntent.getInstanceForPack(pack.packID, pack.packPrice), mediaContent));
        assertEquals(30, HttpHelper.getUserInfo().coinsBalance);
    }
}
