package com.galrivia.emojidom.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.PopupWindow;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.galrivia.emojidom.MyApplication;
import com.galrivia.emojidom.R;
import com.galrivia.emojidom.TestData;
import com.galrivia.emojidom.activities.ActivityPurchase;
import com.galrivia.emojidom.activities.MainActivityMainFlow;
import com.galrivia.emojidom.consts.Constants;
import com.galrivia.emojidom.preferences.Preference;
import com.galrivia.emojidom.tasks.InitAppDataTask;
import com.galrivia.emojidom.utils.network.HttpHelper;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class IabPurchasingHelperTest {

    @After
    public void resetStore() {
        // The queued purchase is static, so clear it; otherwise the next test would start with a
        // purchase already set.
        BillingClient.setPurchaseForTests(null);
    }

    @Test
    public void coinPurchaseThatTheStoreDeclinesLeavesTheBalanceUntouched() throws Exception {
        TestData.registerNewUser(); // a paid purchase would be credited by the server
        Preference.saveGooglePlayServiceAvailable(true); // as the startup saves it
        MainActivityMainFlow activity = Robolectric.buildActivity(MainActivityMainFlow.class).setup().get();
        // The balance before the attempt, which a declined purchase must leave unchanged.
        int coins = Preference.getCoinsAmount();

        // the action bar's "+" sets up billing and shows the coin packs; the user picks one (as the popup tells the
        // activity) and the store declines it
        activity.findViewById(R.id.coinsAdd).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        activity.onCoinsIabPurchaseIntent(Constants.CoinsPack._200);
        // The purchase flow answers asynchronously, so wait for its toast.
        TestData.await(() -> ShadowToast.getLatestToast() != null);

        assertEquals(MyApplication.getInstance().getString(R.string.error_purchase_failed),
                ShadowToast.getTextOfLatestToast());
        assertEquals(coins, Preference.getCoinsAmount());
    }

    /** A registered user after a start that cached the store's prices (InitAppDataTask, online, with billing set up). */
    private static BillingClient registeredUserWithStorePrices() throws Exception {
        TestData.registerNewUser();
        Preference.saveGooglePlayServiceAvailable(true);
        // Purchase updates are ignored here; the start task only needs this client to read prices.
        BillingClient store = BillingClient.newBuilder(MyApplication.getInstance()).setListener((result, purchases) -> { })
                .build();
        store.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
            }

            @Override
            public void onBillingServiceDisconnected() {
            }
        });
        // Run the main looper so the connection setup completes before the task uses the client.
        shadowOf(Looper.getMainLooper()).idle();
        InitAppDataTask start = new InitAppDataTask(null, false, store);
        start.execute(false);
        // A finished status alone is not enough: also wait until the no_ads2 price currency is
        // cached.
        TestData.await(() -> start.getStatus() == android.os.AsyncTask.Status.FINISHED
                && !Preference.getIapProductPriceCurrencyCode("no_ads2").isEmpty());
        return store;
    }

    @Test
    public void coinsBoughtFromTheGetCoinsPopupAreCreditedByTheServerAndConsumed() throws Exception {
        BillingClient store = registeredUserWithStorePrices();
        MainActivityMainFlow activity = Robolectric.buildActivity(MainActivityMainFlow.class).setup().get();
        activity.findViewById(R.id.coinsAdd).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        PopupWindow popup = shadowOf(MyApplication.getInstance()).getLatestPopupWindow();
        ListView packs = popup.getContentView().findViewById(R.id.listItems);
        // Row 0 is the 200-coin pack, whose button shows the cached store price.
        View firstPack = packs.getAdapter().getView(0, null, packs);
        Button buy = firstPack.findViewById(R.id.buttonBuy);
        assertEquals("$0.99", buy.getText().toString()); // the store's price of 200 coins

        // The store will report this product as bought on the next purchase flow.
        BillingClient.setPurchaseForTests("200_coins");
        buy.performClick();
        // 30 coins from registration plus the 200 bought gives 230, both locally and on the
        // server.
        TestData.await(() -> Preference.getCoinsAmount() == 230);
        assertEquals(230, HttpHelper.getUserInfo().coinsBalance);
        // the server credits only what the store signed, with a token: a forged, unsigned or tokenless purchase is a
        // failed sync, and no coins
        String forged = "{\"productId\":\"10000_coins\"}";
        assertNull(HttpHelper.syncIabPurchase(new Purchase(forged, "not-a-signature")));
        assertNull(HttpHelper.syncIabPurchase(new Purchase(forged, null)));
        assertNull(HttpHelper.syncIabPurchase(new Purchase(forged, BillingClient.storeSignature(forged))));
        assertEquals(230, HttpHelper.getUserInfo().coinsBalance);
        // Coins are consumable, so once consumed the purchase leaves the store's owned list.
        TestData.await(() -> store.queryPurchases(BillingClient.SkuType.INAPP).getPurchasesList().isEmpty());
        // the price's currency is kept for each product
        assertEquals("USD", Preference.getIapProductPriceCurrencyCode("200_coins"));
    }

    @Test
    public void noAdsBoughtFromTheShopBannerEndTheAdsAsTheServerAnswers() throws Exception {
        BillingClient store = registeredUserWithStorePrices();
        ActivityPurchase shop = Robolectric.setupActivity(ActivityPurchase.class);
        shadowOf(Looper.getMainLooper()).idle();
        Button noAds = shop.findViewById(R.id.buttonNoAds);
        // The shop banner shows the cached store price of no_ads2.
        assertEquals("$1.99", noAds.getText().toString());

        BillingClient.setPurchaseForTests("no_ads2");
        noAds.performClick();
        TestData.await(() -> shadowOf(shop).getResultCode() == Activity.RESULT_OK);
        // The result tells the caller which kind of purchase was made.
        assertEquals("NO_ADS", shadowOf(shop).getResultIntent().getStringExtra("purchase_type"));
        assertTrue(shop.isFinishing()); // the shop closes: no banner left offering what was bought
        assertTrue(Utils.isNoAdsPurchased());
        assertTrue(HttpHelper.getUserInfo().noads);
        // bought for good: acknowledged, not consumed
        Purchase bought = store.queryPurchases(BillingClient.SkuType.INAPP).getPurchasesList().get(0);
        // Still listed as owned, since it was acknowledged and not consumed.
        assertEquals("no_ads2", bought.getSku());
        // its token is credited once, to this user: another account syncing it gets a failed sync and keeps the ads
        TestData.registerNewUser();
        assertNull(HttpHelper.syncIabPurchase(bought));
        assertFalse(HttpHelper.getUserInfo().noads);
    }
}
