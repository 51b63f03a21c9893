package com.galrivia.emojidom.utils.network;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.galrivia.emojidom.TestData;
import com.galrivia.emojidom.TestServer;
import com.galrivia.emojidom.database.MediaContent;
import com.galrivia.emojidom.models.PurchaseForCoinsIntent;
import com.galrivia.emojidom.models.UnlockCoinsResponse;
import com.galrivia.emojidom.models.structs.PacksDataStruct;
import com.galrivia.emojidom.models.structs.UserInfoStruct;
import com.galrivia.emojidom.preferences.Preference;
import com.galrivia.emojidom.utils.MediaContentHelper;
import com.galrivia.emojidom.utils.PurchaseHelper;
import com.galrivia.emojidom.utils.Utils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HttpHelperTest {

    @Test
    public void newUserRegistersAndGetsTheUserInfo() throws Exception {
        TestServer.start();
        assertNull("no account stored, no token: no call", HttpHelper.getUserInfo());
        assertFalse(Preference.isUserRegistered());

        TestData.registerNewUser();
        assertTrue(Preference.isUserRegistered());
        UserInfoStruct userInfo = HttpHelper.getUserInfo();
        assertEquals(30, userInfo.coinsBalance);
        assertArrayEquals(new int[]{157}, userInfo.packs);
    }

    @Test
    public void unlockedCoinsRaiseTheBalanceAndAPackIsBoughtOnlyWithEnoughCoins() throws Exception {
        MediaContent mediaContent = TestData.registerNewUser();
        UnlockCoinsResponse unlocked = HttpHelper.unlockCoins().getUnlockCoinsResponse();
        assertEquals(10, unlocked.coinsUnlocked);
        assertEquals(40, unlocked.balance);

        PacksDataStruct.PackStruct pack = MediaContentHelper.findPackById(mediaContent.getPacksData().packs, 200);
        PurchaseForCoinsIntent buyPack = PurchaseForCoinsIntent.getInstanceForPack(pack.packID, pack.packPrice);
        assertEquals(CustomResponse.RESULT_NOT_ENOUGH_COINS, PurchaseHelper.purchase(buyPack, mediaContent));
        assertEquals(40, HttpHelper.getUserInfo().coinsBalance);
        assertTrue(Utils.canPackBePurchased(pack, mediaContent.getCategoriesDataStruct()));

        assertEquals(240, HttpHelper.rewardCoins(200, "video").getUnlockCoinsResponse().balance);
        assertEquals(CustomResponse.RESULT_OK, PurchaseHelper.purchase(buyPack, mediaContent));
        assertEquals(240 - pack.packPrice, Preference.getCoinsAmount());
        assertFalse(Utils.canPackBePurchased(pack, mediaContent.getCategoriesDataStruct()));
    }
}
