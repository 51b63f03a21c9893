/*
 * Covers user registration against the local test server, with the bundled catalogue imported
 * first. The first test registers a new random account and checks what a new user's registration
 * writes to the preferences and to the category data. It then registers the same account again and
 * checks the welcome flag. The second test runs the check with no account saved and expects the
 * user to stay unregistered with no user info.
 */
package com.galrivia.emojidom.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.galrivia.emojidom.TestData;
import com.galrivia.emojidom.TestServer;
import com.galrivia.emojidom.database.MediaContent;
import com.galrivia.emojidom.models.structs.CategoriesDataStruct;
import com.galrivia.emojidom.preferences.Preference;

import java.util.Arrays;
import java.util.UUID;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UtilsRegistrationTest {

    @Test
    public void newUserGetsTheFreePackExpandedAndTheWelcomeAnExistingOneDoesNot() throws Exception {
        TestServer.start();
        MediaContent mediaContent = TestData.importBundledPacksData();
        // A random UUID makes the account unknown to the server on every run, so it is answered as
        // a new user.
        Preference.saveUserAccount("new-" + UUID.randomUUID() + "@example.com");

        assertTrue(Utils.checkUserRegistration());  // 201
        assertTrue(Preference.isUserRegistered());
        // The test expects a new user to start with 30 coins and to own pack 157 only.
        assertEquals(30, Preference.getCoinsAmount());
        assertArrayEquals(new int[]{157}, mediaContent.getUserInfo().packs);
        assertTrue(Preference.hasUserPurchases());
        assertFalse(Preference.isOwnedImagesLoaded());  // the free pack's images are restored at the next start
        assertFalse(Preference.isDownloadGiftedMediaAsZip());
        assertFalse(Preference.isWelcomeMessageDispayed());
        assertTrue(Preference.isWhatsNewMessageDisplayed());
        CategoriesDataStruct categories = mediaContent.getCategoriesDataStruct();
        // Finds the category whose sourceCollection is 157; get() fails the test if no such
        // category exists.
        CategoriesDataStruct.CategoryStruct freePack = Arrays.stream(categories.collections)
                .filter(category -> category.sourceCollection == 157).findFirst().get();
        assertTrue(freePack.owned && freePack.expanded);
        // Exactly four media items with IDs of 4 or less must be in allMedia.
        assertEquals(4, Arrays.stream(categories.allMedia).filter(media -> media.mID <= 4).count());

        // The welcome flag is set only by this second registration, so the first call must have
        // left it unset.
        assertTrue(Utils.registerUser());  // the same account again: 200, an existing user
        assertTrue(Preference.isWelcomeMessageDispayed());
    }

    @Test
    public void withoutATokenNothingIsSentAndTheUserStaysUnregistered() throws Exception {
        TestServer.start();
        MediaContent mediaContent = TestData.importBundledPacksData();  // no account chosen: no token
        // Without a token, checkUserRegistration returns false and the stored user info stays
        // null.
        assertFalse(Utils.checkUserRegistration());
        assertFalse(Preference.isUserRegistered());
        assertNull(mediaContent.getUserInfo());
    }
}
