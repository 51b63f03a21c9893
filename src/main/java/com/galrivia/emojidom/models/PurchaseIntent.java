/*
 * Describes a coin purchase, either of chosen emojis from one group or of a whole group pack. Each
 * of the two factories fixes the type, group and price, and the private setters are used only by
 * them, so after creation only the price can change. Group-derived accessors fall back to null or
 * -1 when no group is set, and toString renders the whole intent as one log line.
 */
package com.galrivia.emojidom.models;

import com.galrivia.emojidom.consts.Constants.PurchaseType;
import com.galrivia.emojidom.consts.Constants.SmileysType;

import java.util.List;

public class PurchaseIntent {
    private PurchaseType mPurchaseType;
    private int mTotalPrice;
    private EmojiGroup mGroup;
    private List<Emoji> mEmojis;

    private PurchaseIntent() {
    }

    /**
     * The list reference is stored as given, so later changes to the caller's list show through
     * getEmojis.
     */
    public static PurchaseIntent getInstanceForEmojis(List<Emoji> emojis, EmojiGroup group, int totalPrice) {
        PurchaseIntent purchaseIntent = new PurchaseIntent();
        purchaseIntent.setPurchaseType(PurchaseType.IMAGE);
        purchaseIntent.setEmojis(emojis);
        purchaseIntent.setGroup(group);
        purchaseIntent.setTotalPrice(totalPrice);
        return purchaseIntent;
    }

    /**
     * The emoji list stays null here, so toString prints no emoji IDs for packs.
     */
    public static PurchaseIntent getInstanceForGroup(EmojiGroup group, int packPrice) {
        PurchaseIntent purchaseIntent = new PurchaseIntent();
        purchaseIntent.setPurchaseType(PurchaseType.PACK);
        purchaseIntent.setGroup(group);
        purchaseIntent.setTotalPrice(packPrice);
        return purchaseIntent;
    }

    public PurchaseType getPurchaseType() {
        return mPurchaseType;
    }

    private void setPurchaseType(PurchaseType purchaseType) {
        mPurchaseType = purchaseType;
    }

    public EmojiGroup getGroup() {
        return mGroup;
    }

    private void setGroup(EmojiGroup group) {
        mGroup = group;
    }

    public List<Emoji> getEmojis() {
        return mEmojis;
    }

    private void setEmojis(List<Emoji> emojis) {
        mEmojis = emojis;
    }

    public SmileysType getSmileyType() {
        return mGroup != null ? mGroup.getType() : null;
    }

    public int getGroupId() {
        // -1 marks a missing group, so callers can check it without a null test.
        return mGroup != null ? mGroup.getId() : -1;
    }

    public int getTotalPrice() {
        return mTotalPrice;
    }

    public void setTotalPrice(int totalPrice) {
        mTotalPrice = totalPrice;
    }

    @Override
    public String toString() {
        // For a pack priced 50 the result begins "purchase type:PACK; price:50 coins; ", followed
        // by the group's server ID.
        StringBuilder sb = new StringBuilder();
        sb.append("purchase type:").append(mPurchaseType).append("; ");
        sb.append("price:").append(mTotalPrice).append(" coins; ");
        if (mGroup != null) {
            sb.append("group server ID:").append(mGroup.getServerId()).append("; ");
        }
        // A null or empty list skips the whole section, including its trailing "; ".
        if (mEmojis != null && !mEmojis.isEmpty()) {
            sb.append("emoji server IDs:");
            for (Emoji emoji : mEmojis) {
                sb.append(" ").append(emoji.getServerID());
            }
            sb.append("; ");
        }
        return sb.toString();
    }
}
