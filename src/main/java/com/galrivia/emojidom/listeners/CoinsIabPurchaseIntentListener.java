/*
 * Callbacks for a coin-pack in-app purchase: one when a pack is chosen, one when the purchase is
 * cancelled.
 */
package com.galrivia.emojidom.listeners;

import com.galrivia.emojidom.consts.Constants;

public interface CoinsIabPurchaseIntentListener {

    void onCoinsIabPurchaseIntent(Constants.CoinsPack coinsPack);

    void onCoinsIabPurchaseCancel();

}
