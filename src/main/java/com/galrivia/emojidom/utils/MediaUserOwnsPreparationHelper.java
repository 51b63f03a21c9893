/*
 * Builds the MediaDataUserOwns model for the main page from the MediaContent store. It turns the
 * user's visible categories into PackUserOwns and resolves owned media ids into MediaUserOwns with
 * file paths. It then fills each pack with its visible media, prunes media whose image file is
 * missing and packs left empty, adds the files of the maker pack, and marks favorites and recently
 * used media. One Set of MediaUserOwns built early is shared by all later steps, so favorites and
 * recents point at the same objects the packs hold. A cancelled flag set from outside is polled
 * between steps; once it is seen, the partly filled result is returned as is.
 */
package com.galrivia.emojidom.utils;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.google.gson.Gson;
import com.galrivia.emojidom.MyApplication;
import com.galrivia.emojidom.consts.Constants;
import com.galrivia.emojidom.database.MediaContent;
import com.galrivia.emojidom.models.MediaDataUserOwns;
import com.galrivia.emojidom.models.MediaUserOwns;
import com.galrivia.emojidom.models.PackUserOwns;
import com.galrivia.emojidom.models.structs.CategoriesDataStruct;
import com.galrivia.emojidom.models.structs.FavoriteMediaStruct;
import com.galrivia.emojidom.models.structs.PacksDataStruct;
import com.galrivia.emojidom.models.structs.RecentlyUsedMediaStruct;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang3.ArrayUtils;
import org.slf4j.Logger;

public class MediaUserOwnsPreparationHelper {
    /**
     * Polled only between the steps of prepareMediaUserOwns and at the start of
     * createMediaUserOwns. Setting it does not interrupt a step already running; it only stops the
     * steps after it.
     */
    private boolean cancelled;

    private Logger mLogger = LogUtils.getLogger(MediaUserOwnsPreparationHelper.class.getSimpleName());
    /**
     * Source of packs, categories, favorites and recents. When it is null, prepareMediaUserOwns
     * returns an empty MediaDataUserOwns right away.
     */
    private final MediaContent mMediaContent;

    public MediaUserOwnsPreparationHelper(MediaContent mediaContent) {
        mMediaContent = mediaContent;
    }

    public boolean isCancelled() {
        return cancelled;
    }

    public void setCancelled(boolean cancelled) {
        this.cancelled = cancelled;
    }

    /**
     * Default entry point, which also drops media whose image file is not on disk.
     */
    public MediaDataUserOwns prepareMediaUserOwns() {
        return prepareMediaUserOwns(true);
    }

    /**
     * Never returns null: every early exit, on missing data or on cancellation, hands back the
     * same MediaDataUserOwns, filled only as far as the steps already run. The order of steps
     * matters. Packs must exist before fillPacksUserOwnsWithMedia links media to them. Empty packs
     * are pruned before the maker pack is filled; that pack is skipped by the pruning, so it
     * survives while still empty. The maker files join the shared media set before favorites and
     * recents are matched, so those can refer to maker media too.
     */
    @NonNull
    public MediaDataUserOwns prepareMediaUserOwns(boolean removeMediaWithoutDownloadedImage) {
        long startTime = System.currentTimeMillis();
        MediaDataUserOwns mediaDataUserOwns = new MediaDataUserOwns();
        if (mMediaContent == null) {
            return mediaDataUserOwns;
        }
        PacksDataStruct packsDataStruct = mMediaContent.getPacksData();
        if (packsDataStruct == null) {
            return mediaDataUserOwns;
        }
        if (isCancelled()) {
            return mediaDataUserOwns;
        }
        // The version is stored before the categories check, so a result returned early because
        // categories are missing still carries it.
        mediaDataUserOwns.packsDataVersion = packsDataStruct.version;
        CategoriesDataStruct categoriesDataStruct = mMediaContent.getCategoriesDataStruct();
        if (categoriesDataStruct == null) {
            return mediaDataUserOwns;
        }
        List<PackUserOwns> packsUserOwnsList = createPacksUserOwnsList(categoriesDataStruct, packsDataStruct);
        if (isCancelled()) {
            return mediaDataUserOwns;
        }
        Set<MediaUserOwns> mediaList = createMediaUserOwns(categoriesDataStruct, packsDataStruct);
        if (isCancelled()) {
            return mediaDataUserOwns;
        }
        fillPacksUserOwnsWithMedia(packsUserOwnsList, mediaList);
        if (isCancelled()) {
            return mediaDataUserOwns;
        }
        
        // When the flag is false, media with no file stay in their packs; empty packs are pruned
        // either way.
        if (removeMediaWithoutDownloadedImage) {
            removeNotDownloadedMedia(packsUserOwnsList);
        }
        removeEmptyPacksUserOwns(packsUserOwnsList);
        
        prepareEmojidomMakerPack(packsUserOwnsList, mediaList);
        if (isCancelled()) {
            return mediaDataUserOwns;
        }
        // This runs after the maker pack is filled, so every remaining pack, that one included, is
        // grouped on its final media list.
        for (PackUserOwns packUserOwns : packsUserOwnsList) {
            packUserOwns.group();
        }
        mediaDataUserOwns.packsUserOwnsList = packsUserOwnsList;
        // Favorites are matched before recents, and both work on the same shared objects. A
        // favorite flag set here is therefore also seen through the recents list.
        createFavoritesMediaCollection(mediaDataUserOwns, mediaList);
        if (isCancelled()) {
            return mediaDataUserOwns;
        }
        createRecentlyUsedMediaCollection(mediaDataUserOwns, mediaList, categoriesDataStruct);
        long resultTime = System.currentTimeMillis() - startTime;
        mLogger.debug("All preparations of categories and media to display on the main page took {} ms", resultTime);
        return mediaDataUserOwns;
    }

    /**
     * Keeps the order of the stored recents. For each struct, the first matching media met in the
     * set is taken and the inner scan stops, and a media matched by several structs is listed
     * once. For example, structs [A, B, A] that each match give [A, B]. If either input is null
     * the list stays empty, but the raw structs and the categories are still stored on the result.
     */
    private void createRecentlyUsedMediaCollection(MediaDataUserOwns mediaDataUserOwns,
                                                   Collection<MediaUserOwns> mediaList,
                                                   CategoriesDataStruct categoriesDataStruct) {
        long startTime = System.currentTimeMillis();
        List<MediaUserOwns> recentlyUserdMediaList = new ArrayList<>();
        RecentlyUsedMediaStruct[] recentlyUsedMediaStructs = mMediaContent.getRecentlyUsedMediaStructs();
        if (recentlyUsedMediaStructs != null && mediaList != null) {
            for (RecentlyUsedMediaStruct recentlyUsedMediaStruct : recentlyUsedMediaStructs) {
                for (MediaUserOwns mediaUserOwns : mediaList) {
                    if (isRelevant(recentlyUsedMediaStruct, mediaUserOwns)) {
                        if (!recentlyUserdMediaList.contains(mediaUserOwns)) {
                            recentlyUserdMediaList.add(mediaUserOwns);
                        }
                        break;
                    }
                }
            }
        }
        mediaDataUserOwns.recentlyUsedMediaStructs = recentlyUsedMediaStructs;
        mediaDataUserOwns.recentlyUsedMediaUserOwnsList = recentlyUserdMediaList;
        mediaDataUserOwns.categoriesDataStruct = categoriesDataStruct;
        long resultTime = System.currentTimeMillis() - startTime;
        mLogger.debug("createRecentlyUsedMediaCollection(): it took {} ms, founded {} recently used media", resultTime, recentlyUserdMediaList.size());
    }

    /**
     * Works like the recents pass, but also calls setFavorite(true) on each matched media. Each
     * struct costs a scan of the whole set, so the work grows with favorites times media.
     * mediaList must not be null; the caller passes the non-null set from createMediaUserOwns.
     */
    private void createFavoritesMediaCollection(MediaDataUserOwns mediaDataUserOwns,
                                                Collection<MediaUserOwns> mediaList) {
        long startTime = System.currentTimeMillis();
        List<MediaUserOwns> favoriteMediaList = new ArrayList<>();
        FavoriteMediaStruct[] favoriteMediaStructs = mMediaContent.getFavoriteMediaStructs();
        if (favoriteMediaStructs != null) {
            for (FavoriteMediaStruct favoriteMediaStruct : favoriteMediaStructs) {
                // TODO probably there should be a map instead of a list
                for (MediaUserOwns mediaUserOwns : mediaList) {
                    if (isRelevant(favoriteMediaStruct, mediaUserOwns)) {
                        mediaUserOwns.setFavorite(true);
                        if (!favoriteMediaList.contains(mediaUserOwns)) {
                            favoriteMediaList.add(mediaUserOwns);
                        }
                        break;
                    }
                }
            }
        }
        mediaDataUserOwns.favoriteMediaStructs = favoriteMediaStructs;
        mediaDataUserOwns.favoriteMediaUserOwnsList = favoriteMediaList;
        // A null struct array is logged as 0 rather than dereferenced.
        int favoriteMediaStructsCount = favoriteMediaStructs == null ? 0 : favoriteMediaStructs.length;
        int favoriteMediaListCount = favoriteMediaList == null ? 0 : favoriteMediaList.size();
        mLogger.debug("The user has {} favorite media structs that refer to {} media", favoriteMediaStructsCount, favoriteMediaListCount);
        long resultTime = System.currentTimeMillis() - startTime;
        mLogger.debug("createFavoritesMediaCollection(): it took {} ms", resultTime);
    }

   /**
    * Categories must be equal first. Regular media then match by numeric id and maker media by
    * file path; any other category yields false even when both categories are equal.
    */
   private boolean isRelevant(
            FavoriteMediaStruct favoriteMediaStruct,
            MediaUserOwns mediaUserOwns) {
        boolean result = false;
        Constants.SmileysCategory smileysCategory = mediaUserOwns.getCategory();
        if (smileysCategory != favoriteMediaStruct.mCategory) {
            return false;
        }
        if (smileysCategory == Constants.SmileysCategory.REGULAR_MEDIA) {
            if (mediaUserOwns.getId() == (favoriteMediaStruct.mID)) {
                result = true;
            }

        } else if (smileysCategory == Constants.SmileysCategory.EMOJIMAKER_MEDIA) {
            if (mediaUserOwns.getFilePath().equals(favoriteMediaStruct.mImagePath)) {
                result = true;
            }
        }
        return result;
    }

    /**
     * Collects the empty packs first and removes them after the loop. Removing from the list while
     * the for-each walks it would throw ConcurrentModificationException.
     */
    private void removeEmptyPacksUserOwns(List<PackUserOwns> packsUserOwnsList) {
        List<PackUserOwns> emptyPacks = new ArrayList<>();
        for (PackUserOwns packUserOwns : packsUserOwnsList) {
            // the Emojidom maker pack is kept even when empty
            if (packUserOwns.getId() == PackUserOwns.EMOJIDOM_MAKER_PACK_ID) {
                continue;
            }
            List<MediaUserOwns> mediaUserOwnsList = packUserOwns.getMediaUserOwns();
            if (mediaUserOwnsList.isEmpty()) {
                emptyPacks.add(packUserOwns);
                mLogger.debug("removeEmptyPacksUserOwns: pack {} - {} is empty and won't be shown", packUserOwns.getId(), packUserOwns.getName());
            }
        }
        packsUserOwnsList.removeAll(emptyPacks);
    }

    /**
     * Each pack's list from getMediaUserOwns is edited with removeAll. mediaCount sums the
     * removals over all packs for the single summary log line.
     */
    private void removeNotDownloadedMedia(List<PackUserOwns> packsUserOwnsList) {
        long startTime = System.currentTimeMillis();
        int mediaCount = 0;
        for (PackUserOwns packUserOwns : packsUserOwnsList) {
            List<MediaUserOwns> mediaUserOwnsList = packUserOwns.getMediaUserOwns();
            Collection<MediaUserOwns> mediaWithoutDownloadedImage = collectMediaWithoutDownloadedImage(mediaUserOwnsList);
            mediaUserOwnsList.removeAll(mediaWithoutDownloadedImage);
            logRemovedMedia(packUserOwns, mediaWithoutDownloadedImage);
            mediaCount += mediaWithoutDownloadedImage.size();
        }
        long resultTime = System.currentTimeMillis() - startTime;
        mLogger.debug("removeNotDownloadedMedia: it took {} ms, {} media removed", resultTime, mediaCount);
    }

    private void logRemovedMedia(PackUserOwns packUserOwns, Collection<MediaUserOwns> mediaWithoutDownloadedImage) {
        if (mediaWithoutDownloadedImage.isEmpty()) {
            return;
        }
        // ArrayUtils.add returns a new array on each call, so the id array grows one element at a
        // time. Gson then writes it as a JSON array such as [12,40] for the log line.
        int[] mediaIdsToBeRemoved = new int[0];
        for (MediaUserOwns mediaUserOwns : mediaWithoutDownloadedImage) {
            mediaIdsToBeRemoved = ArrayUtils.add(mediaIdsToBeRemoved, mediaUserOwns.getId());
        }
        mLogger.debug("Media without downloaded images: pack {}, media {}", packUserOwns.getId(), new Gson().toJson(mediaIdsToBeRemoved));
    }

    @NonNull
    private Collection<MediaUserOwns> collectMediaWithoutDownloadedImage(List<MediaUserOwns> mediaUserOwnsList) {
        // A HashSet, so that removeAll in the caller looks members up by hash. Default media are
        // never checked on disk and so never removed.
        Collection<MediaUserOwns> mediaWithoutDownloadedImage = new HashSet<>();
        for (MediaUserOwns mediaUserOwns : mediaUserOwnsList) {
            if (!mediaUserOwns.isDefault()) {
                // The path was set in createMediaUserOwns from FileHelper.getMediaFile. A path
                // with no file behind it marks the media for removal.
                File file = new File(mediaUserOwns.getFilePath());
                if (!file.exists()) {
                    mediaWithoutDownloadedImage.add(mediaUserOwns);
                }
            }
        }
        return mediaWithoutDownloadedImage;
    }

    /**
     * The same rules as the favorites check, except that photo media also match by file path.
     * Recents can therefore hold photo entries while favorites cannot.
     */
    private boolean isRelevant(RecentlyUsedMediaStruct recentlyUsedMediaStruct, MediaUserOwns mediaUserOwns) {
        Constants.SmileysCategory smileysCategory = mediaUserOwns.getCategory();
        if (smileysCategory != recentlyUsedMediaStruct.mCategory) {
            return false;
        }
        boolean result = false;
        if (smileysCategory == Constants.SmileysCategory.REGULAR_MEDIA) {
            if (mediaUserOwns.getId() == (recentlyUsedMediaStruct.mID)) {
                result = true;
            }
        } else if (smileysCategory == Constants.SmileysCategory.EMOJIMAKER_MEDIA) {
            if (mediaUserOwns.getFilePath().equals(recentlyUsedMediaStruct.mImagePath)) {
                result = true;
            }
        } else if (smileysCategory == Constants.SmileysCategory.PHOTO_MEDIA) {
            if (mediaUserOwns.getFilePath().equals(recentlyUsedMediaStruct.mImagePath)) {
                result = true;
            }
        }
        return result;
    }

    /**
     * Finds the maker pack by its fixed id; if several packs carry that id, the last one wins.
     * With storage read permission, the pack's media are replaced by one MediaUserOwns per file,
     * in the order set by FileHelper.sortFilesByLastModifiedDate, and added to the shared set.
     * Without the permission the pack keeps the media it had, and it is collapsed only when
     * Utils.isEmojidomMakerInstalled reports true.
     */
    private void prepareEmojidomMakerPack(List<PackUserOwns> packsUserOwnsList, Set<MediaUserOwns> mediaList) {
        long startTime = System.currentTimeMillis();
        PackUserOwns emojidomMakerPackUserOwns = null;
        // Starts as an empty array, so the final log reports 0 files when permission is missing. A
        // null result from getEmojiMakerFiles is also logged as 0.
        File[] emojimakerFiles = new File[0];
        for (PackUserOwns packUserOwns : packsUserOwnsList) {
            if (packUserOwns.getId() == PackUserOwns.EMOJIDOM_MAKER_PACK_ID) {
                emojidomMakerPackUserOwns = packUserOwns;
            }
        }
        if (emojidomMakerPackUserOwns == null) {
            mLogger.warn("There is no Emojidom maker pack in the categories data");
            return;
        }
        if (PermissionsHelper.hasReadExternalStoragePermission(MyApplication.getInstance())) {
            emojimakerFiles = FileHelper.getEmojiMakerFiles();
            if (emojimakerFiles != null) {
                if (emojimakerFiles.length > 0) {
                    FileHelper.sortFilesByLastModifiedDate(emojimakerFiles);
                    List<MediaUserOwns> emojidomMakerMedia = new ArrayList<>();
                    for (File emojimakerFile : emojimakerFiles) {
                        MediaUserOwns emojimakerMedia = MediaContentHelper.createEmojimakerEmoji(emojimakerFile);
                        emojidomMakerMedia.add(emojimakerMedia);
                    }
                    if (emojidomMakerMedia.size() > 0) {
                        emojidomMakerPackUserOwns.setMediaUserOwns(emojidomMakerMedia);
                        emojidomMakerPackUserOwns.group();
                    }
                    mediaList.addAll(emojidomMakerMedia);
                }
            }
        } else {
            mLogger.debug("prepareEmojidomMakerPack: can't read external storage");
            boolean isEmojimakerInstalled = Utils.isEmojidomMakerInstalled(MyApplication.getInstance());
            if (isEmojimakerInstalled) {
                mLogger.debug("prepareEmojidomMakerPack: E.Maker is installed, let's make E.Maker group collapsed");
                emojidomMakerPackUserOwns.setExpanded(false);
            }
        }
        long resultTime = System.currentTimeMillis() - startTime;
        mLogger.debug("prepareEmojidomMakerPack(): it took {} ms, founded {} files", resultTime, emojimakerFiles == null ? 0 : emojimakerFiles.length);
    }

    /**
     * For each pack, walks its mediaIds in order, skips ids listed in hiddenMediaIds, and keeps
     * only ids found in the shared set. For example, mediaIds [3,5,9] with hidden [5] and a set
     * that holds only 3 give [3]. Each lookup is a linear scan of the set.
     */
    private void fillPacksUserOwnsWithMedia(List<PackUserOwns> packsUserOwnsList, Set<MediaUserOwns> mediaList) {
        long startTime = System.currentTimeMillis();
        for (PackUserOwns packUserOwns : packsUserOwnsList) {
            List<MediaUserOwns> mediaUserOwnsList = new ArrayList<>();
            int[] mediaIds = packUserOwns.getMediaIds();
            int[] hiddenMediaIds = packUserOwns.getHiddenMediaIds();
            for (int mediaId : mediaIds) {
                if (hiddenMediaIds != null && ArrayUtils.contains(hiddenMediaIds, mediaId)) {
                    continue;
                }
                MediaUserOwns mediaUserOwns = findMediaById(mediaList, mediaId);
                if (mediaUserOwns != null) {
                    mediaUserOwnsList.add(mediaUserOwns);
                }
            }
            packUserOwns.setMediaUserOwns(mediaUserOwnsList);
        }
        long resultTime = System.currentTimeMillis() - startTime;
        mLogger.debug("fillPacksUserOwnsWithMedia(): it took {} ms", resultTime);
    }

    /**
     * Resolves each owned media id against the pack catalogue and skips ids that have no catalogue
     * entry. All media share one bucket, read from the emoji media type. If that type is missing,
     * or the helper is already cancelled, the set comes back empty. Duplicates collapse only as
     * far as MediaUserOwns defines equals and hashCode.
     */
    @NonNull
    private Set<MediaUserOwns> createMediaUserOwns(CategoriesDataStruct categoriesDataStruct,
                                                   PacksDataStruct packsDataStruct) {
        long startTime = System.currentTimeMillis();
        Set<MediaUserOwns> mediaList = new HashSet<>();
        PacksDataStruct.MediaTypeStruct emojiMediaType = MediaContentHelper.findEmojiMediaTypeStruct(packsDataStruct);
        if (emojiMediaType != null && !isCancelled()) {
            int bucket = MediaContentHelper.getBucket(emojiMediaType);
            for (CategoriesDataStruct.OwnedMediaStruct ownedMediaStruct : categoriesDataStruct.allMedia) {
                PacksDataStruct.MediaStruct emoji = MediaContentHelper.findMediaById(packsDataStruct.allMedia, ownedMediaStruct.mID);
                if (emoji == null) {
                    // TODO show error message about corrupt media data
                    continue;
                }
                MediaUserOwns mediaUserOwns = createMediaUserOwns(emoji, bucket, ownedMediaStruct.isNew);
                mediaList.add(mediaUserOwns);
            }
        }
        long resultTime = System.currentTimeMillis() - startTime;
        mLogger.debug("createMediaUserOwns(): it took {} ms, created {} objects", resultTime, mediaList.size());
        return mediaList;
    }

    /**
     * Builds one PackUserOwns per category that is not hidden, in category order. The adult flag
     * comes from the catalogue pack named by sourceCollection and is false when no such pack
     * exists.
     */
    @NonNull
    private List<PackUserOwns> createPacksUserOwnsList(CategoriesDataStruct categoriesDataStruct,
                                                       PacksDataStruct packsDataStruct) {
        long startTime = System.currentTimeMillis();
        List<PackUserOwns> packsUserOwnsList = new ArrayList<>();
        for (CategoriesDataStruct.CategoryStruct categoryStruct : categoriesDataStruct.collections) {
            if (categoryStruct.hidden) {
                continue;
            }
            PacksDataStruct.PackStruct packStruct = MediaContentHelper.findPackById(packsDataStruct.packs, categoryStruct.sourceCollection);
            PackUserOwns packUserOwns = new PackUserOwns(categoryStruct);
            boolean adult = packStruct != null && packStruct.adult;
            packUserOwns.setAdult(adult);
            packsUserOwnsList.add(packUserOwns);
        }
        long resultTime = System.currentTimeMillis() - startTime;
        mLogger.debug("createPacksUserOwnsList(): it took {} ms, created {} objects", resultTime, packsUserOwnsList.size());
        return packsUserOwnsList;
    }
    /**
     * Returns the first media with the id, or null; callers treat null as an entry missing from
     * the set.
     */
    @Nullable
    private MediaUserOwns findMediaById(Collection<MediaUserOwns> mediaList, int id) {
        for (MediaUserOwns mediaUserOwns : mediaList) {
            if (mediaUserOwns.getId() == id) {
                return mediaUserOwns;
            }
        }
        return null;
    }

    /**
     * Each media built here is REGULAR_MEDIA, with its path set to the absolute path
     * FileHelper.getMediaFile gives for the emoji and bucket. The file need not exist yet;
     * removeNotDownloadedMedia checks that later.
     */
    @NonNull
    private MediaUserOwns createMediaUserOwns(PacksDataStruct.MediaStruct emoji, int bucket, boolean isNew) {
        MediaUserOwns mediaUserOwns = new MediaUserOwns(emoji.mID, isNew, Constants.SmileysCategory.REGULAR_MEDIA);
        File pngFile = FileHelper.getMediaFile(emoji, bucket);
        mediaUserOwns.setFilePath(pngFile.getAbsolutePath());
        return mediaUserOwns;
    }

}
