package com.galrivia.emojidom.activities;

import static com.galrivia.emojidom.activities.ActivityPurchaseTest.registerUser;
import static com.galrivia.emojidom.activities.ActivityPurchaseTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import com.galrivia.emojidom.R;
import com.galrivia.emojidom.preferences.PreferenceEarningCoins;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ActivityEarnCoinsTest {

    @Test
    public void unlockingFreeCoinsAndWatchingAVideoRaiseTheBalanceShown() throws Exception {
        registerUser("coins-earner@example.com");
        ActivityEarnCoins activity = Robolectric.setupActivity(ActivityEarnCoins.class);
        TextView balance = activity.getActionBar().getCustomView().findViewById(R.id.coinsAmount);
        assertEquals("30", balance.getText().toString());

        activity.findViewById(R.id.buttonUnlockCoins).performClick();
        waitFor(() -> "40".equals(balance.getText().toString()));
        assertFalse(activity.findViewById(R.id.buttonUnlockCoins).isEnabled());
        assertTrue(PreferenceEarningCoins.getNextCoinsUnlockDate() > System.currentTimeMillis());

        activity.findViewById(R.id.buttonWatchRewardedAd).performClick();
        waitFor(() -> "50".equals(balance.getText().toString()));
    }
}
