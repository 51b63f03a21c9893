/*
 * Migrates favorites from the old GlobalData store into MediaContent, tracking each kind of
 * favorite with its own flag. restoreFavorites maps each old favorite to a target media id or, for
 * emoji-maker items, to an image path. Free favorites are looked up by name and premium ones by
 * server id, using two JSON maps read from assets. It keeps only ids found among the default or
 * purchased media and paths whose files exist, then appends them to the stored favorites without
 * duplicates. Three Preference flags record which kinds are done, and they are written only after
 * MediaContent accepts the new array.
 */
package com.galrivia.emojidom.utils;

import com.galrivia.emojidom.consts.Constants;
import com.galrivia.emojidom.database.MediaContent;
import com.galrivia.emojidom.models.Emoji;
import com.galrivia.emojidom.models.GlobalData;
import com.galrivia.emojidom.models.structs.EmojidomMediaIdToOchatMediaIdStruct;
import com.galrivia.emojidom.models.structs.FavoriteMediaStruct;
import com.galrivia.emojidom.models.structs.MediaNamesToIdsStruct;
import com.galrivia.emojidom.models.structs.PacksDataStruct;
import com.galrivia.emojidom.preferences.Preference;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * Restores favorites from the unmigrated GlobalData: media linked to the old favorites are checked for availability
 * in MediaContent and then added as favorites there.
 */
public class FavoritesRestoringDuringMigrationHelper {
    /**
     * Any of these three may be null; restoreFavorites checks each one before use and returns
     * early without touching the flags.
     */
    private final MediaContent mMediaContent;
    private final GlobalData mGlobalData;
    private final AssetsHelper mAssetsHelper;

    public FavoritesRestoringDuringMigrationHelper(GlobalData globalData,
                                                   MediaContent mediaContent,
                                                   AssetsHelper assetsHelper) {
        mMediaContent = mediaContent;
        mGlobalData = globalData;
        mAssetsHelper = assetsHelper;
    }

    public void restoreFavorites() {
        //do it only once to prevent restoring removed from favorites media
        if (Preference.isDefaultFavoritesRestoredAfterMigration() && Preference.isPurchasedFavoritesRestoredAfterMigration() &&
                Preference.isEmakerFavoritesRestoredAfterMigration()) {
            return;
        }

        // With no old data there is nothing to restore, but the flags stay unset, so a later call
        // that has GlobalData can still run.
        if (mGlobalData == null) {
            return;
        }

        List<Emoji> oldGlobalDataEmojis = mGlobalData.getFavoriteEmojis();
        // An empty old list marks all three kinds as done, so later calls exit at the first check
        // without reading any assets.
        if (oldGlobalDataEmojis.isEmpty()) {
            //replicate favorites restoring results as if we restored them
            Preference.saveDefaultFavoritesRestoredAfterMigration(true);
            Preference.savePurchasedFavoritesRestoredAfterMigration(true);
            Preference.saveEMakerFavoritesRestoredAfterMigration(true);
            return;
        }

        if (mAssetsHelper == null || mMediaContent == null) {
            return;
        }

        MediaNamesToIdsStruct[] defaultNamesToOchatIdsStructs =
                JsonHelper.parseMediaNamesToMediaIdsMap(mAssetsHelper.readDefaultMediaMapJson());
        EmojidomMediaIdToOchatMediaIdStruct[] emojidomToOchatIdStructs =
                JsonHelper.parseEmojidomMediaIdsToOchatMediaIdsMap(mAssetsHelper.readEmojidomMediaIdMapToOchatMediaIdJson());
        // The method returns only when both maps fail to parse. With just one map missing, lookups
        // for that category return -1 and addFavoriteMediaId drops those favorites.
        if (defaultNamesToOchatIdsStructs == null && emojidomToOchatIdStructs == null) {
            return;
        }

        // Ids and paths are deduplicated as they are collected, so two old favorites that map to
        // the same media id give a single entry.
        List<Integer> defaultAndPurchasedFavoriteIds = new ArrayList<>();
        List<String> emakerFavoriteImagePaths = new ArrayList<>();

        //get mediaIds of favorites only from default and purchased media and file names from emakers ones
        for (Emoji emoji : oldGlobalDataEmojis) {
            // Categories other than FREE, PREMIUM and EMOJIMAKER_MEDIA fall through the switch and
            // are not restored.
            switch (emoji.getCategory()) {
                case FREE: {
                    int ochatIconMainID = findMediaIdByEmojiName(defaultNamesToOchatIdsStructs, emoji.getName());
                    addFavoriteMediaId(defaultAndPurchasedFavoriteIds, ochatIconMainID);
                    break;
                }
                case PREMIUM: {
                    int ochatIconMainID = findMediaIdByEmojiServerID(emojidomToOchatIdStructs, emoji.getServerID());
                    addFavoriteMediaId(defaultAndPurchasedFavoriteIds, ochatIconMainID);
                    break;
                }
                case EMOJIMAKER_MEDIA: {
                    //existence of the file is checked later
                    addFavoriteEmakerEmojiPath(emakerFavoriteImagePaths, emoji.getFilePath());
                    break;
                }
            }
        }

        //get default, media purchased and emakers' medias
        List<Integer> defaultMediaIds = MediaContentHelper.aggregateDefaultMediaIds(mMediaContent.getPacksData());
        // When packs data is null, an empty pack array is passed instead.
        Set<Integer> purchasedMediaIds = MediaContentHelper.aggregatePurchasedMediaIds(mMediaContent.getUserInfo(),
                mMediaContent.getPacksData() != null ? mMediaContent.getPacksData().packs : new PacksDataStruct.PackStruct[]{});
        // Restored entries are appended to the favorites MediaContent already holds rather than
        // replacing them; a null array is treated as empty.
        FavoriteMediaStruct[] storedFavoriteStructs = mMediaContent.getFavoriteMediaStructs();
        if (storedFavoriteStructs == null) {
            storedFavoriteStructs = new FavoriteMediaStruct[]{};
        }


        // Default and purchased favorites share one id list, so that list is re-added whenever
        // either flag is unset. For example, if the default flag is set and the purchased flag is
        // not, every id is processed again, and entries that already exist are skipped by the
        // duplicate check in addFavoriteMediaStructForMedia.
        boolean both = Preference.isDefaultFavoritesRestoredAfterMigration() && Preference.isPurchasedFavoritesRestoredAfterMigration();
        if (!both) {
            for (Integer serverId : defaultAndPurchasedFavoriteIds) {
                // An id found in neither the default ids nor the purchased ids is skipped in this
                // pass.
                if (defaultMediaIds.contains(serverId) || purchasedMediaIds.contains(serverId)) {
                    storedFavoriteStructs = addFavoriteMediaStructForMedia(storedFavoriteStructs, serverId);
                }
            }
        }

        if (!Preference.isEmakerFavoritesRestoredAfterMigration()) {
            for (String iconFilePath : emakerFavoriteImagePaths) {
                // The file existence check for emoji-maker favorites happens here rather than
                // during collection, so paths to deleted images are not added.
                if (new File(iconFilePath).exists()) {
                    storedFavoriteStructs = addFavoriteMediaForEMakerEmoji(storedFavoriteStructs, iconFilePath);
                }
            }
        }

        // The flags are set only when the update succeeds, so a failed write leaves them unset and
        // the next call tries again.
        if (mMediaContent.updateFavoriteMediaStructs(storedFavoriteStructs)) {
            //to prevent repeatable favorites restoring after removing them from favorites
            Preference.saveDefaultFavoritesRestoredAfterMigration(true);
            Preference.saveEMakerFavoritesRestoredAfterMigration(true);
            // The purchased flag is saved only for registered users; otherwise the default and
            // purchased pass runs again on later calls, and duplicates are skipped.
            if (Preference.isUserRegistered()) {
                Preference.savePurchasedFavoritesRestoredAfterMigration(true);
            }
        }

    }

    /**
     * Add {@link FavoriteMediaStruct} for regular media with certain OChat mediaID
     */
    private FavoriteMediaStruct[] addFavoriteMediaStructForMedia(FavoriteMediaStruct[] mediaStructs, Integer ochatServerId) {
        //do not add if such struct exists
        for (FavoriteMediaStruct o : mediaStructs) {
            // A match needs both the same id and REGULAR_MEDIA category; on a match the same array
            // instance is returned unchanged.
            if (o.mID == ochatServerId && o.mCategory == Constants.SmileysCategory.REGULAR_MEDIA) {
                return mediaStructs;
            }
        }
        FavoriteMediaStruct mediaStruct = new FavoriteMediaStruct();
        mediaStruct.mID = ochatServerId;
        mediaStruct.mCategory = Constants.SmileysCategory.REGULAR_MEDIA;
        // ArrayUtils.add returns a new array one element longer, so callers must keep the returned
        // array, as restoreFavorites does.
        return ArrayUtils.add(mediaStructs, mediaStruct);
    }

    /**
     * Add {@link FavoriteMediaStruct} for emaker emoji with certain file path
     */
    private FavoriteMediaStruct[] addFavoriteMediaForEMakerEmoji(FavoriteMediaStruct[] mediaStructs, String mImagePath) {
        //do not add if such struct exists
        for (FavoriteMediaStruct o : mediaStructs) {
            // Existing entries match by EMOJIMAKER_MEDIA category and equal image path; on a match
            // the input array is returned unchanged.
            if (o.mCategory == Constants.SmileysCategory.EMOJIMAKER_MEDIA && o.mImagePath.equals(mImagePath)) {
                return mediaStructs;
            }
        }

        FavoriteMediaStruct mediaStruct = new FavoriteMediaStruct();
        mediaStruct.mImagePath = mImagePath;
        mediaStruct.mCategory = Constants.SmileysCategory.EMOJIMAKER_MEDIA;
        return ArrayUtils.add(mediaStructs, mediaStruct);
    }

    private void addFavoriteEmakerEmojiPath(List<String> favoriteImagePaths, String emojiFilePath) {
        // Null or empty paths are skipped, so emoji-maker favorites without a file path are not
        // restored.
        if (StringUtils.isEmpty(emojiFilePath)) {
            return;
        }

        if (favoriteImagePaths.contains(emojiFilePath)) {
            return;
        }
        favoriteImagePaths.add(emojiFilePath);
    }

    private void addFavoriteMediaId(List<Integer> allFavoriteMediaIds, int ochatMainId) {
        // Non-positive ids are dropped, including the -1 not-found value returned by both finders.
        if (ochatMainId == -1 || ochatMainId <= 0) {
            return;
        }

        if (allFavoriteMediaIds.contains(ochatMainId)) {
            return;
        }
        allFavoriteMediaIds.add(ochatMainId);
    }

    private int findMediaIdByEmojiServerID(EmojidomMediaIdToOchatMediaIdStruct[] emojidomMediaIdToOchatMediaIdStructs, int emojiServerID) {
        // Returns -1 for a missing map or a non-positive server id; otherwise the first entry with
        // a matching id wins.
        if (emojidomMediaIdToOchatMediaIdStructs == null || emojiServerID <= 0) {
            return -1;
        }

        for (EmojidomMediaIdToOchatMediaIdStruct o : emojidomMediaIdToOchatMediaIdStructs) {
            if (emojiServerID == o.emojidom_media_id) {
                return o.ochat_media_id;
            }
        }

        return -1;
    }

    private int findMediaIdByEmojiName(MediaNamesToIdsStruct[] mediaNamesToIdsStructs, String emojiName) {
        // Returns -1 for a missing map or an empty name; otherwise the first entry whose name
        // equals the emoji name wins.
        if (mediaNamesToIdsStructs == null || StringUtils.isEmpty(emojiName)) {
            return -1;
        }

        for (MediaNamesToIdsStruct o : mediaNamesToIdsStructs) {
            if (emojiName.equals(o.emojidom_name)) {
                return o.ochat_id;
            }
        }

        return -1;
    }


}
