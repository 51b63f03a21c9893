package com.galrivia.emojidom;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.galrivia.emojidom.database.MediaContent;
import com.galrivia.emojidom.models.PacksDataStorageInitialPopulationTask;
import com.galrivia.emojidom.preferences.Preference;
import com.galrivia.emojidom.utils.AssetsHelper;
import com.galrivia.emojidom.utils.CategoriesDataHelper;
import com.galrivia.emojidom.utils.Utils;

import java.io.IOException;
import java.util.UUID;
import java.util.function.Supplier;

/**
 * Shared test setup: the bundled packs data as the first start stores it, users registered on the server stand-in,
 * and waiting for work on background threads.
 */
public final class TestData {

    /** Stores the bundled packs data and the default categories, as InitAppDataTask does on the first start. */
    public static MediaContent importBundledPacksData() {
        MyApplication app = MyApplication.getInstance();
        MediaContent mediaContent = app.getMediaContent();
        assertTrue(new PacksDataStorageInitialPopulationTask().populatePacksDataStorageWithPacksDataInAssets(
                mediaContent, new AssetsHelper(app), "en"));
        mediaContent.updateCategoriesDataStruct(
                new CategoriesDataHelper().createCategoriesStructForDefaultContent(mediaContent.getPacksData()));
        return mediaContent;
    }

    /**
     * Stores the account and registers it on the server stand-in (started here) through Utils.registerUser. A new
     * user owns the free pack 157. The stand-in keeps its users for the whole run: registered again, an account gets 200.
     */
    public static boolean registerUser(String account) throws IOException {
        TestServer.start();
        Preference.saveUserAccount(account);
        return Utils.registerUser();
    }

    /** Imports the bundled packs data and registers a new account (one of its own: the server outlives each test). */
    public static MediaContent registerNewUser() throws IOException {
        MediaContent mediaContent = importBundledPacksData();
        assertTrue(registerUser("user-" + UUID.randomUUID() + "@example.com"));
        return mediaContent;
    }

    /** Makes the next main-flow start the 4th: no tutorial (launches 1-2) and no interstitial (odd launches from 3). */
    public static void returningUser() {
        for (int launch = 0; launch < 3; launch++) {
            Preference.increaseLaunchCountMainFlow();
        }
    }

    /** Idles the main looper until the value is there (not null, not false), for work on background threads; 10 s at most. */
    public static <T> T await(Supplier<T> value) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 10_000; System.currentTimeMillis() < end; Thread.sleep(20)) {
            shadowOf(Looper.getMainLooper()).idle();
            T result = value.get();
            if (result != null && !Boolean.FALSE.equals(result)) {
                return result;
            }
        }
        fail("timed out waiting");
        return null;
    }

    /** The last intent that started the service, or null. */
    public static Intent startedService(Class<?> service) {
        Intent found = null;
        for (Intent intent : shadowOf(MyApplication.getInstance()).getAllStartedServices()) {
            if (intent.getComponent() != null && service.getName().equals(intent.getComponent().getClassName())) {
                found = intent;
            }
        }
        return found;
    }
}
