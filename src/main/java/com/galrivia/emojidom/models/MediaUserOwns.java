/*
 * One media item as seen by the user. Id, new-flag and category are fixed at construction, while
 * file path and the favorite, purchased and default flags can change. An id equal to
 * PLUS_ICON_EMOJI_ID marks a placeholder "plus" entry rather than real media.
 */
package com.galrivia.emojidom.models;

import com.galrivia.emojidom.consts.Constants;

public class MediaUserOwns {

    /**
     * Compared against mId by isPlusIcon(); PackUserOwns builds its placeholder with this id.
     */
    public static final int PLUS_ICON_EMOJI_ID = -5;
    private final Constants.SmileysCategory mCategory;
    private final int mId;
    private final boolean mIsNew;
    private String mFilePath;
    private boolean mFavorite;
    private boolean mPurchased;
    private boolean mDefault;

    public MediaUserOwns(int id, boolean isNew, Constants.SmileysCategory category) {
        mId = id;
        mIsNew = isNew;
        mCategory = category;
    }
    public int getId() {
        return mId;
    }

    /**
     * <p>Same as {@link #getId()}</p>
     * @return the media id
     */
    public int getServerID() {
        return mId;
    }

    public boolean isFavorite() {
        return mFavorite;
    }

    public boolean isNew() {
        return mIsNew;
    }

    public void setFilePath(String filePath) {
        mFilePath = filePath;
    }

    public String getFilePath() {
        return mFilePath;
    }

    public void setFavorite(boolean favorite) {
        this.mFavorite = favorite;
    }

    public void setPurchased(boolean purchased) {
        mPurchased = purchased;
    }

    public boolean isPurchased() {
        return mPurchased;
    }

    public void setDefault(boolean isDefault) {
        mDefault = isDefault;
    }

    public boolean isDefault() {
        return mDefault;
    }

    public Constants.SmileysCategory getCategory() {
        return mCategory;
    }

    @Override
    public String toString() {
        // Prints only category and file path, not the id or flags.
        return MediaUserOwns.class.getSimpleName() + "[" + "mCategory=" + mCategory + ", " + "mFilePath="
                + mFilePath + "]";
    }

    public boolean isPlusIcon() {
        return mId == PLUS_ICON_EMOJI_ID;
    }
}
