/*
 * Answers catalog questions over a PacksDataStruct (packs, media entries, media types and icon
 * buckets) and builds or cleans the favorite and recently-used records. Most public queries first
 * pass the struct through isValid, return an empty list or null when it fails, and otherwise scan
 * the arrays linearly by id. findMediaById skips any entry that Constants.SupportedMediaType
 * rejects, so every lookup routed through it returns only supported media. Catalog diffs come from
 * getNewMediaInfo and getRemovedMediaInfo, and getCompletelyRemovedMediaIds builds on the removed
 * list. Pack download flags are read and written through Preference while holding the class lock.
 */
package com.galrivia.emojidom.utils;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.google.gson.Gson;
import com.galrivia.emojidom.consts.Constants;
import com.galrivia.emojidom.consts.Constants.MediaDesirableSize;
import com.galrivia.emojidom.consts.Constants.SmileysCategory;
import com.galrivia.emojidom.models.MediaUserOwns;
import com.galrivia.emojidom.models.structs.FavoriteMediaStruct;
import com.galrivia.emojidom.models.structs.PackIconsDataStruct;
import com.galrivia.emojidom.models.structs.PacksDataStruct;
import com.galrivia.emojidom.models.structs.PacksDataStruct.MediaStruct;
import com.galrivia.emojidom.models.structs.PacksDataStruct.MediaTypeStruct;
import com.galrivia.emojidom.models.structs.PacksDataStruct.PackStruct;
import com.galrivia.emojidom.models.structs.RecentlyUsedMediaStruct;
import com.galrivia.emojidom.models.structs.UserInfoStruct;
import com.galrivia.emojidom.preferences.Preference;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang3.ArrayUtils;
import org.slf4j.Logger;

public class MediaContentHelper {

    /**
     * Shared by every method here and passed into isValid, so validation failures are logged under
     * this class's name.
     */
    private static Logger sLogger = LogUtils.getLogger(MediaContentHelper.class.getSimpleName());

    /**
     * Pack ids come back in catalog order; when adultMedia is false, packs flagged adult are
     * skipped, and an invalid struct yields an empty list.
     */
    @NonNull
    public static List<Integer> getPackIds(PacksDataStruct dataStruct, boolean adultMedia) {
        List<Integer> packs = new ArrayList<>();
        if(!isValid(dataStruct, sLogger)) {
            return packs;
        }
        for (PacksDataStruct.PackStruct pack : dataStruct.packs) {
            if(!adultMedia && pack.adult){
                continue;
            }
            packs.add(pack.packID);
        }
        return packs;
    }

    @Nullable
    public static PackStruct findPackById(PackStruct[] packs, int anInt) {
        if(packs == null) {
            return null;
        }
        for (PackStruct pack : packs) {
            if(pack.packID == anInt){
                return pack;
            }
        }
        return null;
    }

    /**
     * Only a null struct is rejected here, not a struct that fails isValid; a result of null
     * therefore means dataStruct was null.
     */
    @Nullable
    public static PackIconsDataStruct getPackIconsDataStruct(PacksDataStruct dataStruct,
                                                             int desirableSize) {
        PackIconsDataStruct packIconsDataStruct = null;
        final PacksDataStruct containingDataStruct = dataStruct;
        if (containingDataStruct != null) {
            // getAppropriateBucketSize sorts packIconBuckets in place, so the struct's own array
            // is left in ascending order after this call.
            int packIconsBucketSize = getAppropriateBucketSize(
                    containingDataStruct.packIconBuckets, desirableSize);
            packIconsDataStruct = PackIconsDataStruct.getInstance(
                    containingDataStruct.packIconBaseURL,
                    packIconsBucketSize,
                    containingDataStruct.packIconPrefix,
                    containingDataStruct.packIconExtension);
        }

        sLogger.debug("getPackIconsDataStruct() returned: " +
                (packIconsDataStruct != null ? new Gson().toJson(packIconsDataStruct) : "null"));
        return packIconsDataStruct;
    }

    /**
     * The adult flag only chooses which newness flag isPackNew reads; adult packs are not filtered
     * out.
     */
    @NonNull
    public static List<PackStruct> getNewPackStructList(PacksDataStruct dataStruct,
                                                               boolean containsAdultStuff) {
        List<PackStruct> newPacks = new ArrayList<>();
        if(!isValid(dataStruct, sLogger)) {
            return newPacks;
        }
        for (PacksDataStruct.PackStruct packStruct : dataStruct.packs) {
            if (isPackNew(packStruct, containsAdultStuff)) {
                newPacks.add(packStruct);
            }
        }
        return newPacks;
    }

    /**
     * Exact, case-sensitive prefix match; the first matching media type wins.
     */
    @Nullable
    private static MediaTypeStruct findMediaTypeStructByPrefix(
            PacksDataStruct packsDataStruct, String anObject) {

        if(!isValid(packsDataStruct, sLogger)) {
            return null;
        }

        for (MediaTypeStruct mediaTypeStruct : packsDataStruct.mediaTypes) {
            if (mediaTypeStruct.prefix.equals(anObject)) {
                return mediaTypeStruct;
            }
        }

        return null;
    }

    /**
     * The emoji prefix comes from Constants.SupportedMediaType.EMOJI, and the struct is validated
     * here and again inside the lookup.
     */
    @Nullable
    public static MediaTypeStruct findEmojiMediaTypeStruct(
            PacksDataStruct packsDataStruct) {

        if(!isValid(packsDataStruct, sLogger)) {
            return null;
        }

        String emojiPrefix = Constants.SupportedMediaType.EMOJI.prefix;
        return findMediaTypeStructByPrefix(packsDataStruct, emojiPrefix);
    }

    /**
     * With containsAdultMedia true, the pack's isNewAdult flag decides; otherwise its isNew flag
     * does. A null pack is never new.
     */
    public static boolean isPackNew(PackStruct pack, boolean containsAdultMedia) {
        if (pack == null) {
            return false;
        }

        return containsAdultMedia ? pack.isNewAdult : pack.isNew;
    }

    /**
     * Returns -1 for a null type. Example: buckets {128, 256, 512} with a desirable size of 300
     * pick 512; for the emoji prefix the cap lowers this to 384, a value that need not be one of
     * the buckets.
     */
    public static int getBucket(MediaTypeStruct mediaTypeStruct) {
        if (mediaTypeStruct == null) {
            return -1;
        }

        int desirableSize = MediaDesirableSize.getDesirableSize(mediaTypeStruct.prefix);
        int bucketSize = getAppropriateBucketSize(mediaTypeStruct.buckets, desirableSize);

        // emoji buckets are capped at 384
        if (mediaTypeStruct.prefix.equals(Constants.SupportedMediaType.EMOJI.prefix)) {
            bucketSize = Math.min(bucketSize, 384);
        }

        return bucketSize;
    }

    /**
     * Sorts the caller's array ascending in place, then returns the smallest bucket at least
     * desirableSize, or the largest bucket when none is big enough. Example: {512, 64, 256} and
     * 300 give 512, and 600 also gives 512. An empty array throws ArrayIndexOutOfBoundsException
     * on the fallback line.
     */
    private static int getAppropriateBucketSize(int[] buckets, int desirableSize) {
        Arrays.sort(buckets);
        for (int bucket : buckets) {
            if (bucket >= desirableSize) {
                return bucket;
            }
        }

        return buckets[buckets.length - 1];
    }

    /**
     * Resolves the pack's mediaIDs in order; ids missing from allMedia or of an unsupported type
     * are dropped without logging.
     */
    @NonNull
    public static List<MediaStruct> getMediaStructsByPackId(PacksDataStruct packsDataStruct, int packId) {
        List<MediaStruct> mediaStructs = new ArrayList<>();
        if(!isValid(packsDataStruct, sLogger)) {
            return mediaStructs;
        }
        PackStruct pack = findPackById(packsDataStruct.packs, packId);
        if (pack == null) {
            return mediaStructs;
        }

        for (int mediaId : pack.mediaIDs) {
            MediaStruct mediaStruct = MediaContentHelper.findMediaById(packsDataStruct.allMedia, mediaId);
            if (mediaStruct != null) {
                mediaStructs.add(mediaStruct);
            }
        }
        return mediaStructs;
    }

    /**
     * No validation of the catalog is done here; output order follows the collection's iteration
     * order, and each id that cannot be resolved is only logged at debug level.
     */
    @NonNull
    public static List<MediaStruct> getMediaStructsByIds(Collection<Integer> mediaIds,
                                                         MediaStruct[] allMedia) {
        List<MediaStruct> mediaStructs = new ArrayList<>();
        for (Integer mediaId : mediaIds) {
            MediaStruct mediaStruct = findMediaById(allMedia, mediaId);
            if (mediaStruct != null) {
                mediaStructs.add(mediaStruct);
            } else {
                sLogger.debug("getMediaStructsByIds: didn't find media struct for {} media ID", mediaId);
            }
        }
        return mediaStructs;
    }

    /**
     * Returns the first entry with the id whose type is supported. A matching but unsupported
     * entry is logged and the scan continues, so a later supported entry with the same id can
     * still be returned.
     */
    @Nullable
    public static MediaStruct findMediaById(MediaStruct[] mediaStructs, int anInt) {
        if(mediaStructs == null) {
            return null;
        }
        for (MediaStruct mediaStruct : mediaStructs) {
            if (mediaStruct.mID == anInt) {
                if(Constants.SupportedMediaType.isSupported(mediaStruct)) {
                    return mediaStruct;
                }
                sLogger.debug("findMediaById: founded media is not supported {}",
                        mediaStruct.mID + " "
                                + mediaStruct.mType + " "
                                + mediaStruct.ext + " "
                                + mediaStruct.isDefault + " "
                                + mediaStruct.adult);
            }
        }
        return null;
    }

    /**
     * Result is the union of media ids from the user's owned packs, resolved against the given
     * catalog packs, plus single purchased images; the set removes ids owned both ways. A null
     * user info or pack array gives an empty set.
     */
    @NonNull
    public static Set<Integer> aggregatePurchasedMediaIds(UserInfoStruct userInfoStruct, PackStruct[] packs) {
        long start = System.currentTimeMillis();
        Set<Integer> mediaIDsSet = new HashSet<>();
        if(userInfoStruct == null || packs == null) {
            return mediaIDsSet;
        }
        if(userInfoStruct.packs != null) {
            sLogger.debug("aggregatePurchasedMediaIds: {} packs", packs.length);
        }
        if(userInfoStruct.images != null) {
            sLogger.debug("aggregatePurchasedMediaIds: {} single media", userInfoStruct.images.length);
        }
        // Replaces the empty set created above with the set built from owned packs; single images
        // are added to this returned set.
        mediaIDsSet = getMediaIdsByPackIds(userInfoStruct.packs, packs);

        // single purchased media
        if(userInfoStruct.images != null) {
            for(int imageId : userInfoStruct.images) {
                mediaIDsSet.add(imageId);
            }
        }

        sLogger.debug("aggregatePurchasedMediaIds: founded {} unique media IDs the user owns", mediaIDsSet.size());
        sLogger.debug("The user owns totally {} images", mediaIDsSet.size());

        sLogger.debug("aggregatePurchasedMediaIds: the method took {} ms",System.currentTimeMillis()-start);

        return mediaIDsSet;
    }

    /**
     * Pack ids not present in the catalog are skipped; a null id array yields an empty set.
     */
    private static Set<Integer> getMediaIdsByPackIds(int[] packIds, @NonNull PackStruct[] packs) {
        Set<Integer> mediaIds = new HashSet<>();
        if(packIds == null) {
            return mediaIds;
        }
        for(int packId : packIds) {
            PackStruct pack = findPackById(packs, packId);
            if(pack != null) {
                for (int mediaId : pack.mediaIDs) {
                    mediaIds.add(mediaId);
                }
            }
        }
        return mediaIds;
    }

    /**
     * Runs the full scan with a Cancellable that starts uncancelled.
     */
    @NonNull
    public static List<MediaStruct> getMediaStructsWithoutDownloadedImages(@NonNull List<MediaStruct> purchasedMediaStructs, int packID) {
        return getMediaStructsWithoutDownloadedImages(purchasedMediaStructs, packID, new Cancellable(false));
    }

    /**
     * Each media file is located with the same packID, so the list should hold media of one pack.
     * Cancellation is checked before every item, so cancelling mid-scan returns only the missing
     * files found so far; a null cancellable is treated as never cancelled.
     */
    @NonNull
    public static List<MediaStruct> getMediaStructsWithoutDownloadedImages(@NonNull List<MediaStruct> purchasedMediaStructs, int packID, Cancellable cancellable) {
        List<MediaStruct> notDownloadedMedia = new ArrayList<>();
        for(MediaStruct mediaStruct : purchasedMediaStructs) {

            if(cancellable != null && cancellable.isCancelled()) {
                break;
            }

            if(!FileHelper.getMediaFile(mediaStruct, packID).exists()) {
                notDownloadedMedia.add(mediaStruct);
            }
        }

        return notDownloadedMedia;
    }

    /**
     * REGULAR_MEDIA keeps only the id and EMOJIMAKER_MEDIA keeps only the file path; a null
     * category returns null silently, and any other category returns null with a warning.
     */
    @Nullable
    public static FavoriteMediaStruct createFavoriteMediaStruct(MediaUserOwns mediaFromDB) {
        if(mediaFromDB == null) {
            return null;
        }
        FavoriteMediaStruct mediaStruct = new FavoriteMediaStruct();
        mediaStruct.mCategory = mediaFromDB.getCategory();
        if(mediaStruct.mCategory == null) {
            return null;
        }
        if(mediaStruct.mCategory == SmileysCategory.REGULAR_MEDIA) {
            mediaStruct.mID = mediaFromDB.getId();
            return mediaStruct;
        }
        if(mediaStruct.mCategory == SmileysCategory.EMOJIMAKER_MEDIA) {
            mediaStruct.mImagePath = mediaFromDB.getFilePath();
            return mediaStruct;
        }
        String warningMessage = "The type " + mediaStruct.mCategory + " is not supported";
        sLogger.warn(warningMessage);
        return null;
    }

    /**
     * Same category mapping as createFavoriteMediaStruct, filling a RecentlyUsedMediaStruct
     * instead.
     */
    @Nullable
    public static RecentlyUsedMediaStruct createRecentlyUsedMediaStruct(MediaUserOwns mediaFromDB) {
        if(mediaFromDB == null) {
            return null;
        }
        RecentlyUsedMediaStruct mediaStruct = new RecentlyUsedMediaStruct();
        mediaStruct.mCategory = mediaFromDB.getCategory();
        if(mediaStruct.mCategory == null) {
            return null;
        }
        if(mediaStruct.mCategory == SmileysCategory.REGULAR_MEDIA) {
            mediaStruct.mID = mediaFromDB.getId();
            return mediaStruct;
        }
        if(mediaStruct.mCategory == SmileysCategory.EMOJIMAKER_MEDIA) {
            mediaStruct.mImagePath = mediaFromDB.getFilePath();
            return mediaStruct;
        }
        String warningMessage = "The type " + mediaStruct.mCategory + " is not supported";
        sLogger.warn(warningMessage);
        return null;
    }

    /**
     * Stores the absolute file path, which createFavoriteMediaStruct and
     * createRecentlyUsedMediaStruct later read back through getFilePath for this category. A null
     * file throws NullPointerException.
     */
    public static MediaUserOwns createEmojimakerEmoji(File emojifyFile) {
        MediaUserOwns media = new MediaUserOwns(Constants.EMOJI_OWN_ID, false, SmileysCategory.EMOJIMAKER_MEDIA);
        media.setFilePath(emojifyFile.getAbsolutePath());
        return media;
    }

    /**
     * Collects supported default media ids in first-seen order; the list contains check keeps each
     * id once, at quadratic cost in the number of default entries.
     */
    @NonNull
    public static List<Integer> aggregateDefaultMediaIds(PacksDataStruct packsDataStruct) {
        List<Integer> mediaIds = new ArrayList<>();
        if(!isValid(packsDataStruct, sLogger)) {
            return mediaIds;
        }
        for(MediaStruct mediaStruct : packsDataStruct.allMedia) {
            if(mediaStruct.isDefault && Constants.SupportedMediaType.isSupported(mediaStruct)) {
                int id = mediaStruct.mID;
                if(!mediaIds.contains(id)) {
                    mediaIds.add(id);
                }
            }
        }
        sLogger.debug("aggregateDefaultMediaIds: founded {} unique default media IDs", mediaIds.size());
        return mediaIds;
    }

    /**
     * Keeps the first occurrence of each regular media id and each emojimaker path; later repeats
     * and entries of any other category are collected for removal. Example: regular ids [5, 7, 5]
     * yield [5, 7]. An entry with a null category makes the enum switch throw
     * NullPointerException.
     */
    public static FavoriteMediaStruct[] validateFavoriteMediaStructs(FavoriteMediaStruct[] favoriteMediaStructs) {
        if(favoriteMediaStructs == null) {
            return null;
        }
        List<FavoriteMediaStruct> duplicates = new ArrayList<>();
        List<Integer> regularMediaIds = new ArrayList<>();
        List<String> emojifyPaths = new ArrayList<>();
        for(FavoriteMediaStruct mediaStruct : favoriteMediaStructs) {
            switch (mediaStruct.mCategory) {
                case REGULAR_MEDIA:
                    int mediaID = mediaStruct.mID;
                    if(regularMediaIds.contains(mediaID)) {
                        duplicates.add(mediaStruct);
                    } else {
                        regularMediaIds.add(mediaID);
                    }
                    break;
                case EMOJIMAKER_MEDIA:
                    String filePath = mediaStruct.mImagePath;
                    if(emojifyPaths.contains(filePath)) {
                        duplicates.add(mediaStruct);
                    } else {
                        emojifyPaths.add(filePath);
                    }
                    break;
                default:
                    String warningMessage = "The type " + mediaStruct.mCategory + " is not supported";
                    sLogger.warn(warningMessage);
                    duplicates.add(mediaStruct);
                    break;
            }
        }
        if(!duplicates.isEmpty()) {
            for(FavoriteMediaStruct mediaStruct : duplicates) {
                sLogger.debug("validateFavoriteMediaStructs: founded duplicate {}", mediaStruct);
                // removeElement returns a new array without the first element equal to this entry,
                // so the caller must use the returned array; the input array is not changed.
                favoriteMediaStructs = ArrayUtils.removeElement(favoriteMediaStructs, mediaStruct);
                sLogger.debug("validateFavoriteMediaStructs: duplicate was removed");
            }
        }
        return favoriteMediaStructs;
    }

    /**
     * Same deduplication as validateFavoriteMediaStructs, applied to recently-used entries, and
     * likewise returns a new array when anything is removed.
     */
    public static RecentlyUsedMediaStruct[] validateRecentlyUsedMediaStructs(RecentlyUsedMediaStruct[] recentlyUsedMediaStructs) {
        if(recentlyUsedMediaStructs == null) {
            return null;
        }
        List<RecentlyUsedMediaStruct> duplicates = new ArrayList<>();
        List<Integer> regularMediaIds = new ArrayList<>();
        List<String> emojifyPaths = new ArrayList<>();
        for(RecentlyUsedMediaStruct mediaStruct : recentlyUsedMediaStructs) {
            switch (mediaStruct.mCategory) {
                case REGULAR_MEDIA:
                    int mediaID = mediaStruct.mID;
                    if(regularMediaIds.contains(mediaID)) {
                        duplicates.add(mediaStruct);
                    } else {
                        regularMediaIds.add(mediaID);
                    }
                    break;
                case EMOJIMAKER_MEDIA:
                    String filePath = mediaStruct.mImagePath;
                    if(emojifyPaths.contains(filePath)) {
                        duplicates.add(mediaStruct);
                    } else {
                        emojifyPaths.add(filePath);
                    }
                    break;
                default:
                    String warningMessage = "The type " + mediaStruct.mCategory + " is not supported";
                    sLogger.warn(warningMessage);
                    duplicates.add(mediaStruct);
                    break;
            }
        }
        if(!duplicates.isEmpty()) {
            for(RecentlyUsedMediaStruct mediaStruct : duplicates) {
                sLogger.debug("validateRecentlyUsedMediaStructs: founded duplicate {}", mediaStruct);
                recentlyUsedMediaStructs = ArrayUtils.removeElement(recentlyUsedMediaStructs, mediaStruct);
                sLogger.debug("validateRecentlyUsedMediaStructs: duplicate was removed");
            }
        }
        return recentlyUsedMediaStructs;
    }

    /**
     * All four flag accessors synchronize on the class, so a read cannot interleave with a write
     * made through them; direct Preference calls do not take this lock.
     */
    public static synchronized boolean isPackZipDownloadedForPack(int packId) {
        return Preference.isPackZipDownloadedForPack(packId);
    }

    public static synchronized void setPackZipDownloadedForPack(int packId, boolean isDownloaded) {
        Preference.setPackZipDownloadedForPack(packId, isDownloaded);
    }

    public static synchronized boolean isPackIconsZipDownloaded() {
        return Preference.isPackIconsZipDownloaded();
    }

    public static synchronized void setPackIconsZipDownloaded(boolean isDownloaded) {
        Preference.setPackIconsZipDownloaded(isDownloaded);
    }

    /**
     * Returns every pack whose mediaIDs include the id, in catalog order, or an empty array; each
     * match copies the array to grow it by one. A null pack array throws.
     */
    @NonNull
    public static PackStruct[] getPackStructsThatContainsMediaId(PackStruct[] existingPacks, int mediaIDToBeRemoved) {
        PackStruct[] containingPackStructs = new PackStruct[0];
        for (PackStruct existingPack1 : existingPacks) {
            if (ArrayUtils.contains(existingPack1.mediaIDs, mediaIDToBeRemoved)) {
                containingPackStructs = ArrayUtils.add(containingPackStructs, existingPack1);
            }
        }
        return containingPackStructs;

    }

    /**
     * One media id within one pack, as reported by the catalog diffs; isNew is true only from
     * getNewMediaInfo.
     */
    public static class MediaInfo {
        public final int packId;
        public final int mediaId;
        public final boolean isNew;

        /**
         * The Integer id is unboxed, so a null id throws NullPointerException.
         */
        MediaInfo(int packId, Integer mediaId, boolean isNew){
            this.packId = packId;
            this.mediaId = mediaId;
            this.isNew = isNew;
        }
    }

    /**
     * For each pack in the new catalog, ids not in the old pack with the same packID are reported
     * as added. isNew is true when the old catalog has no supported entry with that id, which
     * separates media new to the catalog from media moved between packs. Example: old pack 3 holds
     * {1, 2}, new pack 3 holds {2, 4}, and 4 is absent from the old allMedia, giving MediaInfo(3,
     * 4, true).
     */
    @NonNull
    public static List<MediaInfo> getNewMediaInfo(PacksDataStruct oldPacks, PacksDataStruct newPacks) {
        List<MediaInfo> newMediaInfoList = new ArrayList<>();
        if(!isValid(oldPacks, sLogger)) {
            sLogger.debug("getNewMediaInfo: old packs data struct is not valid");
            return newMediaInfoList;
        }
        if(!isValid(newPacks, sLogger)) {
            sLogger.debug("getNewMediaInfo: new packs data struct is not valid");
            return newMediaInfoList;
        }
        for (PacksDataStruct.PackStruct newPackStruct : newPacks.packs) {
            PackStruct oldPackStruct = findPackById(oldPacks.packs, newPackStruct.packID);
            // A pack missing from the old catalog gets an empty array rather than null, because
            // findAddedMediaIds returns nothing for null and every id of a brand-new pack must
            // count as added.
            int[] oldMediaIds = oldPackStruct != null ? oldPackStruct.mediaIDs : new int[0];

            for(Integer newMediaId : findAddedMediaIds(oldMediaIds, newPackStruct.mediaIDs)) {

                // Because findMediaById ignores unsupported entries, an id present in the old
                // catalog only with an unsupported type is also marked new.
                boolean isNew = findMediaById(oldPacks.allMedia, newMediaId) == null;

                newMediaInfoList.add(new MediaInfo(newPackStruct.packID, newMediaId, isNew));

            }

        }

        sLogger.debug("getNewMediaInfo() returned: " + new Gson().toJson(newMediaInfoList));
        return newMediaInfoList;
    }

    /**
     * Returns ids in new order that are absent from old, each at most once; a null on either side
     * returns an empty list.
     */
    @NonNull
    private static Collection<Integer> findAddedMediaIds(int[] oldMediaIds, int[] newMediaIds) {
        List<Integer> addedMediaIds = new ArrayList<>();
        if(oldMediaIds == null || newMediaIds == null) {
            return addedMediaIds;
        }
        for(int newMediaId : newMediaIds) {
            if(!ArrayUtils.contains(oldMediaIds, newMediaId)) {
                if(!addedMediaIds.contains(newMediaId)) {
                    addedMediaIds.add(newMediaId);
                }
            }
        }
        return addedMediaIds;
    }


    /**
     * Mirror of getNewMediaInfo: for each old pack, ids absent from the same pack in the new
     * catalog are reported, with isNew always false. A pack dropped from the new catalog reports
     * all its ids.
     */
    @NonNull
    public static List<MediaInfo> getRemovedMediaInfo(PacksDataStruct oldPacks, PacksDataStruct newPacks) {
        List<MediaInfo> removedMediaInfoList = new ArrayList<>();
        if(!isValid(oldPacks, sLogger)) {
            sLogger.debug("getRemovedMediaInfo: old packs data struct is not valid");
            return removedMediaInfoList;
        }
        if(!isValid(newPacks, sLogger)) {
            sLogger.debug("getRemovedMediaInfo: new packs data struct is not valid");
            return removedMediaInfoList;
        }
        for(PacksDataStruct.PackStruct oldPack : oldPacks.packs) {
            PacksDataStruct.PackStruct newPack = findPackById(newPacks.packs, oldPack.packID);
            // An empty array here makes every id of a dropped pack count as removed; passing null
            // would report none.
            int[] newMediaIDs = newPack != null ? newPack.mediaIDs : new int[0];

            for(Integer mediaId : findRemovedMediaIds(oldPack.mediaIDs, newMediaIDs)) {

                removedMediaInfoList.add(new MediaInfo(oldPack.packID, mediaId, false));

            }

        }

        sLogger.debug("getRemovedMediaInfo() returned: " + new Gson().toJson(removedMediaInfoList));
        return removedMediaInfoList;
    }

    /**
     * Returns ids in old order that are absent from new, each at most once; a null on either side
     * returns an empty list.
     */
    @NonNull
    private static Collection<Integer> findRemovedMediaIds(int[] oldMediaIds, int[] newMediaIds) {
        List<Integer> removedMediaIds = new ArrayList<>();
        if(oldMediaIds == null || newMediaIds == null) {
            return removedMediaIds;
        }
        for(int oldMediaId : oldMediaIds) {
            if(!ArrayUtils.contains(newMediaIds, oldMediaId)) {
                if(!removedMediaIds.contains(oldMediaId)) {
                    removedMediaIds.add(oldMediaId);
                }
            }
        }
        return removedMediaIds;
    }

    /*
    * Returns all media IDs that became completely unavailable: if there was 1 then and now it is 0
    */
    public static int[] getCompletelyRemovedMediaIds(PacksDataStruct oldPacksData, PacksDataStruct newPacksData) {
        // If either struct fails isValid the removed list is empty, and the empty check in
        // getMediaIdsRemovedCompletely then returns early. An id removed from one pack but still
        // listed in the new allMedia is not reported.
        List<MediaInfo> removedMediaInfo = getRemovedMediaInfo(oldPacksData, newPacksData);
        int[] removedMediaIds = collectMediaIds(removedMediaInfo);
        return getMediaIdsRemovedCompletely(removedMediaIds, newPacksData);
    }

    /**
     * Keeps only removed ids that have no entry at all in the new allMedia; unlike findMediaById
     * this check ignores the media type, so an unsupported entry still counts as present.
     */
    private static int[] getMediaIdsRemovedCompletely(int[] removedMediaIds, PacksDataStruct newPacksData) {
        int[] removedCompletelyIds = new int[0];
        if(ArrayUtils.isEmpty(removedMediaIds)) {
            return removedCompletelyIds;
        }
        MediaStruct[] allMedia = newPacksData.allMedia;
        for(int mediaId : removedMediaIds) {
            boolean notFound = true;
            for(MediaStruct media : allMedia){
                if(media.mID == mediaId) {
                    notFound = false;
                    break;
                }
            }
            if(notFound) {
                removedCompletelyIds = ArrayUtils.add(removedCompletelyIds, mediaId);
            }
        }
        return removedCompletelyIds;
    }

    /**
     * Collapses the list to distinct ids in first-seen order, since one media removed from several
     * packs appears once per pack.
     */
    @NonNull
    private static int[] collectMediaIds(List<MediaInfo> mediaInfo) {
        int[] mediaIds = new int[0];
        if(mediaInfo == null) {
            return mediaIds;
        }
        for(MediaInfo mediaInfoItem : mediaInfo){
            int mediaId = mediaInfoItem.mediaId;
            if(!ArrayUtils.contains(mediaIds, mediaId))
                mediaIds = ArrayUtils.add(mediaIds, mediaId);
        }
        return mediaIds;
    }

    /**
     * Returns packs flagged isDefault in catalog order, or an empty list for an invalid struct.
     */
    @NonNull
    public static List<PackStruct> findDefaultPacks(PacksDataStruct packsDataStruct) {
        List<PackStruct> defaultPacks = new ArrayList<>();
        if(!isValid(packsDataStruct, sLogger)) {
            return defaultPacks;
        }
        for(PackStruct packStruct : packsDataStruct.packs) {
            if(packStruct.isDefault) {
                defaultPacks.add(packStruct);
            }
        }
        return defaultPacks;
    }

    /**
     * Same default-and-supported filter as aggregateDefaultMediaIds, but returns the entries
     * themselves and keeps repeated ids.
     */
    public static List<MediaStruct> findDefaultMediaStructs(PacksDataStruct packsDataStruct) {
        List<MediaStruct> defaultMediaStructs = new ArrayList<>();
        if(!isValid(packsDataStruct, sLogger)) {
            return defaultMediaStructs;
        }
        MediaStruct[] allMediaStructs = packsDataStruct.allMedia;
        if(allMediaStructs == null) {
            return defaultMediaStructs;
        }
        for(MediaStruct mediaStruct : allMediaStructs) {
            if(mediaStruct.isDefault && Constants.SupportedMediaType.isSupported(mediaStruct)) {
                defaultMediaStructs.add(mediaStruct);
            }
        }
        return defaultMediaStructs;
    }

    /**
     * A struct is usable only when it is non-null and its packs, allMedia, mediaTypes and
     * packIconBuckets arrays are all non-empty; only the first failing check is logged. The
     * elements of those arrays are not checked.
     */
    public static boolean isValid(PacksDataStruct dataStruct, Logger logger) {
        if(dataStruct == null) {
            logger.debug("Packs data struct is null");
            return false;
        }
        if(dataStruct.packs == null || dataStruct.packs.length == 0) {
            logger.debug("There is no packs in packs data struct");
            return false;
        }
        if(dataStruct.allMedia == null || dataStruct.allMedia.length == 0) {
            logger.debug("There is no media in packs data struct");
            return false;
        }
        if(dataStruct.mediaTypes == null || dataStruct.mediaTypes.length == 0) {
            logger.debug("There is no media types in packs data struct");
            return false;
        }
        if(dataStruct.packIconBuckets == null || dataStruct.packIconBuckets.length == 0) {
            logger.debug("There is no pack icon buckets in packs data struct");
            return false;
        }
        return true;
    }

    /**
     * A mutable stop flag shared between a caller and getMediaStructsWithoutDownloadedImages;
     * setting it to true ends that scan before the next item.
     */
    public static class Cancellable {
        private boolean mCancelled;

        public Cancellable(boolean cancelled) {
            mCancelled = cancelled;
        }

        public boolean isCancelled() {
            return mCancelled;
        }

        public void setCancelled(boolean cancelled) {
            mCancelled = cancelled;
        }
    }
}
