/*
 * Reconciles the stored categories data with a newly received packs data set and writes the result
 * back through MediaContent. updateCategoriesAfterPacksDataUpdate reads the current categories
 * struct and user info and passes them to updateCategoriesDataStruct, which uses
 * CategoriesDataHelper to clear new flags, apply added and removed media and refresh category
 * names. The result is then persisted if it is non-null. Along the way, added media that appear in
 * the categories' owned list are downloaded on a background thread when the network is connected.
 */
package com.galrivia.emojidom.utils;

import android.support.annotation.Nullable;

import com.google.gson.Gson;
import com.galrivia.emojidom.database.MediaContent;
import com.galrivia.emojidom.models.structs.CategoriesDataStruct;
import com.galrivia.emojidom.models.structs.PacksDataStruct;
import com.galrivia.emojidom.models.structs.UserInfoStruct;
import com.galrivia.emojidom.preferences.Preference;
import com.galrivia.emojidom.tasks.DownloadMediaImageRunnable;
import com.galrivia.emojidom.utils.network.NetworkState;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.slf4j.Logger;

public class CategoriesDataUpdateHelper {
    private final Logger mLogger = LogUtils.getLogger(CategoriesDataUpdateHelper.class);
    private final CategoriesDataHelper mCategoriesDataHelper;
    private final MediaContent mMediaContent;

    public CategoriesDataUpdateHelper(CategoriesDataHelper categoriesDataHelper,
                                      MediaContent mediaContent) {
        mCategoriesDataHelper = categoriesDataHelper;
        mMediaContent = mediaContent;
    }

    public void updateCategoriesAfterPacksDataUpdate(PacksDataStruct oldPacksData,
                                                    PacksDataStruct newPacksData) {
        mLogger.debug("updateCategoriesAfterPacksDataUpdate() called");

        CategoriesDataStruct categoriesDataStruct = updateCategoriesDataStruct(
                mMediaContent.getCategoriesDataStruct(), oldPacksData, newPacksData,
                mMediaContent.getUserInfo());
        updateCategoriesDataInStorage(categoriesDataStruct);
    }

    @Nullable
    private CategoriesDataStruct updateCategoriesDataStruct(CategoriesDataStruct categoriesDataStruct,
                                            PacksDataStruct oldPacksData,
                                            PacksDataStruct newPacksData,
                                            UserInfoStruct userInfoStruct) {
        long startTime = System.currentTimeMillis();
        // With no stored struct, a fresh struct built from newPacksData alone is returned, so the
        // clear, add, remove and rename steps and the owned-media download are all skipped.
        if (categoriesDataStruct == null) {
            return mCategoriesDataHelper.createCategoriesStructForDefaultContent(newPacksData);
        }

        // clearing new states in the old version
        CategoriesDataStruct updatedCategoriesData =
                mCategoriesDataHelper.clearNewStates(categoriesDataStruct);
        // update categories data with media
        List<MediaContentHelper.MediaInfo> newMediaInfos = MediaContentHelper
                .getNewMediaInfo(oldPacksData, newPacksData);
        updatedCategoriesData = mCategoriesDataHelper
                .updateCategoriesDataStructWithNewMedia(newMediaInfos, userInfoStruct,
                        updatedCategoriesData, newPacksData);

        // This receives the struct returned by the add step, so ownership is checked against
        // allMedia after the new media have been applied.
        downloadMediaUserOwns(newMediaInfos, newPacksData, updatedCategoriesData);

        List<MediaContentHelper.MediaInfo> removedMediaInfos = MediaContentHelper
                .getRemovedMediaInfo(oldPacksData, newPacksData);
        // Removed media are the difference between the old and new packs data, in the opposite
        // direction from getNewMediaInfo.
        updatedCategoriesData = mCategoriesDataHelper
                .updateCategoriesDataStructWithRemovedMediaUserOwns(removedMediaInfos,
                        userInfoStruct, updatedCategoriesData, newPacksData);
        updatedCategoriesData = mCategoriesDataHelper.updateCategoryNames(
                updatedCategoriesData, newPacksData);

        mLogger.debug("Updating categories struct took {} ms",
                (System.currentTimeMillis() - startTime));
        return updatedCategoriesData;
    }

    private void downloadMediaUserOwns(final List<MediaContentHelper.MediaInfo> addedMediaInfos,
                                       final PacksDataStruct packsDataStruct,
                                       final CategoriesDataStruct categoriesDataStruct) {
        // With no added media there is nothing the user could newly own, so the owned-images flag
        // is left untouched.
        if (addedMediaInfos.isEmpty()) {
            mLogger.debug("No new media the user owns: added media info is empty");
            return;
        }

        final Set<MediaContentHelper.MediaInfo> newMediaUserOwns = new HashSet<>();
        final CategoriesDataStruct.OwnedMediaStruct[] userOwnedMedia = categoriesDataStruct.allMedia;
        for (MediaContentHelper.MediaInfo mediaInfo : addedMediaInfos) {
            // A media id counts as owned when any OwnedMediaStruct in allMedia has a matching mID;
            // each added item is a linear scan of that array.
            if (isMediaOnList(userOwnedMedia, mediaInfo.mediaId)) {
                newMediaUserOwns.add(mediaInfo);
            }
        }
        if (newMediaUserOwns.isEmpty()) {
            mLogger.debug("No new media the user owns: the user doesn't own any new media");
            return;
        }

        final String json = new Gson().toJson(newMediaUserOwns);
        mLogger.debug("New media the user owns: " + json);
        // The owned-images flag is cleared before the checks below. If the emoji media type is
        // missing or the device is offline, no download follows.
        Preference.saveOwnedImagesLoaded(false);

        PacksDataStruct.MediaTypeStruct typeStruct = MediaContentHelper
                .findEmojiMediaTypeStruct(packsDataStruct);
        // Without the emoji media type there is no base directory or bucket to download from, so
        // nothing is fetched.
        if (typeStruct == null) {
            return;
        }
        final String baseDir = typeStruct.baseDir;
        final int bucket = MediaContentHelper.getBucket(typeStruct);

        // When offline, nothing is downloaded and nothing here queues a retry.
        if (NetworkState.isConnected()) {
            // A single thread runs the downloads one after another by calling run() directly on
            // each runnable. The captured locals are final so this anonymous Runnable can read
            // them.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    for (MediaContentHelper.MediaInfo info : newMediaUserOwns) {
                        // The full MediaStruct is looked up by id in the new packs data and passed
                        // to the runnable unchecked.
                        PacksDataStruct.MediaStruct emoji = MediaContentHelper
                                .findMediaById(packsDataStruct.allMedia, info.mediaId);

                        DownloadMediaImageRunnable downloadMediaImageRunnable =
                                new DownloadMediaImageRunnable(emoji, bucket, baseDir, info.packId);
                        downloadMediaImageRunnable.run();
                    }
                }
            }).start();
        }
    }

    /**
     * An empty array yields false, so no media counts as owned.
     */
    private boolean isMediaOnList(CategoriesDataStruct.OwnedMediaStruct[] allMedia, int mediaId) {
        for (CategoriesDataStruct.OwnedMediaStruct ownedMediaStruct : allMedia) {
            if (ownedMediaStruct.mID == mediaId) {
                return true;
            }
        }

        return false;
    }

    private void updateCategoriesDataInStorage(CategoriesDataStruct categoriesDataStruct) {
        // The helper's result is @Nullable. A null result leaves the stored categories data
        // unchanged.
        if (categoriesDataStruct != null) {
            mMediaContent.updateCategoriesDataStruct(categoriesDataStruct);
        }
    }
}
