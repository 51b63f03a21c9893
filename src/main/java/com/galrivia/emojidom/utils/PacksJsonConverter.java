/*
 * Turns the app's data structs into JSON and back with one shared Gson instance. Every parse
 * method returns null for null input, catches JsonSyntaxException by logging it and falling back,
 * and logs how many milliseconds the parse took. The fallback differs by target: the single-object
 * parsers return null, while the favorites and recently-used parsers return an empty array. The
 * user info parser also replaces null packs and images arrays with empty ones. No state is kept
 * between calls beyond the logger and the Gson instance.
 */
package com.galrivia.emojidom.utils;

import android.support.annotation.Nullable;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;
import com.galrivia.emojidom.models.structs.CategoriesDataStruct;
import com.galrivia.emojidom.models.structs.FavoriteMediaStruct;
import com.galrivia.emojidom.models.structs.PacksDataStruct;
import com.galrivia.emojidom.models.structs.PacksDataStructInbuilt;
import com.galrivia.emojidom.models.structs.RecentlyUsedMediaStruct;
import com.galrivia.emojidom.models.structs.UserInfoStruct;

import java.lang.reflect.Type;

import org.slf4j.Logger;

public class PacksJsonConverter {
    private final Logger mLogger = LogUtils.getLogger("PacksJsonConverter");
    /**
     * Created once in the constructor and reused by every method, so all conversions follow Gson's
     * default field naming and rules.
     */
    private final Gson mGson;

    public PacksJsonConverter() {
        mGson = new Gson();
    }

    @Nullable
    public String structToJson(Object value) {
        // Null input gives null rather than Gson's JSON text for a null value, so callers can tell
        // no value from a serialized one.
        if (value == null)
            return null;

        return mGson.toJson(value);
    }

    @Nullable
    public PacksDataStruct jsonToPacksDataStruct(String value) {
        if (value == null)
            return null;

        // Start time in milliseconds; the debug line after parsing logs the difference, and that
        // includes time spent on a failed parse.
        long time = System.currentTimeMillis();

        PacksDataStruct packsDataStruct;

        try {
            packsDataStruct = mGson.fromJson(value, PacksDataStruct.class);

        } catch (JsonSyntaxException e) {
            mLogger.error("jsonToPacksDataStruct: Failed to parse json to PacksDataStruct ", e);

            // On malformed JSON the error is logged and null is returned, so for a caller null
            // means either absent or unparseable input.
            packsDataStruct = null;
        }

        mLogger.debug("Parsing json to packs data struct took {} ms", System.currentTimeMillis() - time);

        return packsDataStruct;
    }

    @Nullable
    public UserInfoStruct jsonToUserInfoStruct(String value) {
        if (value == null)
            return null;

        long time = System.currentTimeMillis();

        UserInfoStruct userInfoStruct;

        try {
            userInfoStruct = mGson.fromJson(value, UserInfoStruct.class);

        } catch (JsonSyntaxException e) {
            mLogger.error("jsonToUserInfoStruct: Failed to parse json to UserInfoStruct ", e);

            userInfoStruct = null;
        }

        // Only a successfully parsed struct is patched. Absent packs or images fields are left
        // null by Gson, and empty arrays let callers iterate them without null checks.
        if (userInfoStruct != null) {
            if (userInfoStruct.packs == null)
                userInfoStruct.packs = new int[]{};


            if (userInfoStruct.images == null)
                userInfoStruct.images = new int[]{};

        }

        mLogger.debug("Parsing json to user info struct took {} ms", System.currentTimeMillis() - time);

        return userInfoStruct;
    }

    @Nullable
    public CategoriesDataStruct jsonToCategoriesDataStruct(String value) {
        if (value == null)
            return null;

        long time = System.currentTimeMillis();

        CategoriesDataStruct categoriesDataStruct;

        try {
            categoriesDataStruct = mGson.fromJson(value, CategoriesDataStruct.class);

        } catch (JsonSyntaxException e) {
            mLogger.error("jsonToCategoriesDataStruct: Failed to parse json to CategoriesDataStruct ", e);

            categoriesDataStruct = null;
        }

        mLogger.debug("Parsing json to categories data struct took {} ms", System.currentTimeMillis() - time);

        return categoriesDataStruct;
    }

    @Nullable
    public FavoriteMediaStruct[] jsonToFavoriteDataStruct(String value) {
        if (value == null)
            return null;

        long time = System.currentTimeMillis();

        FavoriteMediaStruct[] favoriteDataStruct;

        try {
            // The anonymous TypeToken subclass captures the array type FavoriteMediaStruct[], so
            // Gson knows which element type to build.
            Type type = new TypeToken<FavoriteMediaStruct[]>() {}.getType();

            favoriteDataStruct = mGson.fromJson(value, type);

        } catch (JsonSyntaxException e) {
            mLogger.error("jsonToFavoriteDataStruct: Failed to parse json to FavoriteMediaStruct ", e);

            favoriteDataStruct = null;
        }

        // Both a parse failure and JSON that yields null end here. For any non-null input the
        // caller therefore gets an array, empty in those cases; only null input returns null.
        if (favoriteDataStruct == null)
            favoriteDataStruct = new FavoriteMediaStruct[]{};

        mLogger.debug("Parsing json to user's favorites struct took {} ms", System.currentTimeMillis() - time);

        return favoriteDataStruct;
    }

    @Nullable
    public RecentlyUsedMediaStruct[] jsonToRecentlyUsedMediaDataStruct(String value) {
        if (value == null)
            return null;

        long time = System.currentTimeMillis();

        RecentlyUsedMediaStruct[] dataStruct;

        try {
            Type type = new TypeToken<RecentlyUsedMediaStruct[]>() {}.getType();

            dataStruct = mGson.fromJson(value, type);

        } catch (JsonSyntaxException e) {
            mLogger.error("jsonToRecentlyUsedMediaDataStruct: Failed to parse json to RecentlyUsedMediaStruct ", e);

            dataStruct = null;
        }

        // Same fallback as the favorites parser: a failure or a null result becomes an empty
        // array.
        if (dataStruct == null)
            dataStruct = new RecentlyUsedMediaStruct[]{};

        mLogger.debug("Parsing json to user's recently used media struct took {} ms", System.currentTimeMillis() - time);

        return dataStruct;
    }

    @Nullable
    public PacksDataStructInbuilt jsonToInbuiltPacksDataStruct(String value) {
        if (value == null)
            return null;

        long time = System.currentTimeMillis();

        PacksDataStructInbuilt inbuiltPacksDataStruct;

        try {
            inbuiltPacksDataStruct = mGson.fromJson(value, PacksDataStructInbuilt.class);

        } catch (JsonSyntaxException e) {
            mLogger.error("jsonToInbuiltPacksDataStruct: Failed to parse json to PacksDataStructInbuilt ", e);

            // Unlike the array parsers, a failure here leaves null for the caller.
            inbuiltPacksDataStruct = null;
        }

        mLogger.debug("Parsing json to inbuilt packs data struct took {} ms", System.currentTimeMillis() - time);

        return inbuiltPacksDataStruct;
    }

}
