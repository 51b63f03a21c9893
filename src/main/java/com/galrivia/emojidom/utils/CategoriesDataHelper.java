/*
 * Builds and maintains the user's category list (a CategoriesDataStruct of categories plus owned
 * media) from the pack catalog (PacksDataStruct) and the user's purchases (UserInfoStruct). Entry
 * points cover default content, rebuilding from purchases, user reordering, buying one media or a
 * whole pack, renaming, receiving new media, removing media and clearing "new" flags. Most of them
 * change the struct they are given and also return it. They share a set of layout rules, all
 * checked through isEmakerMoved and isCategoriesReordered. The Emaker category stays last unless
 * the user moved it. Hidden categories sit at the end, just before Emaker. New categories follow
 * catalog pack order unless the user has already reordered.
 */
package com.galrivia.emojidom.utils;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.google.gson.Gson;
import com.galrivia.emojidom.models.PackUserOwns;
import com.galrivia.emojidom.models.structs.CategoriesDataStruct;
import com.galrivia.emojidom.models.structs.PacksDataStruct;
import com.galrivia.emojidom.models.structs.UserInfoStruct;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.TreeMap;

import org.apache.commons.lang3.ArrayUtils;
import org.slf4j.Logger;

public class CategoriesDataHelper {

    /**
     * The only instance state, so no category data is carried between calls; each method works
     * solely on the structs passed in.
     */
    private Logger mLogger = LogUtils.getLogger(CategoriesDataHelper.class.getSimpleName());


    // CATEGORIES REORDERING

    // Categories positions in category struct array may differ from their displayed positions
    // because hidden categories are not displayed
    public CategoriesDataStruct.CategoryStruct[] moveVisibleCategory(CategoriesDataStruct.CategoryStruct[] categories,
                                                                     int fromPosition,
                                                                     int toPosition) {
        // Reorders by display position: hidden categories are split off, the visible ones are
        // moved, and the hidden ones are put back after them. Example: [A, B(hidden), C, E(Emaker
        // last)], moving visible index 0 to 1, gives visible [C, A, E] and then [C, A, B, E]. An
        // invalid toPosition is rejected inside moveCategory, so the visible order stays as it
        // was, but hidden categories are still regrouped at the end.
        if (categories == null || categories.length == 0) {
            return categories;
        }

        CategoriesDataStruct.CategoryStruct[] visibleCategories = new CategoriesDataStruct.CategoryStruct[0];
        for (CategoriesDataStruct.CategoryStruct category : categories) {
            if (!category.hidden) visibleCategories = ArrayUtils.add(visibleCategories , category);
        }

        // Only fromPosition is checked here; it must index into the visible subset, not into the
        // full array.
        if (fromPosition < 0 || fromPosition > visibleCategories.length - 1) {
            mLogger.debug("moveVisibleCategory: from position {} is invalid, visible categories length is {}", fromPosition, visibleCategories.length);
            return categories;
        }

        visibleCategories = moveCategory(visibleCategories, visibleCategories[fromPosition], toPosition);

        CategoriesDataStruct.CategoryStruct[] resultCategories = new CategoriesDataStruct.CategoryStruct[0];
        for (CategoriesDataStruct.CategoryStruct category : visibleCategories) {
            resultCategories = ArrayUtils.add(resultCategories, category);
        }

        // True when the original array ends with Emaker; in that case each hidden category is
        // inserted just before the last element, otherwise it is appended.
        boolean emakerMoved = categories[categories.length - 1].cID == PackUserOwns.EMOJIDOM_MAKER_PACK_ID;
        for (CategoriesDataStruct.CategoryStruct category : categories) {
            if (category.hidden) {
                // Recomputed per hidden category because resultCategories grows with each
                // insertion; hidden categories keep their relative order.
                int position = emakerMoved ? resultCategories.length - 1 : resultCategories.length;
                resultCategories = ArrayUtils.add(resultCategories, position, category);
            }
        }

        return resultCategories;
    }

    /**
     * Moves a category by removing its first equal element and re-inserting it at toPosition.
     * Example: [A, B, C], moving A to 2, gives [B, C] and then [B, C, A]. toPosition must lie in
     * 0..length-1, which after the removal still allows the last slot. movingCategory is expected
     * to be in the array; if it is not, nothing is removed and the result is one element longer.
     */
    CategoriesDataStruct.CategoryStruct[] moveCategory(CategoriesDataStruct.CategoryStruct[] categoryStructArray,
                                                       CategoriesDataStruct.CategoryStruct movingCategory,
                                                       int toPosition) {
        if (categoryStructArray == null || movingCategory == null || categoryStructArray.length == 0) {
            return categoryStructArray;
        }

        if (toPosition < 0 || toPosition > categoryStructArray.length - 1) {
            mLogger.debug("moveCategory: position to move category to is not valid. The position is {}, array length is {}", toPosition, categoryStructArray.length);
            return categoryStructArray;
        }

        CategoriesDataStruct.CategoryStruct[] resultArray = new CategoriesDataStruct.CategoryStruct[categoryStructArray.length];
        // Works on a copy, so the caller's array is left unchanged.
        System.arraycopy(categoryStructArray, 0, resultArray, 0, categoryStructArray.length);

        resultArray = (CategoriesDataStruct.CategoryStruct[]) ArrayUtils.removeElement(resultArray, movingCategory);
        resultArray = ArrayUtils.add(resultArray, toPosition, movingCategory);

        return resultArray;
    }


    // CATEGORIES FOR DEFAULT CONTENT

    // Returns 'null' if something went wrong
    @Nullable
    public CategoriesDataStruct createCategoriesStructForDefaultContent(PacksDataStruct packsData) {
        // Builds a category struct for a user with no purchases: one category per default pack, in
        // catalog order, then Emaker. Returns null when the catalog fails
        // MediaContentHelper.isValid.
        if (!MediaContentHelper.isValid(packsData, mLogger)) {
            return null;
        }

        long start = System.currentTimeMillis();

        List<PacksDataStruct.MediaStruct> defaultMediaStructs = MediaContentHelper.findDefaultMediaStructs(packsData);
        // The default media IDs are collected once and reused both to build allMedia and to filter
        // each pack's media.
        int[] defaultMediaIDs = new int[defaultMediaStructs.size()];
        for (int i = 0; i < defaultMediaStructs.size(); i++) {
            defaultMediaIDs[i] = defaultMediaStructs.get(i).mID;
        }

        // Owned media entries carry only the ID here, so none are flagged as new.
        CategoriesDataStruct.OwnedMediaStruct[] allMedia = new CategoriesDataStruct.OwnedMediaStruct[defaultMediaIDs.length];
        for (int i = 0; i < defaultMediaIDs.length; i++) {
            int id = defaultMediaIDs[i];

            CategoriesDataStruct.OwnedMediaStruct ownedMediaStruct = new CategoriesDataStruct.OwnedMediaStruct();
            ownedMediaStruct.mID = id;

            allMedia[i] = ownedMediaStruct;
        }

        List<PacksDataStruct.PackStruct> defaultPacks = new ArrayList<>();
        for (PacksDataStruct.PackStruct pack : packsData.packs) {
            if (pack.isDefault) defaultPacks.add(pack);
        }

        CategoriesDataStruct.CategoryStruct[] categories = new CategoriesDataStruct.CategoryStruct[defaultPacks.size()];
        for (int i = 0; i < defaultPacks.size(); i++) {
            PacksDataStruct.PackStruct defaultPack = defaultPacks.get(i);
            CategoriesDataStruct.CategoryStruct category = newCategoryStruct(defaultPack);
            // Only the pack with ID 157 is created as owned; every other default pack category
            // starts unowned.
            category.owned = defaultPack.packID == 157;

            // Owned categories get all media of the pack, others only its default media
            if (category.owned) {
                category.mIDs = defaultPack.mediaIDs;
            } else {
                // collectMediaIds keeps the pack's own order. Example: default IDs {5, 7} and pack
                // media [7, 3, 5] give [7, 5].
                category.mIDs = collectMediaIds(defaultMediaIDs, defaultPack.mediaIDs);
            }

            categories[i] = category;
        }

        // Emaker should always be last
        categories = ArrayUtils.add(categories, newEmojidomMakerCategory());

        CategoriesDataStruct categoriesData = new CategoriesDataStruct();
        categoriesData.collections = categories;
        categoriesData.allMedia = allMedia;

        mLogger.debug("createCategoriesStructForDefaultContent(): it took {} ms, created {} category structs and {} media structs",
                System.currentTimeMillis() - start,
                categories.length,
                allMedia.length);

        return categoriesData;
    }

    /**
     * Emaker is identified by cID alone; sourceCollection is left at the struct's default, so
     * lookups by source pack do not match it through this method.
     */
    @NonNull
    private CategoriesDataStruct.CategoryStruct newEmojidomMakerCategory() {
        CategoriesDataStruct.CategoryStruct emakerCategory = new CategoriesDataStruct.CategoryStruct();
        emakerCategory.cID = PackUserOwns.EMOJIDOM_MAKER_PACK_ID;
        emakerCategory.name = PackUserOwns.EMOJIDOM_MAKER_PACK_NAME;
        return emakerCategory;
    }


    // LOAD PURCHASED CATEGORIES

    public CategoriesDataStruct updateCategoriesStructWithPurchasedContent(CategoriesDataStruct categoriesData,
                                                                           PacksDataStruct packsData,
                                                                           UserInfoStruct userInfo) {
        // Rebuilds the categories from the full purchase state, reusing existing category objects
        // found by source pack, so their other fields such as hidden and name are kept. The result
        // follows catalog pack order with Emaker last; any order the user chose in categoriesData
        // is not carried over. Returns the input unchanged when userInfo is null or lists no packs
        // and no images.
        long timeStart = System.currentTimeMillis();

        if (userInfo == null) {
            return categoriesData;
        }

        boolean packsExist = userInfo.packs != null && userInfo.packs.length > 0;
        boolean imagesExist = userInfo.images != null && userInfo.images.length > 0;
        if (!packsExist && !imagesExist) {
            return categoriesData;
        }

        // Collect all media IDs user has purchased and the ones given by default
        Collection<Integer> purchasedMediaIDs = collectPurchasedMediaIds(packsData, userInfo);
        Collection<Integer> defaultMediaIDs = collectDefaultMediaIds(packsData);

        // Collect IDs of all media user owns
        CategoriesDataStruct.OwnedMediaStruct[] allMedia = new CategoriesDataStruct.OwnedMediaStruct[0];
        // Iterating the catalog keeps allMedia in catalog order; an ID counts as owned if it is
        // default or was purchased directly or through a bought pack.
        for (PacksDataStruct.MediaStruct mediaStruct : packsData.allMedia) {
            int mID = mediaStruct.mID;
            if (defaultMediaIDs.contains(mID) || purchasedMediaIDs.contains(mID)) {
                CategoriesDataStruct.OwnedMediaStruct ownedMediaStruct = new CategoriesDataStruct.OwnedMediaStruct();
                ownedMediaStruct.mID = mID;
                allMedia = ArrayUtils.add(allMedia, ownedMediaStruct);
            }
        }

        // Add currently owned media to the categories they belong
        CategoriesDataStruct.CategoryStruct[] categories = new CategoriesDataStruct.CategoryStruct[0];
        for (PacksDataStruct.PackStruct pack : packsData.packs) {
            // Reused categories are changed in place, so the old struct sees the new mIDs too.
            CategoriesDataStruct.CategoryStruct category = findCategoryForSourcePack(pack, categoriesData);

            // Owned categories should have all media from source pack and should not be modified.
            // This case should be first to ensure all media been added to the purchased category.
            if (isPackPurchasedFully(pack, userInfo)) {
                if (category == null) {
                    category = newCategoryStruct(pack);
                }
                category.owned = true;
                // The category shares the catalog's array; every method here replaces mIDs with a
                // new array rather than writing into it, so the catalog is not altered.
                category.mIDs = pack.mediaIDs;
            }
            // For default packs and packs with purchased media, create the category if it's missing
            // and fill it with currently owned media
            else if (packHasPurchasedMedia(userInfo, pack) || pack.isDefault) {
                if (category == null) {
                    category = newCategoryStruct(pack);
                }
                // Rebuilds mIDs from scratch in pack order, so media no longer owned drop out of a
                // reused category.
                category.mIDs = collectMediaIdsForCategory(pack, defaultMediaIDs, purchasedMediaIDs);
            }

            // A pack that is neither bought, partly bought nor default keeps its old category if
            // one exists, unchanged; otherwise it gets none.
            if (category != null) {
                categories = ArrayUtils.add(categories, category);
            }
        }

        // Adding Emaker
        CategoriesDataStruct.CategoryStruct emakerCategory = null;
        if (categoriesData != null) {
            // The loop does not break, so if several categories carry the Emaker ID, the last one
            // is reused.
            for (CategoriesDataStruct.CategoryStruct categoryStruct : categoriesData.collections) {
                if (categoryStruct.cID == PackUserOwns.EMOJIDOM_MAKER_PACK_ID) {
                    emakerCategory = categoryStruct;
                }
            }
        }
        // Existing Emaker category is reused, otherwise a new one is created
        if (emakerCategory == null) {
            emakerCategory = newEmojidomMakerCategory();
        }
        // Emaker is always appended last here, whatever position it had before.
        categories = ArrayUtils.add(categories, emakerCategory);

        CategoriesDataStruct categoriesDataStruct = new CategoriesDataStruct();
        categoriesDataStruct.collections = categories;
        categoriesDataStruct.allMedia = allMedia;

        mLogger.debug("updateCategoriesStructWithPurchasedContent(): it took {} ms, created {} category structs and {} media structs",
                System.currentTimeMillis() - timeStart,
                categories.length,
                allMedia.length);

        return categoriesDataStruct;
    }

    // KEEP CATEGORIES IN THEIR ORDER

    public CategoriesDataStruct reorderCategories(CategoriesDataStruct newData,
                                                  CategoriesDataStruct oldData,
                                                  PacksDataStruct packsData) {
        // Applies the order of newData to the contents of oldData: oldData's category objects are
        // rearranged to follow newData's cIDs, and oldData is changed and returned. Nothing
        // happens unless newData departs from catalog order or its last entry is not Emaker.
        // Example: catalog [1, 2, 3], newData [3, 1, E], oldData [1, 2, 3, E] gives [3, 1, E] and
        // then 2 inserted before E, so [3, 1, 2, E].
        if (newData == null || oldData == null || !MediaContentHelper.isValid(packsData, mLogger)) {
            return oldData;
        }

        long timeStart = System.currentTimeMillis();

        List<Integer> packIDs = getPackIds(packsData);
        // Entries with sourceCollection -1 are kept in this list but skipped by the comparison.
        List<Integer> categoriesSourceCollectionIds = getSourceCategoryIds(newData);

        boolean isEmakerMoved = newData.collections.length > 0 &&
                newData.collections[newData.collections.length - 1].cID != PackUserOwns.EMOJIDOM_MAKER_PACK_ID;
        boolean isCategoriesReordered = isEmakerMoved || isCategoriesReordered(packIDs, categoriesSourceCollectionIds);
        if (!isCategoriesReordered) {
            return oldData;
        }

        CategoriesDataStruct.CategoryStruct[] oldCategories = oldData.collections;
        CategoriesDataStruct.CategoryStruct[] newCategories = new CategoriesDataStruct.CategoryStruct[0];
        for (CategoriesDataStruct.CategoryStruct newCategory : newData.collections) {
            // Matching is by cID, so categories present only in newData are not added; only
            // oldData's objects end up in the result.
            for (CategoriesDataStruct.CategoryStruct oldCategory : oldCategories) {
                if (oldCategory.cID == newCategory.cID) {
                    newCategories = ArrayUtils.add(newCategories, oldCategory);
                }
            }
        }

        // Add categories that have not been found in 'newData.collections' after the reordered ones
        int lastPosition = isEmakerMoved ? newCategories.length : newCategories.length - 1;
        for (CategoriesDataStruct.CategoryStruct oldCategory : oldCategories) {
            if (!ArrayUtils.contains(newCategories, oldCategory)) {
                newCategories = ArrayUtils.add(newCategories, lastPosition, oldCategory);
                lastPosition++;
            }
        }

        oldData.collections = newCategories;
        mLogger.debug("reorderCategories(): it took {} ms for {} categories",
                System.currentTimeMillis() - timeStart,
                oldData.collections.length);

        return oldData;
    }


    // BUYING A SINGLE EMOJI

    // packID can be '-1'
    public CategoriesDataStruct updateCategoriesStructWithPurchasedMedia(CategoriesDataStruct categoriesData,
                                                                         PacksDataStruct packsData,
                                                                         int packID,
                                                                         int[] boughtIDs) {
        // Records the purchase of single media from one pack. It ensures the pack has a visible
        // category holding the bought IDs in pack order, adds them to allMedia without the new
        // flag, and copies them into every other category whose pack contains them. packID -1, an
        // empty boughtIDs array or an unknown pack leaves the data as it was.
        long timeStart = System.currentTimeMillis();

        if (categoriesData == null ||
                !MediaContentHelper.isValid(packsData, mLogger)) {
            mLogger.debug("updateCategoriesStructWithPurchasedMedia: packs data or categories data is not invalid");
            return categoriesData;
        }
        if (packID == -1 || boughtIDs == null || boughtIDs.length == 0) {
            mLogger.debug("updateCategoriesStructWithPurchasedMedia: wrong parameters related to purchased media");
            return categoriesData;
        }

        // Hidden category positions may be invalid after reordering.
        // Fix this, before continuing
        validateHiddenCategoryPositions(categoriesData, packsData);

        // Adding category for pack if it's not present yet
        CategoriesDataStruct.CategoryStruct category = findCategoryForSourcePackId(categoriesData.collections, packID);
        PacksDataStruct.PackStruct sourcePack = MediaContentHelper.findPackById(packsData.packs, packID);

        if (sourcePack == null) {
            mLogger.debug("updateCategoriesStructWithPurchasedContent: failed to find pack by ID {}", packID);
            return categoriesData;
        }

        if (category == null) {
            mLogger.debug("updateCategoriesStructWithPurchasedMedia: there is no category for source pack with ID {}, category will be created", packID);
            category = newCategoryStruct(sourcePack);
            categoriesData.collections = addPurchasedCategory(categoriesData.collections, category, packsData.packs);

            // Add media of this pack the user already owns to the created category
            int[] allMediaUserOwns = collectMediaIdsUserOwns(categoriesData.allMedia);
            for (int id : sourcePack.mediaIDs) {
                if (ArrayUtils.contains(allMediaUserOwns, id)) {
                    mLogger.debug("updateCategoriesStructWithPurchasedMedia: added media {} the user already owns to the created category with source ID {}", id, category.sourceCollection);
                    if (!ArrayUtils.contains(category.mIDs, id)) { // just in case
                        category.mIDs = ArrayUtils.add(category.mIDs, id);
                    }
                }
            }
        }

        // Ensure category is visible
        category.hidden = false;

        // Add bought media to the category in the order they have in the source pack
        TreeMap<Integer, Integer> ids = new TreeMap<>();
        // Keys are positions in the source pack, so the TreeMap yields the bought IDs in pack
        // order. Example: pack [4, 9, 2], bought [2, 4] gives keys {0: 4, 2: 2} and appends 4 then
        // 2. IDs not in the pack share key -1, sort first, and only the last of them survives.
        for (int id : boughtIDs) {
            ids.put(ArrayUtils.indexOf(sourcePack.mediaIDs, id), id);
        }
        int[] addedIDs = new int[0];
        for (int id : ids.values()) {
            if (!ArrayUtils.contains(category.mIDs, id)) {
                category.mIDs = ArrayUtils.add(category.mIDs, id);
            }
            // addedIDs includes IDs the category already had, so other categories are still
            // checked for them.
            addedIDs = ArrayUtils.add(addedIDs, id);
        }
        mLogger.debug("updateCategoriesStructWithPurchasedMedia: added media {} the user bought to the category.", new Gson().toJson(boughtIDs));
        mLogger.debug("The result category is {}", category);

        // Adding missed media to user's media collection
        categoriesData.allMedia = addMedia(categoriesData.allMedia, packsData, boughtIDs, false);

        addMediaToOtherCategoriesIfNeeded(categoriesData, packsData, addedIDs);

        mLogger.debug("updateCategoriesStructWithPurchasedMedia: method calling took {} ms, the user owns {} media",
                System.currentTimeMillis() - timeStart,
                categoriesData.allMedia.length);

        return categoriesData;
    }

    /**
     * Media can belong to several packs; each category whose source pack contains a bought ID gets
     * it appended at the end if missing. Categories whose sourceCollection matches no pack are
     * skipped.
     */
    private void addMediaToOtherCategoriesIfNeeded(CategoriesDataStruct categoriesData,
                                                   PacksDataStruct packsData,
                                                   int[] boughtIDs) {
        // Bought media may belong to other packs too, so add it to their categories as well
        for (CategoriesDataStruct.CategoryStruct cat : categoriesData.collections) {
            PacksDataStruct.PackStruct pack = MediaContentHelper.findPackById(packsData.packs, cat.sourceCollection);
            if (pack != null) {
                for (int mediaId : boughtIDs) {
                    if (ArrayUtils.contains(pack.mediaIDs, mediaId) && !ArrayUtils.contains(cat.mIDs, mediaId)) {
                        cat.mIDs = ArrayUtils.add(cat.mIDs, mediaId);
                        mLogger.debug("addMediaToOtherCategoriesIfNeeded: media {} was additionally added to category {}",
                                mediaId,
                                cat.sourceCollection);
                    }
                }
            }
        }
    }


    // BUYING AN ENTIRE PACK

    public CategoriesDataStruct updateCategoriesStructWithPurchasedPack(CategoriesDataStruct categoriesData,
                                                                        PacksDataStruct packsData,
                                                                        int packID) {
        // Records the purchase of a whole pack. The pack's category, created if missing, is marked
        // owned, made visible and given the pack's full media list. Those media are then added to
        // allMedia and to other categories whose packs share them.
        long timeStart = System.currentTimeMillis();

        if (categoriesData == null ||
                !MediaContentHelper.isValid(packsData, mLogger)) {
            mLogger.debug("updateCategoriesStructWithPurchasedPack: packs data or categories data is not invalid");
            return categoriesData;
        }

        // Hidden category positions may be invalid after reordering.
        // Fix this, before continuing
        validateHiddenCategoryPositions(categoriesData, packsData);

        // Unlike the single-media path, hidden positions are already regrouped before this
        // parameter check, so a -1 call can still reorder the collection.
        if (packID == -1) {
            mLogger.debug("updateCategoriesStructWithPurchasedPack: wrong parameters related to purchased media");
            return categoriesData;
        }

        // Adding category for pack if it's not present yet
        CategoriesDataStruct.CategoryStruct category = findCategoryForSourcePackId(categoriesData.collections, packID);
        PacksDataStruct.PackStruct sourcePack = MediaContentHelper.findPackById(packsData.packs, packID);

        if (sourcePack == null) {
            mLogger.debug("updateCategoriesStructWithPurchasedPack: failed to find pack by ID {}", packID);
            return categoriesData;
        }

        if (category == null) {
            mLogger.debug("updateCategoriesStructWithPurchasedPack: there is no category for source pack with ID {}, category will be created", packID);
            category = newCategoryStruct(sourcePack);
            // Add created category to the categories collection
            categoriesData.collections = addPurchasedCategory(categoriesData.collections, category, packsData.packs);
        }

        category.owned = true;
        // Replaces any partial list, so media the category had that are not in the pack are
        // dropped.
        category.mIDs = sourcePack.mediaIDs;

        // Ensure category is visible
        category.hidden = false;

        // Adding missed media to user's media collection
        categoriesData.allMedia = addMedia(categoriesData.allMedia, packsData, category.mIDs, false);

        addMediaToOtherCategoriesIfNeeded(categoriesData, packsData, category.mIDs);

        mLogger.debug("updateCategoriesStructWithPurchasedPack: method calling took {} ms, the user owns {} media",
                System.currentTimeMillis() - timeStart,
                categoriesData.allMedia.length);

        return categoriesData;
    }

    // If categories are reordered or Emaker is moved, all hidden categories
    // are moved to the end (before Emaker if it is still last)
    private void validateHiddenCategoryPositions(CategoriesDataStruct categoriesData, PacksDataStruct packsData) {
        // Does nothing when there are no hidden categories or the layout still follows catalog
        // order with Emaker last. Example of a regroup: [A, H1, B, H2, E] becomes [A, B, E], then
        // [A, B, H1, E], then [A, B, H1, H2, E].
        if (categoriesData.collections == null || packsData.packs == null) {
            return;
        }

        boolean isHiddenCategoryExists = false;
        for (CategoriesDataStruct.CategoryStruct category : categoriesData.collections) {
            if (category.hidden) {
                isHiddenCategoryExists = true;
                break;
            }
        }

        if (!isHiddenCategoryExists) {
            return;
        }

        boolean isCategoriesReordered = isEmakerMoved(categoriesData.collections) ||
                isCategoriesReordered(packsData.packs, categoriesData.collections);

        if (!isCategoriesReordered) {
            return;
        }

        CategoriesDataStruct.CategoryStruct[] hiddenCategories = new CategoriesDataStruct.CategoryStruct[0];
        for (CategoriesDataStruct.CategoryStruct category : categoriesData.collections) {
            if (category.hidden) hiddenCategories = ArrayUtils.add(hiddenCategories, category);
        }

        categoriesData.collections = ArrayUtils.removeElements(categoriesData.collections, hiddenCategories);
        // Recomputed after removal, because a hidden category that sat after Emaker made Emaker
        // look moved; once it is removed Emaker may be last again.
        boolean isEmakerMoved = isEmakerMoved(categoriesData.collections);
        for (CategoriesDataStruct.CategoryStruct hiddenCategory : hiddenCategories) {
            int position = isEmakerMoved ? categoriesData.collections.length : categoriesData.collections.length - 1;
            categoriesData.collections = ArrayUtils.add(categoriesData.collections, position, hiddenCategory);
        }
    }

    /**
     * Inserts a new category. In a reordered layout it goes at the end, before Emaker if Emaker is
     * last. Otherwise it goes at the slot matching its pack's catalog position. An empty array is
     * treated as not reordered, so the category lands at index 0.
     */
    private CategoriesDataStruct.CategoryStruct[] addPurchasedCategory(CategoriesDataStruct.CategoryStruct[] categoriesArray,
                                                                       CategoriesDataStruct.CategoryStruct newCategory,
                                                                       PacksDataStruct.PackStruct[] packsArray) {
        boolean isEmakerMoved = categoriesArray.length > 0 &&
                categoriesArray[categoriesArray.length - 1].cID != PackUserOwns.EMOJIDOM_MAKER_PACK_ID;
        boolean isCategoriesReordered = isEmakerMoved || isCategoriesReordered(packsArray, categoriesArray);

        if (isCategoriesReordered) {
            int position = isEmakerMoved ? categoriesArray.length : categoriesArray.length - 1;
            return ArrayUtils.add(categoriesArray, position, newCategory);
        } else {
            int newPosition = getPositionToAddCategory(categoriesArray, newCategory, packsArray);
            return ArrayUtils.add(categoriesArray, newPosition, newCategory);
        }
    }

    /**
     * Returns the count of existing categories whose packs precede the new category's pack in the
     * catalog. Example: catalog [10, 20, 30, 40], categories from 10 and 40, new 30 gives map {0:
     * 10, 2: 30, 3: 40}, so the count is 1. Sources absent from the catalog all map to key -1, so
     * only one of them is counted. Categories with source -1 are ignored.
     */
    private int getPositionToAddCategory(CategoriesDataStruct.CategoryStruct[] categories,
                                         CategoriesDataStruct.CategoryStruct newCategory,
                                         PacksDataStruct.PackStruct[] packs) {
        List<Integer> categoryIDs = new ArrayList<>();
        for (CategoriesDataStruct.CategoryStruct category : categories) {
            int collection = category.sourceCollection;
            if (collection == -1) {
                continue;
            }
            categoryIDs.add(collection);
        }

        List<Integer> packIDs = new ArrayList<>();
        for (PacksDataStruct.PackStruct pack : packs) {
            packIDs.add(pack.packID);
        }

        TreeMap<Integer, Integer> categoriesMap = new TreeMap<>();
        // Collection of source packs IDs of all user's owned categories
        for (int collection : categoryIDs) {
            int packNumber = packIDs.indexOf(collection);
            categoriesMap.put(packNumber, collection);
        }
        // Now place the category we are trying to add here
        categoriesMap.put(packIDs.indexOf(newCategory.sourceCollection), newCategory.sourceCollection);

        int counter = 0;
        for (int positionKey : categoriesMap.keySet()) {
            Integer sourcePackID = categoriesMap.get(positionKey);
            // Compares by value because the int side forces unboxing of sourcePackID.
            if (sourcePackID == newCategory.sourceCollection) {
                break;
            }
            counter++;
        }

        return counter;
    }

    /**
     * Adds IDs not yet owned, flagged new only when isNew is set, then rebuilds the array in
     * catalog media order. The rebuild keeps only IDs found in packsData.allMedia, and only the
     * first entry per ID. A duplicate ID in mediaIDs is therefore appended twice but survives
     * once. ownedMedia must be non-null.
     */
    private CategoriesDataStruct.OwnedMediaStruct[] addMedia(CategoriesDataStruct.OwnedMediaStruct[] ownedMedia,
                                                             PacksDataStruct packsData,
                                                             int[] mediaIDs,
                                                             boolean isNew) {
        // Collect all media user owns before this method call
        int[] allUserMedia = collectMediaIdsUserOwns(ownedMedia);

        List<Integer> addedMediaIDs = new ArrayList<>();
        // First it's necessary to add media not present in user's collection
        for (int mediaID : mediaIDs) {
            if (!ArrayUtils.contains(allUserMedia, mediaID)) {
                CategoriesDataStruct.OwnedMediaStruct mediaStruct = new CategoriesDataStruct.OwnedMediaStruct();
                mediaStruct.mID = mediaID;
                // Media is marked as new only when requested
                if (isNew) mediaStruct.isNew = true;
                ownedMedia = ArrayUtils.add(ownedMedia, mediaStruct);
                addedMediaIDs.add(mediaID);
            }
        }

        mLogger.debug("addMedia: added {} out of {}", new Gson().toJson(addedMediaIDs), new Gson().toJson(mediaIDs));

        // Order media structures according to packs data media order
        CategoriesDataStruct.OwnedMediaStruct[] finalOwnedMediaStructs = new CategoriesDataStruct.OwnedMediaStruct[0];
        for (PacksDataStruct.MediaStruct mediaStruct : packsData.allMedia) {
            int id = mediaStruct.mID;
            for (CategoriesDataStruct.OwnedMediaStruct ownedStruct : ownedMedia) {
                if (ownedStruct.mID == id) {
                    finalOwnedMediaStructs = ArrayUtils.add(finalOwnedMediaStructs, ownedStruct);
                    break;
                }
            }
        }

        return finalOwnedMediaStructs;
    }

    /**
     * Flattens owned media structs to their IDs in array order; the argument must be non-null.
     */
    @NonNull
    private int[] collectMediaIdsUserOwns(CategoriesDataStruct.OwnedMediaStruct[] allMediaStruct) {
        int[] ids = new int[0];
        for (CategoriesDataStruct.OwnedMediaStruct mediaStruct: allMediaStruct) {
            ids = ArrayUtils.add(ids, mediaStruct.mID);
        }
        return ids;
    }

    /**
     * Categories count as reordered unless each tracked source pack appears strictly later in the
     * catalog than the previous one. Example: catalog [10, 20, 30] and categories [10, 30, 20]
     * give indices 0, 2, 1; 1 <= 2, so the result is true. A source missing from the catalog has
     * index -1 and also gives true, as does a repeated source.
     */
    private boolean isCategoriesReordered(List<Integer> sourcePackIDs, List<Integer> categoriesSourceCollectionIds) {
        int previousPackIndexInSourcePackIDs = -1;
        for (Integer collectionID : categoriesSourceCollectionIds) {
            if (collectionID == -1 || collectionID == PackUserOwns.EMOJIDOM_MAKER_PACK_ID) {
                continue;
            }

            int currentCategoryPackIndex = sourcePackIDs.indexOf(collectionID);

            if (currentCategoryPackIndex <= previousPackIndexInSourcePackIDs) {
                return true;
            }

            previousPackIndexInSourcePackIDs = currentCategoryPackIndex;
        }
        return false;
    }

    /**
     * Public array-based variant: drops sources of -1 and compares the rest against catalog pack
     * order via the list-based check, which also skips Emaker.
     */
    public boolean isCategoriesReordered(PacksDataStruct.PackStruct[] sourcePacks,
                                         CategoriesDataStruct.CategoryStruct[] categoriesStructs) {
        List<Integer> sourceCollectionsIDs = new ArrayList<>();
        for (CategoriesDataStruct.CategoryStruct category : categoriesStructs) {
            int collection = category.sourceCollection;
            if (collection == -1) {
                continue;
            }
            sourceCollectionsIDs.add(collection);
        }

        List<Integer> sourcePackIDs = new ArrayList<>();
        for (PacksDataStruct.PackStruct pack : sourcePacks) {
            sourcePackIDs.add(pack.packID);
        }

        return isCategoriesReordered(sourcePackIDs, sourceCollectionsIDs);
    }

    /**
     * Keeps every category's sourceCollection, including -1, in category order.
     */
    private List<Integer> getSourceCategoryIds(CategoriesDataStruct newData) {
        List<Integer> packIDs = new ArrayList<>();
        for (CategoriesDataStruct.CategoryStruct newCategory : newData.collections) {
            packIDs.add(newCategory.sourceCollection);
        }
        return packIDs;
    }

    /**
     * Catalog pack IDs in catalog order, used as the reference order for reorder checks.
     */
    private List<Integer> getPackIds(PacksDataStruct packData) {
        List<Integer> sourcePackIDs = new ArrayList<>();
        for (PacksDataStruct.PackStruct pack : packData.packs) {
            sourcePackIDs.add(pack.packID);
        }
        return sourcePackIDs;
    }

    /**
     * A HashSet, so the contains checks during the rebuild do not scan a list.
     */
    @NonNull
    private Collection<Integer> collectDefaultMediaIds(PacksDataStruct packsData) {
        // List of media IDs marked as default
        Collection<Integer> defaultMediaIDs = new HashSet<>();
        PacksDataStruct.MediaStruct[] allMedia = packsData.allMedia;
        for (PacksDataStruct.MediaStruct mediaStruct : allMedia) {
            if (mediaStruct.isDefault) defaultMediaIDs.add(mediaStruct.mID);
        }
        return defaultMediaIDs;
    }

    /**
     * Union of directly bought images and every media of each bought pack; bought pack IDs missing
     * from the catalog add nothing.
     */
    private Collection<Integer> collectPurchasedMediaIds(PacksDataStruct packsData, UserInfoStruct userInfo) {
        // List of media IDs that user has purchased
        Set<Integer> purchasedMediaIDs = new HashSet<>();

        if (userInfo.images != null) {
            for (int id : userInfo.images) {
                purchasedMediaIDs.add(id);
            }
        }

        if (userInfo.packs != null) {
            for (int purchasedPackID : userInfo.packs) {
                PacksDataStruct.PackStruct pack = MediaContentHelper.findPackById(packsData.packs, purchasedPackID);
                if (pack != null) {
                    for (int id : pack.mediaIDs) {
                        purchasedMediaIDs.add(id);
                    }
                }
            }
        }

        return purchasedMediaIDs;
    }

    /**
     * cID and sourceCollection both take the pack ID, so pack-based categories can be found by
     * either field.
     */
    @NonNull
    private CategoriesDataStruct.CategoryStruct newCategoryStruct(PacksDataStruct.PackStruct packStruct) {
        CategoriesDataStruct.CategoryStruct newCategory = new CategoriesDataStruct.CategoryStruct();
        newCategory.cID = packStruct.packID;
        newCategory.name = packStruct.name;
        newCategory.sourceCollection = packStruct.packID;
        return newCategory;
    }

    /**
     * Filters mediaIDs down to those in sourceMediaIDs, keeping mediaIDs' order and any duplicates
     * it has.
     */
    private int[] collectMediaIds(int[] sourceMediaIDs, int[] mediaIDs) {
        int[] finalMediaIDs = new int[0];
        for (int id : mediaIDs) {
            if (ArrayUtils.contains(sourceMediaIDs, id)) finalMediaIDs = ArrayUtils.add(finalMediaIDs, id);
        }
        return finalMediaIDs;
    }

    /**
     * Purchased media are always kept, while default media are kept only when the pack itself is
     * default; the output follows the pack's media order.
     */
    private int[] collectMediaIdsForCategory(PacksDataStruct.PackStruct sourcePack,
                                             Collection<Integer> defaultMediaIDs,
                                             Collection<Integer> purchasedMediaIDs) {
        int[] mediaIDs = new int[0];
        for (int mediaID : sourcePack.mediaIDs) {
            if (purchasedMediaIDs.contains(mediaID)) {
                mediaIDs = ArrayUtils.add(mediaIDs, mediaID);
            }
            else if (sourcePack.isDefault && defaultMediaIDs.contains(mediaID)){
                mediaIDs = ArrayUtils.add(mediaIDs, mediaID);
            }
        }
        return mediaIDs;
    }

    /**
     * Null-tolerant wrapper: a null pack or null categories data simply means no category.
     */
    @Nullable
    private CategoriesDataStruct.CategoryStruct findCategoryForSourcePack(PacksDataStruct.PackStruct pack,
                                                                          CategoriesDataStruct categoriesData) {
        if (pack == null || categoriesData == null) return null;
        return findCategoryForSourcePackId(categoriesData.collections, pack.packID);
    }

    /**
     * Returns the first category whose sourceCollection equals packID, or null when none matches
     * or the array is null.
     */
    @Nullable
    private CategoriesDataStruct.CategoryStruct findCategoryForSourcePackId(CategoriesDataStruct.CategoryStruct[] categories,
                                                                            int packID) {
        if (categories == null) return null;
        for (CategoriesDataStruct.CategoryStruct category : categories) {
            if (category.sourceCollection == packID) return category;
        }
        return null;
    }

    /**
     * A pack counts as fully purchased only when its ID is listed in userInfo.packs; owning all
     * its media one by one does not count.
     */
    private boolean isPackPurchasedFully(PacksDataStruct.PackStruct pack, UserInfoStruct userInfo) {
        if (pack == null || userInfo == null || userInfo.packs == null) return false;
        return ArrayUtils.contains(userInfo.packs, pack.packID);
    }

    /**
     * True as soon as any single image the user bought belongs to this pack.
     */
    private boolean packHasPurchasedMedia(UserInfoStruct userInfo, PacksDataStruct.PackStruct pack) {
        if (pack == null || pack.mediaIDs == null) return false;
        if (userInfo == null || userInfo.images == null) return false;

        boolean packHasMedia = false;
        for (int userMediaID: userInfo.images) {
            if (ArrayUtils.contains(pack.mediaIDs, userMediaID)) {
                packHasMedia = true;
                break;
            }
        }

        return packHasMedia;
    }

    // CATEGORY NAMES UPDATE

    @Nullable
    public CategoriesDataStruct updateCategoryNames(CategoriesDataStruct categoriesData,
                                                    PacksDataStruct packsData) {
        // Copies each category's name from the first catalog pack with the same ID as its
        // sourceCollection. Unlike most methods here, invalid input yields null rather than the
        // input unchanged.
        if (!MediaContentHelper.isValid(packsData, mLogger)) return null;
        if (categoriesData == null || categoriesData.collections == null) return null;

        for (CategoriesDataStruct.CategoryStruct category : categoriesData.collections) {
            PacksDataStruct.PackStruct sourcePack = null;
            for (PacksDataStruct.PackStruct packStruct : packsData.packs) {
                if (packStruct.packID == category.sourceCollection) {
                    sourcePack = packStruct;
                    break;
                }
            }
            // Categories without a source pack keep their name
            if (sourcePack != null) {
                category.name = sourcePack.name;
            }
        }

        return categoriesData;
    }


    // NEW MEDIA RECEIVED

    public CategoriesDataStruct updateCategoriesDataStructWithNewMedia(List<MediaContentHelper.MediaInfo> mediaInfos,
                                                                       UserInfoStruct userInfo,
                                                                       CategoriesDataStruct categoriesData,
                                                                       PacksDataStruct packsData) {
        // Applies newly received media. Each media is placed in its pack's category, which is
        // created only for default packs, when the user owns it. It is then added to allMedia with
        // the media info's new flag. Finally owned media are spread to every other category whose
        // pack contains them.
        if (categoriesData == null || userInfo == null || !MediaContentHelper.isValid(packsData, mLogger)) {
            return categoriesData;
        }

        mLogger.debug("updateCategoriesDataStructWithNewMedia: added media info: {}", new Gson().toJson(mediaInfos));

        mLogger.debug("updateCategoriesDataStructWithNewMedia: before update: {}",
                catStructToStringShortenedVer(categoriesData));

        for (MediaContentHelper.MediaInfo mediaInfo : mediaInfos) {
            CategoriesDataStruct.CategoryStruct category = findCategoryForSourcePackId(categoriesData.collections, mediaInfo.packId);

            if (category == null) {
                // A missing category is created only for default packs
                PacksDataStruct.PackStruct pack = MediaContentHelper.findPackById(packsData.packs, mediaInfo.packId);
                // Media of a non-default pack without a category is skipped entirely, even if it
                // was bought.
                if (pack == null || !pack.isDefault ) {
                    continue;
                }
                category = newCategoryStruct(pack);
                // The category is inserted before ownership is checked, so a default pack whose
                // media is not owned can be left with an empty category.
                categoriesData.collections = addPurchasedCategory(categoriesData.collections, category, packsData.packs);
            }

            // Default media of default packs counts as owned even if it's not in user's info
            boolean purchasedMediaExists = userInfo.images != null && ArrayUtils.contains(userInfo.images, mediaInfo.mediaId);
            boolean purchasedPackExists = userInfo.packs != null && ArrayUtils.contains(userInfo.packs, mediaInfo.packId);
            boolean isDefaultPackMedia = false;
            PacksDataStruct.PackStruct pack = MediaContentHelper.findPackById(packsData.packs, mediaInfo.packId);
            if (pack != null && pack.isDefault) {
                PacksDataStruct.MediaStruct media = MediaContentHelper.findMediaById(packsData.allMedia, mediaInfo.mediaId);
                if (media != null) {
                    isDefaultPackMedia = media.isDefault;
                }
            }
            // Owned means bought as an image, bought with its whole pack, or marked default inside
            // a default pack.
            if (purchasedMediaExists || purchasedPackExists || isDefaultPackMedia) {
                if (!ArrayUtils.contains(category.mIDs, mediaInfo.mediaId)) {
                    category.mIDs = ArrayUtils.add(category.mIDs, mediaInfo.mediaId);
                    mLogger.debug("updateCategoriesDataStructWithNewMedia: media {} was added to category {}",
                            mediaInfo.mediaId,
                            category.cID);
                }

                boolean mediaIsPresent = false;
                for (CategoriesDataStruct.OwnedMediaStruct mediaStruct : categoriesData.allMedia) {
                    if (mediaStruct.mID == mediaInfo.mediaId) {
                        mediaIsPresent = true;
                        break;
                    }
                }
                // When the ID is already owned, addMedia and its catalog-order rebuild are
                // skipped, and the existing entry's isNew flag is left alone.
                if (!mediaIsPresent) {
                    categoriesData.allMedia = addMedia(categoriesData.allMedia, packsData, new int[]{mediaInfo.mediaId}, mediaInfo.isNew);
                }
            }
        }

        checkForHandlingMediaDuplicatesUserOwns(categoriesData, packsData, userInfo);

        mLogger.debug("updateCategoriesDataStructWithNewMedia: after update: {}",
                catStructToStringShortenedVer(categoriesData));

        return categoriesData;
    }

    /**
     * Log helper: collections are written as full JSON, while owned media are reduced to an ID
     * list to keep the line short.
     */
    @NonNull
    public String catStructToStringShortenedVer(CategoriesDataStruct categoriesData) {
        if (categoriesData == null) {
            return "null";
        }
        StringBuilder result = new StringBuilder();
        result
                .append("Collections: ")
                .append(new Gson().toJson(categoriesData.collections))
                .append("\n")
                .append("All media: ")
                .append(allMediaToStringShortenedVer(categoriesData.allMedia));
        return result.toString();
    }

    /**
     * Returns null for a null array; otherwise a JSON array of the IDs in their stored order.
     */
    @Nullable
    private String allMediaToStringShortenedVer(CategoriesDataStruct.OwnedMediaStruct[] allMedia) {
        if (allMedia == null) {
            return null;
        }
        int[] ids = new int[0];
        for (CategoriesDataStruct.OwnedMediaStruct mediaStruct : allMedia) {
            ids = ArrayUtils.add(ids, mediaStruct.mID);
        }
        return new Gson().toJson(ids);
    }

    /**
     * Builds the set of media the user bought, directly or through packs, and appends each to
     * every existing category whose source pack contains it. No category is created, and default
     * media not listed in userInfo are not spread.
     */
    private void checkForHandlingMediaDuplicatesUserOwns(CategoriesDataStruct categoriesData,
                                                         PacksDataStruct packsData,
                                                         UserInfoStruct userInfo) {
        if (userInfo == null) {
            mLogger.debug("checkForHandlingMediaDuplicatesUserOwns: provided user info is null");
            return;
        }
        if (!MediaContentHelper.isValid(packsData, mLogger)) {
            mLogger.debug("checkForHandlingMediaDuplicatesUserOwns: packs data is not valid");
            return;
        }

        Set<Integer> userOwnedMedia = new HashSet<>();
        if (userInfo.images != null) {
            for (int mediaID : userInfo.images) {
                userOwnedMedia.add(mediaID);
            }
        }
        if (userInfo.packs != null) {
            for (int packID : userInfo.packs) {
                PacksDataStruct.PackStruct user_pack = MediaContentHelper.findPackById(packsData.packs, packID);
                if (user_pack != null) {
                    for (int mediaID : user_pack.mediaIDs) {
                        userOwnedMedia.add(mediaID);
                    }
                }
            }
        }

        // Owned media is added to the categories of all packs containing it
        for (int userOwnerMediaID : userOwnedMedia) {
            for (PacksDataStruct.PackStruct packStruct : packsData.packs) {
                if (ArrayUtils.contains(packStruct.mediaIDs, userOwnerMediaID)) {
                    CategoriesDataStruct.CategoryStruct category = findCategoryForSourcePackId(categoriesData.collections, packStruct.packID);
                    if (category != null && !ArrayUtils.contains(category.mIDs, userOwnerMediaID)) {
                        category.mIDs = ArrayUtils.add(category.mIDs, userOwnerMediaID);
                        mLogger.debug("checkForHandlingMediaDuplicatesUserOwns: added media {} to category {}",
                                userOwnerMediaID,
                                category.cID);
                    }
                }
            }
        }
    }


    /**
     * Clears isNew on every owned media; the IDs that had it are gathered only for the log.
     */
    @Nullable
    public CategoriesDataStruct clearNewStates(CategoriesDataStruct categoriesData) {
        if (categoriesData == null) {
            mLogger.debug("clearNewStates: categories data struct is null");
            return categoriesData;
        }

        if (categoriesData.allMedia == null) {
            mLogger.debug("clearNewStates: categories data has no media");
            return categoriesData;
        }

        Set<Integer> newMediaIds = new HashSet<>();
        for (CategoriesDataStruct.OwnedMediaStruct ownedMedia : categoriesData.allMedia) {
            if (ownedMedia.isNew) {
                newMediaIds.add(ownedMedia.mID);
            }
            ownedMedia.isNew = false;
        }

        if (newMediaIds.isEmpty()) {
            mLogger.debug("clearNewStates: there was no media marked as new");
        } else {
            mLogger.debug("clearNewStates: new state was dropped for {} media with IDs {}",
                    newMediaIds.size(),
                    new Gson().toJson(newMediaIds));
        }

        return categoriesData;
    }

    // MEDIA REMOVED

    public CategoriesDataStruct updateCategoriesDataStructWithRemovedMediaUserOwns(List<MediaContentHelper.MediaInfo> mediaInfos,
                                                                                    UserInfoStruct userInfo,
                                                                                    CategoriesDataStruct categoriesData,
                                                                                    PacksDataStruct packsData) {
        // Processes removed media in three passes, and the order matters. First each media leaves
        // the category of its pack. Then it leaves allMedia only if no category still holds it.
        // Last, categories left empty are dropped. The existence check must run after all
        // removals, so that an ID listed under several packs is judged after it has left each of
        // them.
        if (categoriesData == null || userInfo == null || !MediaContentHelper.isValid(packsData, mLogger)) {
            return categoriesData;
        }

        mLogger.debug("updateCategoriesDataStructWithRemovedMediaUserOwns: added media info: {}", new Gson().toJson(mediaInfos));

        mLogger.debug("updateCategoriesDataStructWithRemovedMediaUserOwns: before update: {}",
                catStructToStringShortenedVer(categoriesData));

        for (MediaContentHelper.MediaInfo mediaInfo : mediaInfos) {
            removeMediaFromCategory(categoriesData, mediaInfo);
        }

        // Remove media from all media if it doesn't exist in any category
        for (MediaContentHelper.MediaInfo mediaInfo : mediaInfos) {
            boolean isExistsInAnyCategory = isMediaExistsInAnyCategory(categoriesData, mediaInfo);
            if (!isExistsInAnyCategory) {
                removeFromAllMedia(categoriesData, mediaInfo);
            }
        }

        // Removes categories left empty
        for (MediaContentHelper.MediaInfo mediaInfo : mediaInfos) {
            removeEmptyCategory(categoriesData, mediaInfo);
        }

        mLogger.debug("updateCategoriesDataStructWithNewMedia: after update: {}",
                catStructToStringShortenedVer(categoriesData));

        return categoriesData;
    }

    /**
     * Only the category of the media's own pack is checked; ArrayUtils.isEmpty treats a null mIDs
     * as empty too.
     */
    private void removeEmptyCategory(CategoriesDataStruct categoriesData, MediaContentHelper.MediaInfo mediaInfo) {
        CategoriesDataStruct.CategoryStruct[] allCategories = categoriesData.collections;
        CategoriesDataStruct.CategoryStruct category = findCategoryForSourcePackId(allCategories, mediaInfo.packId);
        if (category == null) {
            return;
        }

        if (ArrayUtils.isEmpty(category.mIDs)) {
            categoriesData.collections = ArrayUtils.removeElement(allCategories, category);
        }
    }

    /**
     * Removes the first owned entry with this ID; nothing happens when it is not owned.
     */
    private void removeFromAllMedia(CategoriesDataStruct categoriesData, MediaContentHelper.MediaInfo mediaInfo) {
        CategoriesDataStruct.OwnedMediaStruct[] allMedia = categoriesData.allMedia;
        CategoriesDataStruct.OwnedMediaStruct ownedMedia = null;
        for (CategoriesDataStruct.OwnedMediaStruct media : allMedia) {
            if (media.mID == mediaInfo.mediaId) {
                ownedMedia = media;
                break;
            }
        }
        if (ownedMedia != null) {
            categoriesData.allMedia = ArrayUtils.removeElement(allMedia, ownedMedia);
        }
    }

    /**
     * Scans every category, hidden ones included, for the media ID.
     */
    private boolean isMediaExistsInAnyCategory(CategoriesDataStruct categoriesData, MediaContentHelper.MediaInfo mediaInfo) {
        boolean isExistsInAnyCategory = false;
        for (CategoriesDataStruct.CategoryStruct category : categoriesData.collections) {
            if (ArrayUtils.contains(category.mIDs, mediaInfo.mediaId)) {
                isExistsInAnyCategory = true;
                break;
            }
        }
        return isExistsInAnyCategory;
    }

    /**
     * Removes the first occurrence of the ID from both the visible and hidden media lists of the
     * pack's category.
     */
    private void removeMediaFromCategory(CategoriesDataStruct categoriesData, MediaContentHelper.MediaInfo mediaInfo) {
        CategoriesDataStruct.CategoryStruct category = findCategoryForSourcePackId(categoriesData.collections, mediaInfo.packId);
        if (category == null) {
            return;
        }

        category.mIDs = ArrayUtils.removeElement(category.mIDs, mediaInfo.mediaId);
        category.hiddenMediaIDs = ArrayUtils.removeElement(category.hiddenMediaIDs, mediaInfo.mediaId);
    }


    /**
     * Log helper producing entries such as "Cats(12)", with hidden categories wrapped as
     * "[Dogs(15)]"; null entries are skipped, and a null array gives an empty JSON list.
     */
    @NonNull
    public static String getCategoriesShortenedInfo(CategoriesDataStruct.CategoryStruct[] categories) {
        ArrayList<String> result = new ArrayList<>();
        if (categories != null) {
            for (CategoriesDataStruct.CategoryStruct category : categories) {
                if (category == null) continue;
                String categoryString = category.name + "(" + category.cID + ")";
                if (category.hidden) categoryString = "[" + categoryString + "]";
                result.add(categoryString);
            }
        }
        return new Gson().toJson(result);
    }

    /**
     * True only for a non-empty array whose last category is not Emaker; null or empty arrays give
     * false.
     */
    private boolean isEmakerMoved(CategoriesDataStruct.CategoryStruct[] categories) {
        boolean isEmakerMoved = categories != null && categories.length > 0
                && categories[categories.length - 1].cID != PackUserOwns.EMOJIDOM_MAKER_PACK_ID;
        mLogger.debug("isEmakerMoved() returned: " + isEmakerMoved);
        return isEmakerMoved;
    }
}
