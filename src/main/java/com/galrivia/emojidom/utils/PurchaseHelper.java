/*
 * Carries out a coin purchase against the server and brings local data in line with the reply;
 * PurchaseFlowHelper calls it from its background task. makeRequest picks the pack or emoji
 * endpoint by purchase type, and purchase stores the returned user info. On an ok status, purchase
 * also rebuilds the categories struct, expands the bought pack's category and saves the struct
 * through MediaContent. The server's status string is returned unchanged for the caller to
 * interpret.
 */
package com.galrivia.emojidom.utils;

import android.support.annotation.Nullable;

import com.galrivia.emojidom.consts.Constants;
import com.galrivia.emojidom.database.MediaContent;
import com.galrivia.emojidom.models.PurchaseForCoinsIntent;
import com.galrivia.emojidom.models.structs.CategoriesDataStruct;
import com.galrivia.emojidom.models.structs.PacksDataStruct;
import com.galrivia.emojidom.utils.network.CustomResponse;
import com.galrivia.emojidom.utils.network.HttpHelper;

import org.slf4j.Logger;

public class PurchaseHelper {
    public static final String TAG = "PurchaseHelper";

    private static Logger logger = LogUtils.getLogger(PurchaseHelper.class.getSimpleName());

    /**
     * Sends the purchase request and updates local data when it succeeds
     *
     * @param purchaseIntent - see {@link PurchaseForCoinsIntent} more info about this param
     * @param mediaContent - instance of currently used media content
     * @return - result status of the response, or "failed" if there is no response
     */
    public static String purchase(PurchaseForCoinsIntent purchaseIntent, MediaContent mediaContent) {

        // Send the purchase request to the server
        CustomResponse customResponse = makeRequest(purchaseIntent);

        // No response, from an unknown purchase type or a lack of free internal memory, is
        // reported as failed before any local data changes.
        if (customResponse == null)
            return "failed";


        // Update local user data
        Utils.updateUserData(customResponse.getUserInfoStruct(), mediaContent);


        // Purchase has been successfully finished
        String resultStatus = customResponse.getResultStatus();

        if ("ok".equals(resultStatus)) {

            // Update category struct
            CategoriesDataStruct categoriesDataStruct = mediaContent.getCategoriesDataStruct();

            categoriesDataStruct = updateCategoriesDataStruct(categoriesDataStruct, purchaseIntent, mediaContent);

            // Works on the struct returned by the update, so the expanded flag is part of what
            // gets saved next.
            expandCategory(categoriesDataStruct, purchaseIntent.getPackId());

            mediaContent.updateCategoriesDataStruct(categoriesDataStruct);

        }

        return resultStatus;
    }

    private static void expandCategory(CategoriesDataStruct categoriesDataStruct, int packId) {
        // Stops at the first category whose sourceCollection matches the pack id; if none matches,
        // the struct is left as it is.
        for (CategoriesDataStruct.CategoryStruct category : categoriesDataStruct.collections) {

            if (category.sourceCollection == packId) {

                if (!category.expanded)
                    category.expanded = true;

                break;
            }
        }
    }

    private static CategoriesDataStruct updateCategoriesDataStruct(
            CategoriesDataStruct oldCategoriesDataStruct,
            PurchaseForCoinsIntent purchaseIntent,
            MediaContent mediaContent) {

        PacksDataStruct packsDataStruct = mediaContent.getPacksData();

        CategoriesDataHelper categoriesDataHelper = new CategoriesDataHelper();

        CategoriesDataStruct updatedCategories;

        // IMAGE purchases update the struct with the bought emoji ids; every other type is handled
        // as a pack purchase.
        if (purchaseIntent.getPurchaseType() == Constants.PurchaseType.IMAGE) {

            updatedCategories = categoriesDataHelper.updateCategoriesStructWithPurchasedMedia(
                    oldCategoriesDataStruct,
                    packsDataStruct,
                    purchaseIntent.getPackId(),
                    purchaseIntent.getEmojiIds());

        } else {
            updatedCategories = categoriesDataHelper.updateCategoriesStructWithPurchasedPack(
                    oldCategoriesDataStruct,
                    packsDataStruct,
                    purchaseIntent.getPackId());
        }

        return updatedCategories;
    }

    @Nullable
    private static CustomResponse makeRequest(PurchaseForCoinsIntent intent) {
        CustomResponse customResponse = null;

        Constants.PurchaseType purchaseType = intent.getPurchaseType();

        try {
            // Both requests send the intent's total price along with the pack id or the emoji ids.
            if (purchaseType == Constants.PurchaseType.PACK) {
                customResponse = HttpHelper.buyPack(intent.getPackId(), intent.getTotalPrice());

            } else if (purchaseType == Constants.PurchaseType.IMAGE) {
                customResponse = HttpHelper.buyEmojis(intent.getEmojiIds(), intent.getTotalPrice());

            } else {
                // Any other type leaves customResponse null, which purchase turns into failed.
                logger.debug("purchase: wrong purchase type");
            }

        } catch (FileHelper.NoFreeInternalMemoryException e) {
            // The memory exception is logged and not rethrown, so it too ends as a null response.
            logger.warn("No free internal memory", e);
        }

        return customResponse;
    }

}
