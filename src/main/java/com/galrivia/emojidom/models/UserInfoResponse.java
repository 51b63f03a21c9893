/*
 * Maps user-info JSON, through Gson names, to a coin count, a no-ads flag, owned pack and image
 * ids, a referral code and a referred flag. mNewUser is not mapped from JSON and is set locally
 * through setUserNew.
 */
package com.galrivia.emojidom.models;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class UserInfoResponse {

    @Expose
    @SerializedName("coins")
    private int mCoins;

    @Expose
    @SerializedName("noads")
    private boolean mNoads;

    @Expose
    @SerializedName("packs")
    private int[] mPacks;

    @Expose
    @SerializedName("images")
    private int[] mImages;

    @Expose
    @SerializedName("code")
    String mCode;

    @Expose
    @SerializedName("referred")
    boolean referred;

    private boolean mNewUser;

    public UserInfoResponse() {

    }

    public int getCoinsAmount() {
        return mCoins;
    }

    public boolean isNoadsPurchased() {
        return mNoads;
    }

    public int[] getPurchasedImageIds() {
        return mImages;
    }

    public int[] getPurchasedPackIds() {
        return mPacks;
    }

    public boolean isUserNew() {
        return mNewUser;
    }

    public void setUserNew(boolean isNewUser) {
        mNewUser = isNewUser;
    }

    /**
     * Null and empty arrays both count as absent; for example, packs null with images {5} gives
     * true.
     */
    public boolean hasPurchases() {
        boolean packsPresent = mPacks != null && mPacks.length > 0;
        boolean imagesPresent = mImages != null && mImages.length > 0;
        return packsPresent || imagesPresent;
    }

    /**
     * Gives an empty string instead of null when no code was received.
     */
    public String getReferralCode() {
        if (mCode == null) {
            return "";
        }
        return mCode;
    }

    public boolean isReferred() {
        return referred;
    }
}
