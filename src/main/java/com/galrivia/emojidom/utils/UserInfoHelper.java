/*
 * Compares two snapshots of user info, reporting whether any tracked field differs and which pack
 * or image ids the newer snapshot adds. isUserInfoModified checks the null cases first, then each
 * field in turn, stopping at the first difference; getNewPacks and getNewImages both delegate to
 * getNewItems.
 */
package com.galrivia.emojidom.utils;

import com.galrivia.emojidom.models.structs.UserInfoStruct;

import java.util.Arrays;

import org.apache.commons.lang3.ArrayUtils;

public class UserInfoHelper {

    /**
     * A null new snapshot counts as unchanged and a null old one as changed; the old snapshot's
     * email and language are dereferenced, so they must be non-null.
     */
    public static boolean isUserInfoModified(UserInfoStruct oldUserInfo, UserInfoStruct newUserInfo) {
        if (null == newUserInfo) {
            return false;
        }
        if (null == oldUserInfo) {
            return true;
        }
        if (!oldUserInfo.email.equals(newUserInfo.email)) {
            return true;
        }
        if (!oldUserInfo.language.equals(newUserInfo.language)) {
            return true;
        }
        if (oldUserInfo.coinsBalance != newUserInfo.coinsBalance) {
            return true;
        }
        if (oldUserInfo.joinedVer != newUserInfo.joinedVer) {
            return true;
        }
        if (oldUserInfo.noads != newUserInfo.noads) {
            return true;
        }
        if (!Arrays.equals(oldUserInfo.packs, newUserInfo.packs)) {
            return true;
        }
        if (!Arrays.equals(oldUserInfo.images, newUserInfo.images)) {
            return true;
        }
        return false;
    }

    /**
     * Both snapshots must be non-null, since their arrays are read directly.
     */
    public static int[] getNewPacks(UserInfoStruct oldUserInfo, UserInfoStruct newUserInfo) {
        return getNewItems(oldUserInfo.packs, newUserInfo.packs);
    }

    public static int[] getNewImages(UserInfoStruct oldUserInfo, UserInfoStruct newUserInfo) {
        return getNewItems(oldUserInfo.images, newUserInfo.images);
    }

    public static int[] getNewItems(int[] oldItems, int[] newItems) {
        int[] oldItemsSorted = new int[] {};
        int[] newItemsSorted = new int[] {};
        // Equal arrays, including both null, yield an empty array; a null old array returns
        // newItems itself.
        if (!Arrays.equals(oldItems, newItems)) {
            // Compare items
            if (newItems == null) {
                return oldItemsSorted;
            }
            if (oldItems == null) {
                return newItems;
            }
            // Order follows newItems and duplicates are kept: old {1,2} and new {2,3,3} give
            // {3,3}.
            for (int currentItem : newItems) {
                if (!ArrayUtils.contains(oldItems, currentItem)) {
                    oldItemsSorted = ArrayUtils.add(oldItemsSorted, currentItem);
                }
            }
            return oldItemsSorted;
        }
        return newItemsSorted;
    }
}
