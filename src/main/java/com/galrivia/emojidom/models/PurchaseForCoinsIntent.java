/*
 * Describes a coin purchase of either individual media or a whole pack. Outside code can only get
 * one through the two static factories, because the constructor is private. Each factory fixes the
 * purchase type, which has no public setter, and fills in the ids and the price. Pack id, emoji
 * ids and price can still be changed later through public setters. toString builds a one-line
 * summary and leaves out whichever parts are unset.
 */
package com.galrivia.emojidom.models;

import android.support.annotation.NonNull;

import com.galrivia.emojidom.consts.Constants;

import org.apache.commons.lang3.StringUtils;

public class PurchaseForCoinsIntent {

    private Constants.PurchaseType mPurchaseType;

    /**
     * Starts at -1, which toString treats as "no pack"; both factories overwrite it with the
     * caller's pack id.
     */
    private int mPackId = -1;
    private int[] mEmojiIds;
    private int mTotalPrice;

    private PurchaseForCoinsIntent() {}

    /**
     * Marks the purchase as IMAGE and stores the caller's array reference as given, so later
     * writes to that array show through getEmojiIds.
     */
    @NonNull
    public static PurchaseForCoinsIntent getInstanceForMedia(int[] emojiIds,
                                                             int packId,
                                                             int totalPrice) {
        PurchaseForCoinsIntent inst = new PurchaseForCoinsIntent();
        inst.setPurchaseType(Constants.PurchaseType.IMAGE);
        inst.setEmojiIds(emojiIds);
        inst.setPackId(packId);
        inst.setTotalPrice(totalPrice);
        return inst;
    }

    /**
     * Leaves mEmojiIds null, so toString prints no emoji ids for a pack purchase.
     */
    @NonNull
    public static PurchaseForCoinsIntent getInstanceForPack(int packId,
                                                            int totalPrice) {
        PurchaseForCoinsIntent inst = new PurchaseForCoinsIntent();
        inst.setPurchaseType(Constants.PurchaseType.PACK);
        inst.setPackId(packId);
        inst.setTotalPrice(totalPrice);
        return inst;
    }

    public Constants.PurchaseType getPurchaseType() {
        return mPurchaseType;
    }

    /**
     * Private, so the type set by a factory cannot be changed afterwards.
     */
    private void setPurchaseType(final Constants.PurchaseType purchaseType) {
        mPurchaseType = purchaseType;
    }

    public int getPackId() {
        return mPackId;
    }

    public void setPackId(final int packId) {
        mPackId = packId;
    }

    public int[] getEmojiIds() {
        return mEmojiIds;
    }

    public void setEmojiIds(final int[] emojiIds) {
        mEmojiIds = emojiIds;
    }

    public int getTotalPrice() {
        return mTotalPrice;
    }

    public void setTotalPrice(final int totalPrice) {
        mTotalPrice = totalPrice;
    }

    @Override
    public String toString() {
        StringBuilder outputBuilder = new StringBuilder();
        outputBuilder.append("purchase type:")
                .append(mPurchaseType)
                .append("; ")
                .append("price:")
                .append(mTotalPrice)
                .append(" coins; ");
        if (mPackId != -1) {
            outputBuilder.append("pack ID:")
                    .append(mPackId)
                    .append("; ");
        }
        // Null and empty arrays are both skipped; for example, ids {3,7} append "emoji IDs:3,7; ".
        if (mEmojiIds != null && mEmojiIds.length > 0) {
            outputBuilder.append("emoji IDs:")
                    .append(StringUtils.join(mEmojiIds, ','))
                    .append("; ");
        }
        return outputBuilder.toString();
    }

}
