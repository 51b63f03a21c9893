/*
 * Holds server settings for an old no-ads price, referral coin amounts and coin unlocking. All
 * values are set once in the constructor and read through getters.
 */
package com.galrivia.emojidom.models;

import java.util.Locale;

public class SettingsResponse {

    /**
     * The -1 initialiser is always overwritten by the constructor; this value has no getter and is
     * only shown by toString.
     */
    private int mNoadsPrice = -1;

    private int mReferredCoins;
    private int mReferringCoins;

    private int mUnlockCoins;
    /**
     * toString labels this value as an amount of seconds.
     */
    private int mUnlockRate;

    public SettingsResponse(final int oldNoadsPrice,
                            final int referredCoins,
                            final int referringCoins,
                            final int unlockCoins,
                            final int unlockRate) {
        mNoadsPrice = oldNoadsPrice;
        mReferredCoins = referredCoins;
        mReferringCoins = referringCoins;
        mUnlockCoins = unlockCoins;
        mUnlockRate = unlockRate;
    }

    public int getReferredCoins() {
        return mReferredCoins;
    }

    public int getReferringCoins() {
        return mReferringCoins;
    }

    public int getUnlockCoins() {
        return mUnlockCoins;
    }

    public int getUnlockRate() {
        return mUnlockRate;
    }

    @Override
    public String toString() {
        // Locale.US keeps the digits in plain ASCII on any device locale. The arguments list the
        // unlock values before the referral ones, matching the format labels rather than the field
        // order.
        return String.format(Locale.US,
                "old noads price: %d, " +
                     "unlock coins amount: %d, " +
                     "unlock seconds amount %d, " +
                     "referred coins amount: %d, " +
                     "referring coins amount: %d",
                mNoadsPrice,
                mUnlockCoins,
                mUnlockRate,
                mReferredCoins,
                mReferringCoins);
    }

}
