/*
 * Carries a pack id with its new pack price and single-emoji price.
 */
package com.galrivia.emojidom.models;

/**
 * <p>Model with the data to update the prices of a pack</p>
 */

public class PriceUpdate {

    /**
     * Both prices stay -1 until a setter runs, while mPackId starts at 0.
     */
    private int mPackPrice = -1;
    private int mEmojiPrice = -1;
    private int mPackId;

    public int getPackPrice() {
        return mPackPrice;
    }

    public void setPackPrice(int packPrice) {
        mPackPrice = packPrice;
    }

    public int getEmojiPrice() {
        return mEmojiPrice;
    }

    public void setEmojiPrice(int emojiPrice) {
        mEmojiPrice = emojiPrice;
    }

    public int getPackId() {
        return mPackId;
    }

    public void setPackId(int packId) {
        mPackId = packId;
    }
}
