/*
 * Buys from the shop on a newly registered account: pack 100 bought whole after 100 coins are
 * rewarded, pack 100's emojis bought one by one with the 30 starting coins, and pack 200 bought
 * with too few coins, which only shows the get-coins popup.
 */
package com.galrivia.emojidom.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.GridView;
import android.widget.PopupWindow;

import com.galrivia.emojidom.MyApplication;
import com.galrivia.emojidom.R;
import com.galrivia.emojidom.TestData;
import com.galrivia.emojidom.database.MediaContent;
import com.galrivia.emojidom.models.structs.PacksDataStruct;
import com.galrivia.emojidom.preferences.Preference;
import com.galrivia.emojidom.utils.MediaContentHelper;
import com.galrivia.emojidom.utils.Utils;
import com.galrivia.emojidom.utils.network.HttpHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ActivityPurchaseTest {

    /** The shop opened at the pack's details. */
    private static ActivityPurchase shopAtPack(int packId) {
        // The two extras make the shop open straight at the details of the pack with this server
        // id.
        Intent intent = new Intent(MyApplication.getInstance(), ActivityPurchase.class)
                .putExtra("show_pack_by_server_id", true).putExtra("pack_server_id", packId);
        ActivityPurchase activity = Robolectric.buildActivity(ActivityPurchase.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /** Taps the buy button and confirms the purchase. */
    private static void buyConfirmed(Activity activity, int button) {
        activity.findViewById(button).performClick();
        // Passing -1 clicks no list item, only the dialog's OK button.
        TestData.confirmDialog(-1);
    }

    @Test
    public void buyingAPackWithEnoughCoinsMakesItOwnedAndAnswersPurchaseType() throws Exception {
        TestData.registerNewUser();
        // The reward is made on the server; updateUserData then copies the account there into
        // local storage: 30 + 100 = 130.
        HttpHelper.rewardCoins(100, "video");
        MediaContent mediaContent = MyApplication.getInstance().getMediaContent();
        Utils.updateUserData(HttpHelper.getUserInfo(), mediaContent); // 130 coins
        ActivityPurchase activity = Robolectric.setupActivity(ActivityPurchase.class);
        shadowOf(Looper.getMainLooper()).idle();

        GridView packs = activity.findViewById(R.id.listInAppProducts);
        // Clicks the grid position whose pack id is 100, wherever the shop lists it.
        for (int i = 0; i < packs.getCount(); i++) {
            if (((ActivityPurchase.Pack) packs.getItemAtPosition(i)).getPackID() == 100) {
                packs.performItemClick(null, i, i);
            }
        }
        buyConfirmed(activity, R.id.buttonBuyPack);
        // The activity finishes itself once the purchase is done in the background, so its result
        // is checked only after that.
        TestData.await(activity::isFinishing);

        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        Intent result = shadowOf(activity).getResultIntent();
        assertEquals("PACK", result.getStringExtra("purchase_type"));
        assertEquals(100, result.getIntExtra("group_to_open_id", 0));
        PacksDataStruct.PackStruct pack = MediaContentHelper.findPackById(mediaContent.getPacksData().packs, 100);
        assertFalse(Utils.canPackBePurchased(pack, mediaContent.getCategoriesDataStruct()));
        // 130 before and 30 after: the pack cost 100 coins.
        assertEquals(30, Preference.getCoinsAmount());
    }

    @Test
    public void selectedEmojisBoughtForCoinsAreOwnedAndTheirPriceTaken() throws Exception {
        MediaContent mediaContent = TestData.registerNewUser(); // 30 coins
        ActivityPurchase activity = shopAtPack(100);
        activity.findViewById(R.id.buttonBuySelected).performClick(); // choose emojis
        GridView emojis = activity.findViewById(R.id.packDetailsGrid);
        for (int i = 0; i < emojis.getCount(); i++) {
            // Selects every emoji that the details grid lists, passing the laid-out child view for
            // each position.
            emojis.performItemClick(emojis.getChildAt(i), i, i);
        }
        buyConfirmed(activity, R.id.buttonBuySelected);
        TestData.await(activity::isFinishing);

        assertEquals("IMAGE", shadowOf(activity).getResultIntent().getStringExtra("purchase_type"));
        for (PacksDataStruct.MediaStruct media : MediaContentHelper.getMediaStructsByPackId(mediaContent.getPacksData(), 100)) {
            assertFalse(Utils.canMediaBePurchased(media, mediaContent.getCategoriesDataStruct()));
        }
        assertEquals(30 - 10, Preference.getCoinsAmount()); // e6 at 10 coins: e5 comes with the app
    }

    @Test
    public void tooFewCoinsOpenTheGetCoinsPopupWithTheBalanceUnchanged() throws Exception {
        TestData.registerNewUser();
        // Pack 200 costs more than the 30 coins a new account owns.
        ActivityPurchase activity = shopAtPack(200);

        buyConfirmed(activity, R.id.buttonBuyPack);

        // The get-coins popup is a PopupWindow, found through the application's shadow rather than
        // the activity.
        PopupWindow popup = shadowOf(MyApplication.getInstance()).getLatestPopupWindow();
        assertTrue(popup.isShowing());
        assertEquals(View.VISIBLE, popup.getContentView().findViewById(R.id.popupText).getVisibility());
        assertEquals(30, Preference.getCoinsAmount());
        // The server balance is still 30 as well, so no coins were taken anywhere, and the
        // activity does not answer RESULT_OK.
        assertEquals(30, HttpHelper.getUserInfo().coinsBalance);
        assertNotEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
    }
}
