package com.galrivia.emojidom;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;

import com.galrivia.emojidom.activities.MainActivityBase;
import com.galrivia.emojidom.activities.MainActivityMainFlow;
import com.galrivia.emojidom.database.MediaContent;
import com.galrivia.emojidom.database.PacksDataStorage;
import com.galrivia.emojidom.database.PacksDataStorageDataConverter;
import com.galrivia.emojidom.fragments.FragmentTabEmojisCommon;
import com.galrivia.emojidom.models.structs.PacksDataStruct;
import com.galrivia.emojidom.models.PacksDataStorageInitialPopulationTask;
import com.galrivia.emojidom.preferences.Preference;
import com.galrivia.emojidom.utils.AssetsHelper;
import com.galrivia.emojidom.utils.CategoriesDataHelper;
import com.galrivia.emojidom.utils.MediaContentHelper;
import com.galrivia.emojidom.utils.PacksJsonConverter;
import com.galrivia.emojidom.utils.Utils;

import java.io.IOException;
import java.util.Arrays;
import java.util.UUID;
import java.util.function.Supplier;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * Shared test setup: the bundled packs data as the first start stores it, the main screen on it, users registered
 * on the server stand-in, and waiting for work on background threads.
 */
public final class TestData {

    /** Stores the bundled packs data and the default categories, as InitAppDataTask does on the first start. */
    public static MediaContent importBundledPacksData() {
        MyApplication app = MyApplication.getInstance();
        MediaContent mediaContent = app.getMediaContent();
        // Imports the bundled data for the "en" language.
        assertTrue(new PacksDataStorageInitialPopulationTask().populatePacksDataStorageWithPacksDataInAssets(
                mediaContent, new AssetsHelper(app), "en"));
        // The categories are built from the packs data just stored, so this must run after the
        // import.
        mediaContent.updateCategoriesDataStruct(
                new CategoriesDataHelper().createCategoriesStructForDefaultContent(mediaContent.getPacksData()));
        return mediaContent;
    }

    /**
     * Stores the account and registers it on the server stand-in (started here) through Utils.registerUser. A new
     * user owns the free pack 157. The stand-in keeps its users for the whole run: registered again, an account gets 200.
     */
    public static boolean registerUser(String account) throws IOException {
        // The server is started before the account is saved and registered, because registerUser
        // talks to it.
        TestServer.start();
        Preference.saveUserAccount(account);
        return Utils.registerUser();
    }

    /** Copies the bundled default images (e1, e2 of pack 157, e5 of pack 100) where the main screen looks for them. */
    private static void copyDefaultMedia(MediaContent mediaContent) {
        PacksDataStruct packsData = mediaContent.getPacksData();
        PacksDataStruct.MediaTypeStruct emoji = MediaContentHelper.findEmojiMediaTypeStruct(packsData);
        assertTrue(new AssetsHelper(MyApplication.getInstance()).copyDefaultMediaToInternalStorageAssets(
                Arrays.asList(packsData.allMedia), emoji, 128, MediaContentHelper.getBucket(emoji)));
    }

    /** Starts the main screen on the bundled data and default images, and waits until the "Free" tab lists them. */
    public static ActivityController<MainActivityMainFlow> startMainScreen() throws InterruptedException {
        copyDefaultMedia(importBundledPacksData());
        ActivityController<MainActivityMainFlow> controller = Robolectric.buildActivity(MainActivityMainFlow.class).setup();
        // The images load in the background; the controller is returned once the list shows rows.
        await(() -> freeTab(controller.get()).emojiGrid.getChildCount() > 0);
        return controller;
    }

    /** The main screen's "Free" tab. */
    public static FragmentTabEmojisCommon freeTab(MainActivityBase main) {
        return (FragmentTabEmojisCommon) main.getSupportFragmentManager()
                .findFragmentByTag(MainActivityBase.TAB_TAG_EMOJIS_COMMON);
    }

    /** Taps the title of the "Free" tab's category at the position to expand it, and returns its first row of emojis. */
    public static View expandCategory(MainActivityBase main, int position) {
        ExpandableListView list = freeTab(main).emojiGrid;
        // getChildAt indexes only the visible rows. Example: the group at flat position 5 with row
        // 2 first in view is child 3.
        int title = list.getFlatListPosition(ExpandableListView.getPackedPositionForGroup(position))
                - list.getFirstVisiblePosition();
        list.getChildAt(title).findViewById(R.id.groupLabel).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Once expanded, the category's first row sits right below its title.
        return list.getChildAt(title + 1);
    }

    /** The packs data, categories, favourites and recents as the storage holds them (read anew each time). */
    public static MediaContent stored() {
        // A new storage and converter each call, so values cached in the app's MediaContent are
        // not used.
        return new MediaContent(new PacksDataStorageDataConverter(
                new PacksDataStorage(MyApplication.getInstance()), new PacksJsonConverter()), null);
    }

    /** Imports the bundled packs data and registers a new account (one of its own: the server outlives each test). */
    public static MediaContent registerNewUser() throws IOException {
        MediaContent mediaContent = importBundledPacksData();
        assertTrue(registerUser("user-" + UUID.randomUUID() + "@example.com"));
        return mediaContent;
    }

    /** Makes the next main-flow start the 4th: no tutorial (launches 1-2) and no interstitial (odd launches from 3). */
    public static void returningUser() {
        // Three increments, so the next launch counts as the 4th.
        for (int launch = 0; launch < 3; launch++) {
            Preference.increaseLaunchCountMainFlow();
        }
    }

    /** Idles the main looper until the value is there (not null, not false), for work on background threads; 10 s at most. */
    public static <T> T await(Supplier<T> value) throws InterruptedException {
        // Polls every 20 ms and runs the main looper each time, giving up after 10 000 ms.
        for (long end = System.currentTimeMillis() + 10_000; System.currentTimeMillis() < end; Thread.sleep(20)) {
            shadowOf(Looper.getMainLooper()).idle();
            T result = value.get();
            // Boolean.FALSE counts as not ready, so a boolean condition can be waited on directly.
            if (result != null && !Boolean.FALSE.equals(result)) {
                return result;
            }
        }
        // fail throws; the return only satisfies the compiler.
        fail("timed out waiting");
        return null;
    }

    /** The last intent that started the service, or null. */
    public static Intent startedService(Class<?> service) {
        Intent found = null;
        for (Intent intent : shadowOf(MyApplication.getInstance()).getAllStartedServices()) {
            // Intents without a component are skipped, and a later match replaces an earlier one,
            // so the last start wins.
            if (intent.getComponent() != null && service.getName().equals(intent.getComponent().getClassName())) {
                found = intent;
            }
        }
        return found;
    }

    /** A touch event of the action at (x, y) dispatched to the view, as a finger gives it. */
    public static void touch(View view, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        // Down time and event time are the same moment, with no meta keys held.
        MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
        view.dispatchTouchEvent(event);
        // The event is returned to the pool after dispatch, so the view must not keep it.
        event.recycle();
    }

    /** Answers the alert dialog that opened last: its item at the position, if any (not below 0), then OK. */
    public static void confirmDialog(int item) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // A negative item skips the list choice and only presses OK.
        if (item >= 0) {
            shadowOf(dialog).clickOnItem(item);
        }
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The page of the pager that is in view. */
    public static View pageInView(ViewGroup pager) {
        shadowOf(Looper.getMainLooper()).idle();
        for (int i = 0; i < pager.getChildCount(); i++) {
            // The page whose left edge is at 0 is the one in view; returns null when no page is
            // there.
            if (pager.getChildAt(i).getLeft() == 0) {
                return pager.getChildAt(i);
            }
        }
        return null;
    }
}
