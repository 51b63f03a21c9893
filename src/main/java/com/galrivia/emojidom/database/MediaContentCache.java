/*
 * Holds the most recently saved packs, user info, categories, favorites and recently used media in
 * memory so callers can read them without reloading. Each value has its own volatile field, so a
 * save on one thread is visible to later reads on any thread. Getters return null until the
 * matching save runs, and again after clearAllMediaCollections.
 */
package com.galrivia.emojidom.database;

import android.support.annotation.Nullable;

import com.galrivia.emojidom.models.structs.CategoriesDataStruct;
import com.galrivia.emojidom.models.structs.FavoriteMediaStruct;
import com.galrivia.emojidom.models.structs.PacksDataStruct;
import com.galrivia.emojidom.models.structs.RecentlyUsedMediaStruct;
import com.galrivia.emojidom.models.structs.UserInfoStruct;
import com.galrivia.emojidom.utils.LogUtils;

import org.slf4j.Logger;

public class MediaContentCache {

    private final Logger mLogger = LogUtils.getLogger(MediaContentCache.class.getSimpleName());
    /**
     * Volatile makes each field visible across threads on its own; no lock ties the five fields
     * together.
     */
    private volatile PacksDataStruct mPacksDataStruct;
    private volatile UserInfoStruct mUserInfoStructStruct;
    private volatile CategoriesDataStruct mCategoriesDataStruct;
    private volatile FavoriteMediaStruct[] mFavoriteMediaStructs;
    private volatile RecentlyUsedMediaStruct[] mRecentlyUsedMediaStructs;

    @Nullable
    PacksDataStruct getPacksDataStruct() {
        mLogger.debug("getPacksDataStruct() called");
        return mPacksDataStruct;
    }

    void savePacksDataStruct(PacksDataStruct packsDataStruct) {
        mLogger.debug("savePacksDataStruct() called");
        mPacksDataStruct = packsDataStruct;
    }

    /**
     * Fields are nulled one at a time, so a concurrent reader may see some values cleared while
     * others remain.
     */
    void clearAllMediaCollections() {
        mLogger.debug("clearAllMediaCollections() called");
        mPacksDataStruct = null;
        mUserInfoStructStruct = null;
        mCategoriesDataStruct = null;
        mFavoriteMediaStructs = null;
        mRecentlyUsedMediaStructs = null;
    }

    @Nullable
    UserInfoStruct getUserInfoStruct() {
        mLogger.debug("getUserInfoStruct() called");
        return mUserInfoStructStruct;
    }

    void saveUserInfoStruct(UserInfoStruct userInfoStruct) {
        mLogger.debug("saveUserInfoStruct() called");
        mUserInfoStructStruct = userInfoStruct;
    }

    /**
     * Returns null before any save or after a clear, the same as the annotated getters.
     */
    CategoriesDataStruct getCategoriesDataStruct() {
        mLogger.debug("getCategoriesDataStruct() called");
        return mCategoriesDataStruct;
    }

    void saveCategoriesDataStruct(CategoriesDataStruct categoriesDataStruct) {
        mLogger.debug("saveCategoriesDataStruct() called");
        mCategoriesDataStruct = categoriesDataStruct;
    }

    @Nullable
    FavoriteMediaStruct[] getFavoriteMediaStructs() {
        return mFavoriteMediaStructs;
    }

    /**
     * Stores the caller's array reference as given, so later edits to that array show up in what
     * the getter returns.
     */
    void saveFavoriteMediaStructs(FavoriteMediaStruct[] favoriteMediaStructs) {
        mFavoriteMediaStructs = favoriteMediaStructs;
    }

    @Nullable
    public RecentlyUsedMediaStruct[] getRecentlyUsedMediaStructs() {
        return mRecentlyUsedMediaStructs;
    }

    /**
     * This pair is public, unlike the other accessors, so it can be called from outside the
     * database package.
     */
    public void saveRecentlyUsedMediaStructs(
        RecentlyUsedMediaStruct[] recentlyUsedMediaStructs) {
        mRecentlyUsedMediaStructs = recentlyUsedMediaStructs;
    }
}
