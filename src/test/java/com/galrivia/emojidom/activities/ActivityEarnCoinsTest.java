/*
 * A newly registered account shows 30 coins in the action bar; unlocking the free coins raises it
 * to 40, disables that button and sets a next-unlock time in the future, and watching a rewarded
 * video raises it to 50.
 */
package com.galrivia.emojidom.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import com.galrivia.emojidom.R;
import com.galrivia.emojidom.TestData;
import com.galrivia.emojidom.preferences.PreferenceEarningCoins;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ActivityEarnCoinsTest {

    @Test
    public void unlockingFreeCoinsAndWatchingAVideoRaiseTheBalanceShown() throws Exception {
        TestData.registerNewUser();
        ActivityEarnCoins activity = Robolectric.setupActivity(ActivityEarnCoins.class);
        TextView balance = activity.getActionBar().getCustomView().findViewById(R.id.coinsAmount);
        assertEquals("30", balance.getText().toString());

        activity.findViewById(R.id.buttonUnlockCoins).performClick();
        // The balance changes only after background work, so it is polled instead of asserted at
        // once.
        TestData.await(() -> "40".equals(balance.getText().toString()));
        assertFalse(activity.findViewById(R.id.buttonUnlockCoins).isEnabled());
        assertTrue(PreferenceEarningCoins.getNextCoinsUnlockDate() > System.currentTimeMillis());

        activity.findViewById(R.id.buttonWatchRewardedAd).performClick();
        TestData.await(() -> "50".equals(balance.getText().toString()));
    }
}
