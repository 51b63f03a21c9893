/*
 * Tests the free tab's expandable emoji list on the main screen and what the app stores for it.
 * One test long-presses emojis and a category label to add a favourite, hide an emoji and hide the
 * category. It also taps the + of a pack the user does not fully own, which must open the shop at
 * that pack. The other test drags a category by its handle to reorder the list. Results are read
 * back from the stored category data, polled with TestData.await before each check.
 */
package com.galrivia.emojidom.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import com.galrivia.emojidom.R;
import com.galrivia.emojidom.TestData;
import com.galrivia.emojidom.activities.ActivityPurchase;
import com.galrivia.emojidom.activities.MainActivityBase;
import com.galrivia.emojidom.activities.MainActivityMainFlow;
import com.galrivia.emojidom.models.PackUserOwns;
import com.galrivia.emojidom.models.structs.CategoriesDataStruct;
import com.galrivia.emojidom.models.structs.FavoriteMediaStruct;
import com.galrivia.emojidom.views.TouchInterceptor;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class FragmentTabEmojisCommonTest {

    /**
     * Linear search of the stored categories by cID; returns null when none matches, and the
     * callers' field reads would then throw.
     */
    private static CategoriesDataStruct.CategoryStruct stored(int categoryId) {
        for (CategoriesDataStruct.CategoryStruct category : TestData.stored().getCategoriesDataStruct().collections) {
            if (category.cID == categoryId) {
                return category;
            }
        }
        return null;
    }

    /** Long-presses the view and answers the dialog that opens: its item at the position, if any, and OK. */
    private static void longPressAndConfirm(View view, int item) {
        view.performLongClick();
        TestData.confirmDialog(item);
    }

    @Test
    public void categoriesExpandLoseAHiddenEmojiOrThemselvesAddFavouritesAndOpenTheShopAtTheirPack() throws Exception {
        MainActivityMainFlow main = TestData.startMainScreen().get();
        View frequentlyUsed = TestData.expandCategory(main, 0);
        // Waits until expanding the first group is recorded as category 157's expanded flag before
        // the long presses.
        TestData.await(() -> stored(157).expanded);

        longPressAndConfirm(frequentlyUsed.findViewById(R.id.smileysLayout1), -1); // add to favourites, the first choice
        // Polls until exactly one favourite is stored and it is media 1, the emoji pressed.
        TestData.await(() -> {
            FavoriteMediaStruct[] favourites = TestData.stored().getFavoriteMediaStructs();
            return favourites != null && favourites.length == 1 && favourites[0].mID == 1;
        });
        longPressAndConfirm(frequentlyUsed.findViewById(R.id.smileysLayout2), 1); // remove from Mine
        TestData.await(() -> stored(157).hiddenMediaIDs.length == 1);
        // Removing the second emoji from Mine must store media 2 as the category's only hidden id,
        // leaving the shown pack one emoji.
        assertEquals(2, stored(157).hiddenMediaIDs[0]);
        assertEquals(1, main.getPackUserOwnsList().get(0).getMediaUserOwns().size());

        // the "+" after the emojis of a pack not all owned
        TestData.expandCategory(main, 1).findViewById(R.id.smileysLayout2).performClick();
        // The shop must be started for a result with request code REQUEST_SHOP and extras asking
        // it to show pack server id 100.
        ShadowActivity.IntentForResult shop = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(ActivityPurchase.class.getName(), shop.intent.getComponent().getClassName());
        assertTrue(shop.intent.getBooleanExtra("show_pack_by_server_id", false));
        assertEquals(100, shop.intent.getIntExtra("pack_server_id", 0));
        assertEquals(MainActivityBase.REQUEST_SHOP, shop.requestCode);

        TouchInterceptor list = TestData.freeTab(main).emojiGrid;
        // Long-pressing the group label of row 0 and confirming hides category 157; pack 100 then
        // moves to the front and stays visible.
        longPressAndConfirm(list.getChildAt(0).findViewById(R.id.groupLabel), -1); // hide the category
        TestData.await(() -> stored(157).hidden);
        assertEquals(100, main.getPackUserOwnsList().get(0).getServerId());
        assertFalse(stored(100).hidden);
    }

    @Test
    public void draggingACategoryByItsHandleReordersTheStoredCategories() throws Exception {
        MainActivityMainFlow main = TestData.startMainScreen().get();
        TouchInterceptor list = TestData.freeTab(main).emojiGrid;
        View first = list.getChildAt(0);
        View handle = first.findViewById(R.id.drag_handler);
        // The finger aims at the handle's horizontal centre; the move and the release go to the
        // vertical centre of the second row.
        float x = handle.getLeft() + handle.getWidth() / 2f;
        float secondRowY = list.getChildAt(1).getTop() + list.getChildAt(1).getHeight() / 2f;

        // the finger holds the first category's handle, then moves it onto the second category and lets go
        TestData.touch(list, MotionEvent.ACTION_DOWN, x, first.getHeight() / 2f);
        // Holding 50 ms longer than the long-press timeout starts the drag before the finger
        // moves.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getLongPressTimeout() + 50));
        TestData.touch(list, MotionEvent.ACTION_MOVE, x, secondRowY);
        TestData.touch(list, MotionEvent.ACTION_UP, x, secondRowY);
        shadowOf(Looper.getMainLooper()).idle();

        // Waits until 100 is first, then checks the whole stored order: 157 and 100 swapped and -5
        // still last, with the shown packs' ids in the same order.
        TestData.await(() -> TestData.stored().getCategoriesDataStruct().collections[0].cID == 100);
        List<Integer> order = new ArrayList<>();
        for (CategoriesDataStruct.CategoryStruct category : TestData.stored().getCategoriesDataStruct().collections) {
            order.add(category.cID);
        }
        assertEquals("[100, 157, -5]", order.toString());
        List<Integer> shown = new ArrayList<>();
        for (PackUserOwns pack : main.getPackUserOwnsList()) {
            shown.add(pack.getId());
        }
        assertEquals("[100, 157, -5]", shown.toString());
    }
}
