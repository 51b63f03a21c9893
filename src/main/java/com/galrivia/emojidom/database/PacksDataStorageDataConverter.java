package com.galrivia.emojidom.database;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.galrivia.emojidom.consts.Constants;
import com.galrivia.emojidom.models.structs.CategoriesDataStruct;
import com.galrivia.emojidom.models.structs.FavoriteMediaStruct;
import com.galrivia.emojidom.models.structs.PacksDataStruct;
import com.galrivia.emojidom.models.structs.RecentlyUsedMediaStruct;
import com.galrivia.emojidom.models.structs.UserInfoStruct;
import com.galrivia.emojidom.utils.LogUtils;
import com.galrivia.emojidom.utils.MediaContentHelper;
import com.galrivia.emojidom.utils.PacksDataStructPostModifier;
import com.galrivia.emojidom.utils.PacksJsonConverter;

import org.apache.commons.lang3.ArrayUtils;
import org.slf4j.Logger;

/**
 * The class to convert POJO data structures into JSON and vice verse. Also null-checks the received data structures, but not nested data structures!
 */

public class PacksDataStorageDataConverter {

    private final Logger mLogger = LogUtils.getLogger("PacksDataStorageDataConverter");

    private final PacksDataStorage mDatabase;
    private final PacksJsonConverter mJsonConverter;
    /**
     * When no modifier is set, packs data is stored and loaded without changes.
     */
    @Nullable
    private PacksDataStructPostModifier packsDataStructPostModifier;

    /**
     * Both collaborators are required, and no modifier is set until setPacksDataPostModifier is
     * called.
     */
    public PacksDataStorageDataConverter(@NonNull PacksDataStorage packsDataStorage, @NonNull PacksJsonConverter packsJsonConverter) {
        mDatabase = packsDataStorage;
        mJsonConverter = packsJsonConverter;
    }

    /**
     * Gets saved data, applies the post modifier if one is set and returns it
     *
     * @return PacksDataStruct, or {@code null}
     */

    @Nullable
    PacksDataStruct getPacksDataStruct() {
        mLogger.debug("getPacksDataStruct() called");
        long startTime = System.currentTimeMillis();
        // The stored string goes to the JSON converter as it is, and any null result from parsing
        // is passed on unchanged unless the modifier replaces it.
        String packsData = mDatabase.getPacksData();
        PacksDataStruct packsDataStruct = mJsonConverter.jsonToPacksDataStruct(packsData);
        if (packsDataStructPostModifier != null) {
            // The modifier is applied on every read as well as on every write, so stored data
            // passes through it again each time it is loaded. Whatever it returns goes straight to
            // the caller.
            packsDataStruct = packsDataStructPostModifier.modify(packsDataStruct);
        }
        mLogger.debug("getPacksDataStruct() took {} ms", System.currentTimeMillis() - startTime);
        return packsDataStruct;
    }

    /**
     * Applies the post modifier if one is set, validates and updates the packs data in the DB
     *
     * @return {@code true} if data updated successfully, {@code false} if not
     */
    boolean updatePacks(PacksDataStruct packsDataStruct) {
        mLogger.debug("updatePacks() called");
        if (packsDataStructPostModifier != null) {
            // The modifier runs before validation, so the validator checks the modified struct,
            // and the modified struct is what gets serialized and stored. Reassigning the
            // parameter is local, so the caller's variable still refers to the struct it passed
            // in.
            packsDataStruct = packsDataStructPostModifier.modify(packsDataStruct);
        }
        // This is the only update path that checks content. The other update methods only reject a
        // null top-level struct and store nested data unchecked.
        if (!MediaContentHelper.isValid(packsDataStruct, mLogger)) {
            mLogger.warn("Packs data struct is not valid");
            return false;
        }
        long startTime = System.currentTimeMillis();
        String jsonData = mJsonConverter.structToJson(packsDataStruct);
        mLogger.debug("Converting PacksDataStruct into JSON took {} ms", System.currentTimeMillis() - startTime);

        // A separate timer keeps the serialization cost and the storage write cost apart in the
        // logs.
        long startTime2 = System.currentTimeMillis();
        boolean updateIsSuccessful = mDatabase.updatePacksData(jsonData);
        mLogger.debug("Updating packs data storage with packs data JSON took {} ms", System.currentTimeMillis() - startTime2);

        return updateIsSuccessful;
    }

    /**
     * Gets saved data and returns it
     *
     * @return UserInfoStruct, or {@code null}
     */

    @Nullable
    UserInfoStruct getUserInfoStruct() {
        mLogger.debug("getUserInfoStruct() called");
        long startTime = System.currentTimeMillis();
        String userInfo = mDatabase.getUserInfoData();
        UserInfoStruct userInfoStruct = mJsonConverter.jsonToUserInfoStruct(userInfo);
        mLogger.debug("getUserInfoStruct() took {} ms", System.currentTimeMillis() - startTime);
        return userInfoStruct;
    }


    /**
     * Updates the user's info data in the DB
     *
     * @return {@code true} if data updated successfully, {@code false} if not
     */

    boolean updateUserInfo(UserInfoStruct userInfoStruct) {
        mLogger.debug("updateUserInfo() called");
        // A null struct is rejected with false before serialization, so this method never hands
        // JSON for a null value to storage.
        if (userInfoStruct == null) {
            mLogger.warn("User info struct is null");
            return false;
        }
        long startTime = System.currentTimeMillis();
        String userInfoJson = mJsonConverter.structToJson(userInfoStruct);
        mLogger.debug("Converting UserInfoStruct into JSON took {} ms", System.currentTimeMillis() - startTime);

        long startTime2 = System.currentTimeMillis();
        boolean updateIsSuccessful = mDatabase.updateUserInfoData(userInfoJson);
        mLogger.debug("Updating packs data storage with user info JSON took {} ms", System.currentTimeMillis() - startTime2);

        return updateIsSuccessful;
    }

    /**
     * Gets saved data and returns it
     *
     * @return CategoriesDataStruct, or {@code null}
     */

    @Nullable
    CategoriesDataStruct getCategoriesDataStruct() {
        mLogger.debug("CategoriesDataStruct() called");
        long startTime = System.currentTimeMillis();
        String categoriesJson = mDatabase.getCategoriesData();
        CategoriesDataStruct categoriesDataStruct = mJsonConverter.jsonToCategoriesDataStruct(categoriesJson);
        mLogger.debug("getCategoriesDataStruct() took {} ms", System.currentTimeMillis() - startTime);
        return categoriesDataStruct;
    }

    /**
     * Updates the categories data in the DB
     *
     * @return {@code true} if data updated successfully, {@code false} if not
     */

    boolean updateCategoriesDataStruct(CategoriesDataStruct categoriesDataStruct) {
        mLogger.debug("updateCategoriesDataStruct() called");
        if (categoriesDataStruct == null) {
            mLogger.warn("Categories data struct is null");
            return false;
        }
        long startTime = System.currentTimeMillis();
        String categoriesJson = mJsonConverter.structToJson(categoriesDataStruct);
        mLogger.debug("Converting CategoriesDataStruct into JSON took {} ms", System.currentTimeMillis() - startTime);

        long startTime2 = System.currentTimeMillis();
        boolean updateIsSuccessful = mDatabase.updateCategoriesData(categoriesJson);
        mLogger.debug("Updating packs data storage with categories data JSON took {} ms", System.currentTimeMillis() - startTime2);

        return updateIsSuccessful;
    }

    /**
     * Gets saved data and returns it
     *
     * @return FavoriteMediaStruct[], or {@code null}
     */

    @Nullable
    FavoriteMediaStruct[] getFavoritesDataStruct() {
        mLogger.debug("getFavoritesDataStruct() called");
        long startTime = System.currentTimeMillis();
        String favoritesJson = mDatabase.getFavoritesData();
        FavoriteMediaStruct[] favoritesDataStruct = mJsonConverter.jsonToFavoriteDataStruct(favoritesJson);
        mLogger.debug("getFavoritesDataStruct() took {} ms", System.currentTimeMillis() - startTime);
        return favoritesDataStruct;
    }

    /**
     * Updates the favorites category in the DB
     *
     * @return {@code true} if data updated successfully, {@code false} if not
     */

    boolean updateFavoritesDataStruct(FavoriteMediaStruct[] favoriteMediaStructs) {
        mLogger.debug("updateFavoritesDataStruct() called");
        // An empty array passes this check and is serialized and written like any other array.
        if (favoriteMediaStructs == null) {
            mLogger.warn("User's favorite structs data is null");
            return false;
        }
        long startTime = System.currentTimeMillis();
        String favoritesJson = mJsonConverter.structToJson(favoriteMediaStructs);
        mLogger.debug("Converting FavoriteMediaStruct[] into JSON took {} ms", System.currentTimeMillis() - startTime);

        long startTime2 = System.currentTimeMillis();
        boolean updateIsSuccessful = mDatabase.updateFavoritesData(favoritesJson);
        mLogger.debug("Updating packs data storage with user's favorites info JSON took {} ms", System.currentTimeMillis() - startTime2);

        return updateIsSuccessful;
    }

    /**
     * Gets and returns saved data
     *
     * @return RecentlyUsedMediaStruct[], or {@code null}
     */

    @Nullable
    RecentlyUsedMediaStruct[] getRecentlyUsedMediaDataStruct() {
        mLogger.debug("getRecentlyUsedMediaDataStruct() called");
        long startTime = System.currentTimeMillis();
        String recentlyUsedMediaJson = mDatabase.getRecentlyUsedMediaData();
        RecentlyUsedMediaStruct[] recentlyUsedMediaDataStruct = mJsonConverter.jsonToRecentlyUsedMediaDataStruct(recentlyUsedMediaJson);
        mLogger.debug("getRecentlyUsedMediaDataStruct() took {} ms", System.currentTimeMillis() - startTime);
        return recentlyUsedMediaDataStruct;
    }

    /**
     * Updates the recently used media in the DB
     *
     * @return {@code true} if data updated successfully, {@code false} if not
     */

    boolean updateRecentlyUsedMediaDataStruct(RecentlyUsedMediaStruct[] recentlyUsedMediaStruct) {
        mLogger.debug("updateRecentlyUsedMediaDataStruct() called");
        // Only null is rejected here. An array of any length, including an empty one, goes on to
        // the trimming step.
        if (recentlyUsedMediaStruct == null) {
            mLogger.warn("User's favorite structs data is null");
            return false;
        }
        // Only the first 200 recent items are stored
        if (recentlyUsedMediaStruct.length > Constants.RECENTLY_USED_MEDIA_LIMIT) {
            // ArrayUtils.subarray keeps indices from 0 up to but not including the limit, so the
            // head of the array survives and the tail is dropped. For example, with a limit of
            // 200, an array of 250 items is stored as items 0 to 199.
            recentlyUsedMediaStruct = ArrayUtils.subarray(recentlyUsedMediaStruct, 0, Constants.RECENTLY_USED_MEDIA_LIMIT);
        }
        long startTime = System.currentTimeMillis();
        String recentsJson = mJsonConverter.structToJson(recentlyUsedMediaStruct);
        mLogger.debug("Converting RecentlyUsedMediaStruct[] into JSON took {} ms", System.currentTimeMillis() - startTime);

        long startTime2 = System.currentTimeMillis();
        boolean updateIsSuccessful = mDatabase.updateRecentlyUsedMediaData(recentsJson);
        mLogger.debug("Updating packs data storage with recently used media data JSON took {} ms", System.currentTimeMillis() - startTime2);

        return updateIsSuccessful;
    }

    /**
     * This answers straight from storage, without parsing JSON or running the modifier.
     */
    boolean packsStorageHasPacksData() {
        return mDatabase.packsStorageHasPacksData();
    }

    PacksJsonConverter getJsonConverter() {
        return mJsonConverter;
    }

    /**
     * Passing null removes the modifier. The change applies to later reads and writes only, and
     * data already stored is not rewritten.
     */
    public void setPacksDataPostModifier(PacksDataStructPostModifier packsDataStructPostModifier) {
        this.packsDataStructPostModifier = packsDataStructPostModifier;
    }
}
