package com.galrivia.emojidom.utils;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.galrivia.emojidom.MyApplication;
import com.galrivia.emojidom.R;
import com.galrivia.emojidom.TestData;
import com.galrivia.emojidom.activities.MainActivityMainFlow;
import com.galrivia.emojidom.consts.Constants;
import com.galrivia.emojidom.preferences.Preference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class IabPurchasingHelperTest {

    @Test
    public void coinPurchaseThatTheStoreDeclinesLeavesTheBalanceUntouched() throws Exception {
        TestData.registerNewUser(); // a paid purchase would be credited by the server
        Preference.saveGooglePlayServiceAvailable(true); // as the startup saves it
        MainActivityMainFlow activity = Robolectric.buildActivity(MainActivityMainFlow.class).setup().get();
        int coins = Preference.getCoinsAmount();

        // the action bar's "+" sets up billing and shows the coin packs; the user picks one (as the popup tells the
        // activity) and the store declines it
        activity.findViewById(R.id.coinsAdd).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        activity.onCoinsIabPurchaseIntent(Constants.CoinsPack._200);
        TestData.await(() -> ShadowToast.getLatestToast() != null);

        assertEquals(MyApplication.getInstance().getString(R.string.error_purchase_failed),
                ShadowToast.getTextOfLatestToast());
        assertEquals(coins, Preference.getCoinsAmount());
    }
}
