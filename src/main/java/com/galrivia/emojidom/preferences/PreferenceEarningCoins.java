/*
 * Static store for the epoch-millisecond time of the next coin unlock, kept in the shared
 * preference file from PreferenceBase.
 */
package com.galrivia.emojidom.preferences;

import android.content.SharedPreferences;

import com.galrivia.emojidom.utils.LogUtils;

import java.util.Date;

import org.slf4j.Logger;

public class PreferenceEarningCoins extends PreferenceBase {

    public final static String PREF_NEXT_UNLOCK_DATE = "pref_next_unlock_date_";
    public final static int DEFAULT_UNLOCK_COINS_INTERVAL_HOURS = 1;

    private static Logger sLogger = LogUtils.getLogger(PreferenceEarningCoins.class.getSimpleName());

    protected PreferenceEarningCoins(){}

    public static void saveNextCoinsUnlockDate(long dateInTime) {

        // The log line renders the value through Date.toString(), in the device's default time
        // zone.
        sLogger.debug("Save to preferences: next coins unlock date = {}", new Date(dateInTime).toString());

        SharedPreferences.Editor editor = getSharedPreferences().edit();
        editor.putLong(PREF_NEXT_UNLOCK_DATE, dateInTime);
        editor.commit();
    }

    public static long getNextCoinsUnlockDate() {

        // Returns 0 when no date has been saved.
        return getSharedPreferences().getLong(PREF_NEXT_UNLOCK_DATE, 0);
    }
}
