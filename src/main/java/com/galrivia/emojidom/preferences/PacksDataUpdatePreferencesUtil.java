/*
 * Keeps the bookkeeping for pack data updates in a SharedPreferences instance supplied by the
 * caller. It records whether an update is scheduled, when pack info was last synced, when an
 * update was last attempted, and a random time shift chosen once and then kept. Timestamps are
 * epoch milliseconds, with 0 meaning never recorded, and each read and write is logged, in
 * readable form when the value is positive. All writes use commit(), so the value is saved when
 * the setter returns.
 */
package com.galrivia.emojidom.preferences;

import android.content.SharedPreferences;
import android.support.annotation.VisibleForTesting;

import com.galrivia.emojidom.utils.LogUtils;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Random;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;

public class PacksDataUpdatePreferencesUtil {

    public static final String PREFERENCE = "packs_data_pref";
    private final static String PREF_LAST_PACKS_INFO_SYNC_DATE = "pref_last_packs_info_sync_date";
    private final static String PREF_PACKS_UPDATE_ATTEMPT_DATE = "pref_packs_update_attempt_date";
    private final static String PREF_UPDATE_PERIOD_TIME_SHIFT = "pref_update_period_time_shift";
    private final static String PREF_COLLECTIONS_LANG = "pref_collections_lang";
    private final static String PREF_COLLECTIONS_LANG_NOT_IN_LIST = "pref_collections_lang_not_in_list";
    private final static String PREF_FEATURED_COLLECTIONS_COUNTRY = "pref_featured_collections_country";
    private final static String PREF_FEATURED_COLLECTIONS_COUNTRY_NOT_IN_LIST = "pref_featured_collections_country_not_in_list";
    private static final String PREF_UPDATE_SCHEDULED = "pref_update_scheduled";
    /**
     * One hour plus one millisecond, 3,600,001, used as the exclusive bound of Random.nextInt, so
     * shifts run from 0 up to exactly 3,600,000 ms.
     */
    public final static int PERIOD_SHIFT_LIMIT_MILLIS = (int) (TimeUnit.HOURS.toMillis(1) + 1);

    private final Logger mLogger = LogUtils.getLogger(PacksDataUpdatePreferencesUtil.class);
    private final SharedPreferences mSharedPreferences;

    public PacksDataUpdatePreferencesUtil(SharedPreferences sharedPreferences) {
        mSharedPreferences = sharedPreferences;
    }

    public void savePacksUpdateScheduled(boolean isScheduled) {
        mLogger.debug("savePacksUpdateScheduled() called with: " + "value = [" + isScheduled + "]");
        SharedPreferences.Editor editor = mSharedPreferences.edit();
        editor.putBoolean(PREF_UPDATE_SCHEDULED, isScheduled);
        editor.commit();
    }

    public boolean isPacksUpdateScheduled() {
        boolean isScheduled = mSharedPreferences.getBoolean(PREF_UPDATE_SCHEDULED, false);
        mLogger.debug("isPacksUpdateScheduled() returned: " + isScheduled);
        return isScheduled;
    }

    public void setPacksInfoSyncDateToNow() {
        // Stores the current wall-clock time; wasPacksInfoEverSynced then reports true because the
        // value is above 0.
        savePacksInfoSyncDate(System.currentTimeMillis());
    }

    @VisibleForTesting(otherwise = VisibleForTesting.PRIVATE)
    private void savePacksInfoSyncDate(long value) {
        mLogger.debug("savePacksInfoSyncDate() called with: " + "value = [" + value + "]");
        // Only positive values are formatted, so storing 0 skips the readable log line.
        if (value > 0) {
            DateFormat df = new SimpleDateFormat("E MM-dd HH:mm:ss.S Z", Locale.US);
            mLogger.debug(df.format(new Date(value)));
        }
        SharedPreferences.Editor editor = mSharedPreferences.edit();
        editor.putLong(PREF_LAST_PACKS_INFO_SYNC_DATE, value);
        editor.commit();
    }

    public long getPacksInfoSyncDate() {
        // Defaults to 0 when never saved, which wasPacksInfoEverSynced treats as never synced.
        long packsInfoLastSyncDate = mSharedPreferences.getLong(PREF_LAST_PACKS_INFO_SYNC_DATE, 0);
        mLogger.debug("getPacksInfoSyncDate() returned: " + packsInfoLastSyncDate);
        if (packsInfoLastSyncDate > 0) {
            DateFormat df = new SimpleDateFormat("E MM-dd HH:mm:ss.S Z", Locale.US);
            mLogger.debug(df.format(new Date(packsInfoLastSyncDate)));
        }
        return packsInfoLastSyncDate;
    }

    public boolean wasPacksInfoEverSynced() {
        // Goes through the getter, so this call also logs the stored date.
        boolean wasInfoEverSynced = getPacksInfoSyncDate() > 0;
        mLogger.debug("wasPacksInfoEverSynced() returned: " + wasInfoEverSynced);
        return wasInfoEverSynced;
    }

    public void setLastPacksUpdateAttemptDateToNow() { saveLastPacksUpdateAttemptDate(System.currentTimeMillis()); }

    @VisibleForTesting(otherwise = VisibleForTesting.PRIVATE)
    public void saveLastPacksUpdateAttemptDate(long value) {
        mLogger.debug("saveLastPacksUpdateAttemptDate() called with: " + "value = [" + value + "]");
        if (value > 0) {
            DateFormat df = new SimpleDateFormat("E MM-dd HH:mm:ss.S Z", Locale.US);
            mLogger.debug(df.format(new Date(value)));
        }
        SharedPreferences.Editor editor = mSharedPreferences.edit();
        editor.putLong(PREF_PACKS_UPDATE_ATTEMPT_DATE, value);
        editor.commit();
    }

    /**
     * The primitive is autoboxed into a Long, so the result is never null, and it is 0 when no
     * attempt was saved.
     */
    public Long getLastPacksUpdateAttemptDate() {
        long lastUpdateAttemptDate = mSharedPreferences.getLong(PREF_PACKS_UPDATE_ATTEMPT_DATE, 0);
        mLogger.debug("getLastPacksUpdateAttemptDate() returned: " + lastUpdateAttemptDate);
        if (lastUpdateAttemptDate > 0) {
            DateFormat df = new SimpleDateFormat("E MM-dd HH:mm:ss.S Z", Locale.US);
            mLogger.debug(df.format(new Date(lastUpdateAttemptDate)));
        }
        return lastUpdateAttemptDate;
    }

    private void saveUpdatePeriodShift(int value) {
        mLogger.debug("saveUpdatePeriodShift() called with: " + "value = [" + value + "]");
        SharedPreferences.Editor editor = mSharedPreferences.edit();
        editor.putInt(PREF_UPDATE_PERIOD_TIME_SHIFT, value);
        editor.commit();
    }

    public int getUpdatePeriodShift() {
        // -1 marks that no shift is stored yet; nextInt never yields a negative number, so a saved
        // shift cannot be mistaken for it.
        int periodShift = mSharedPreferences.getInt(PREF_UPDATE_PERIOD_TIME_SHIFT, -1);
        if (periodShift == -1) {
            // pick a random shift once and keep it
            Random random = new Random();
            periodShift = random.nextInt(PERIOD_SHIFT_LIMIT_MILLIS);
            // Saved with commit() before returning, so each later call reads the stored value and
            // skips the draw; a drawn 1,234,567 is returned from then on.
            saveUpdatePeriodShift(periodShift);
        }
        mLogger.debug("getUpdatePeriodShift() returned: " + periodShift);
        return periodShift;
    }
}
