/*
 * Builds the initial packs data from the bundled assets and hands it to the storage guard. The
 * assets JSON is read once and parsed twice: into PacksDataStruct and into PacksDataStructInbuilt,
 * which holds per-language pack names. A language is chosen and the matching names are copied into
 * the packs. The result is passed to MediaContent.updatePacksData(). If the JSON is empty or
 * either parse fails, storage is not touched and the public method returns false.
 */
package com.galrivia.emojidom.models;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.galrivia.emojidom.database.MediaContent;
import com.galrivia.emojidom.models.structs.PacksDataStruct;
import com.galrivia.emojidom.models.structs.PacksDataStructInbuilt;
import com.galrivia.emojidom.utils.AssetsHelper;
import com.galrivia.emojidom.utils.LogUtils;
import com.galrivia.emojidom.utils.PacksJsonConverter;

import java.util.Locale;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;

public class PacksDataStorageInitialPopulationTask {

    /**
     * <p>Remember, the default language is {@link Locale#US}</p>
     */
    public static final String DEFAULT_LANGUAGE = Locale.US.getLanguage();

    private final Logger mLogger = LogUtils.getLogger(PacksDataStorageInitialPopulationTask.class.getSimpleName());

    /**
     * <p>Remember, the default language is {@link Locale#US}</p>
     *
     * @return false if failed to load packs data (packs_data.json from assets) info
     */
    public boolean populatePacksDataStorageWithPacksDataInAssets(MediaContent mContentGuard,
                                                                 AssetsHelper assetsHelpers,
                                                                 String inbuiltMediaLocaleSet) {
        mLogger.debug("populatePacksDataStorageWithPacksDataInAssets() called");
        long beginningTime = System.currentTimeMillis();
        // Stays false when preparation fails, so false means either no struct was built or the
        // storage call returned false.
        boolean updated = false;

        PacksDataStruct initialPacksDataStruct =
                prepareDefaultPacksDataStruct(assetsHelpers, inbuiltMediaLocaleSet);

        if (initialPacksDataStruct != null) {// means no error happened while getting default packs data
            updated = mContentGuard.
                    updatePacksData(initialPacksDataStruct);
        } else {
            mLogger.warn("populatePacksDataStorageWithPacksDataInAssets: failed to prepare default " +
                    "packs data struct");
        }

        mLogger.debug("Calling populatePacksDataStorageWithPacksDataInAssets() method took {} ms " +
                "(total time) and returned {}", System.currentTimeMillis() - beginningTime, updated);
        return updated;
    }

    @Nullable
    private PacksDataStruct prepareDefaultPacksDataStruct(AssetsHelper assetsHelper, String inbuiltLocaleSet) {
        long beginningTime = System.currentTimeMillis();
        // A null or empty string is treated the same by StringUtils.isEmpty and ends preparation
        // with null.
        String json = assetsHelper.readPacksDataInAssets();

        if (StringUtils.isEmpty(json)) {
            mLogger.warn("prepareDefaultPacksDataStruct: The inbuilt packs data JSON is empty");
            return null;
        }

        PacksJsonConverter packsJsonConverter = new PacksJsonConverter();
        PacksDataStruct packsDataStruct = packsJsonConverter.jsonToPacksDataStruct(json);

        if (packsDataStruct == null) {
            mLogger.warn("prepareDefaultPacksDataStruct: Failed to convert inbuilt packs data json " +
                    "into PacksDataStruct");
            return null;
        }

        // The same JSON is parsed a second time; this view provides the language list and the
        // names per language.
        PacksDataStructInbuilt packsDataStructInbuilt = packsJsonConverter.jsonToInbuiltPacksDataStruct(json);
        if (packsDataStructInbuilt == null) {
            mLogger.warn("prepareDefaultPacksDataStruct: Failed to convert inbuilt packs data json " +
                    "into PacksDataStructInbuilt");
            return null;
        }

        // Names must be filled in before returning, because the returned struct is what gets
        // stored.
        String language = getAppropriateLanguage(packsDataStructInbuilt, inbuiltLocaleSet);
        populatePacksDataStructWithAppropriatePackNames(packsDataStruct, packsDataStructInbuilt, language);
        mLogger.debug("Calling prepareDefaultPacksDataStruct() took {} ms",
                System.currentTimeMillis() - beginningTime);
        return packsDataStruct;
    }

    /**
     * <p>Returns the given locale set if the available languages contain it,
     * otherwise the default locale.</p>
     *
     * @param localeSet           Device's locale set
     * @param defaultLocale       The locale that will be returned when device's locale is not in array
     * @param availableAppLocales Languages present in the inbuilt packs data
     * @return the language to use
     */
    @NonNull
    private String getAppropriateLanguage(String localeSet, String defaultLocale, String[] availableAppLocales) {
        // A null or empty set falls back to the default without logging. A set found in the
        // available languages is used as is. Anything else is logged and falls back. For example,
        // "ru" with ["en","ru"] gives "ru" and "de" gives "en". A null array makes
        // ArrayUtils.contains return false, so it also falls back.
        String locale;
        if (StringUtils.isEmpty(localeSet)) {
            locale = defaultLocale; // Locale.US by default
        } else {
            if (ArrayUtils.contains(availableAppLocales, localeSet)) {
                locale = localeSet;
            } else {
                mLogger.debug("prepareDefaultPacksDataStruct: The inbuilt packs data json doesn't" +
                        " contain pack names for {}, the default language will be used", localeSet);
                locale = defaultLocale;
            }
        }
        return locale;
    }

    @NonNull
    private String getAppropriateLanguage(PacksDataStructInbuilt packsDataStructInbuilt,
                                          String inbuiltLocaleSet) {
        String language =
                getAppropriateLanguage(inbuiltLocaleSet, DEFAULT_LANGUAGE, packsDataStructInbuilt.languages);
        mLogger.debug("getAppropriateLanguage() returned: {} for set {}", language, inbuiltLocaleSet);
        return language;
    }

    private void populatePacksDataStructWithAppropriatePackNames(@NonNull PacksDataStruct packsDataStruct,
                                                                 @NonNull PacksDataStructInbuilt packsDataStructInbuilt,
                                                                 @NonNull String language) {
        long beginningTime = System.currentTimeMillis();
        // A pack with no inbuilt entry or no name in the chosen language keeps the name it was
        // parsed with, and the loop moves on.
        for (PacksDataStruct.PackStruct packStruct : packsDataStruct.packs) {
            int packId = packStruct.packID;

            PacksDataStructInbuilt.PackStruct packStructInbuilt =
                    findPackStructByPackId(packsDataStructInbuilt, packId);

            if (packStructInbuilt == null) {
                mLogger.warn("prepareDefaultPacksDataStruct: Didn't find pack with ID {} in inbuilt " +
                        "pack data JSON", packId);
                continue;
            }

            // Names are looked up by the language code chosen above.
            String packName = packStructInbuilt.names.get(language);
            if (packName == null) {
                mLogger.warn("Didn't find pack name for {} in pack with ID {}", language, packId);
                continue;
            }

            packStruct.name = packName;
        }

        // The chosen language is recorded even when some pack names were not found.
        packsDataStruct.language = language;

        mLogger.debug("prepareDefaultPacksDataStruct: filling packs data struct with missed " +
                "data took {} ms", System.currentTimeMillis() - beginningTime);
    }

    @Nullable
    private PacksDataStructInbuilt.PackStruct findPackStructByPackId(PacksDataStructInbuilt packsDataStructInbuilt,
                                                                     int packId) {
        // Linear search; when ids repeat, the first match wins.
        for (PacksDataStructInbuilt.PackStruct packStructInbuilt : packsDataStructInbuilt.packs) {
            if (packId == packStructInbuilt.packID) {
                return packStructInbuilt;
            }
        }
        return null;
    }
}
