/*
 * Wraps one category struct with the user's media in that pack and arranges the media into display
 * rows of five. The expected order is setMediaUserOwns(), then setAdult(), then group(), then
 * addPlusIconIfNeeded() or handlePlusIconExistence(). group() rebuilds the rows and drops any plus
 * icon, and adding the icon needs at least one row. The plus icon is a placeholder MediaUserOwns
 * that lives only in the last grouped row, never in the flat list. The expanded flag starts from
 * the struct and is then kept locally.
 */
package com.galrivia.emojidom.models;

import android.support.annotation.NonNull;

import com.galrivia.emojidom.consts.Constants;
import com.galrivia.emojidom.models.structs.CategoriesDataStruct;
import com.galrivia.emojidom.models.structs.PacksDataStruct;

import java.util.ArrayList;
import java.util.List;

/**
 * <p>Appropriate to {@link EmojiGroup}</p>
 */

public class PackUserOwns {
    public static final int EMOJIDOM_MAKER_PACK_ID = -5;
    public static final String EMOJIDOM_MAKER_PACK_NAME = "Emojidom Maker";
    private boolean adult;
    /**
     * Read by the constructor and most getters, so it must not be null.
     */
    private final CategoriesDataStruct.CategoryStruct mCategorytruct;
    private List<MediaUserOwns> mMediaUserOwns = new ArrayList<>();
    private ArrayList<List<MediaUserOwns>> mGroupedMediaUserOwns = new ArrayList<>();
    private boolean mExpanded;

    public PackUserOwns(CategoriesDataStruct.CategoryStruct categoryStruct) {
        mCategorytruct = categoryStruct;
        mExpanded = mCategorytruct.expanded;
    }

    public int getId() {
        return mCategorytruct.cID;
    }

    /**
     * The maker pack reports -1; any other pack reports the struct's source collection.
     */
    public int getServerId() {
        return mCategorytruct.cID == EMOJIDOM_MAKER_PACK_ID ?
                -1 :
                mCategorytruct.sourceCollection;
    }

    public String getName() {
        return mCategorytruct.name;
    }

    public int[] getMediaIds() {
        return mCategorytruct.mIDs;
    }

    public int[] getHiddenMediaIds() {
        return mCategorytruct.hiddenMediaIDs;
    }

    /**
     * Rebuilds the rows from the flat list. With 12 items the rows hold 5, 5 and 2. With 0 items
     * there is a single empty row, so the grouped list is never empty after this call.
     */
    public void group() {
        mGroupedMediaUserOwns = new ArrayList<>();

        final int grid = 5; // items per row
        final int size = mMediaUserOwns.size(); // SIZE of the smileys LIST

        List<MediaUserOwns> row = new ArrayList<>();
        mGroupedMediaUserOwns.add(row);
        for (int i = 0, countInRow = 0; i < size; i++) {

            // The countInRow != 0 test keeps the very first item from opening a second row.
            if (countInRow % grid == 0 && countInRow != 0) {
                row = new ArrayList<>();
                mGroupedMediaUserOwns.add(row);
                countInRow = 0;
            }

            row.add(mMediaUserOwns.get(i));
            countInRow++;
        }
    }

    /**
     * <p>The point really is only to add the plus icon only if it's necessary and absent</p>
     */
    public void addPlusIconIfNeeded(boolean hasVisibleMedia) {
        if (isPlusIconNeeded(hasVisibleMedia) && !hasPlusIcon()) {
            addPlusIcon(mGroupedMediaUserOwns);
        }
    }

    /**
     * Unlike addPlusIconIfNeeded(), this also removes an existing icon when it is no longer
     * needed.
     */
    public void handlePlusIconExistence(boolean hasVisibleMedia) {
        boolean plusIconExistent = hasPlusIcon();
        boolean plusIconNeeded = isPlusIconNeeded(hasVisibleMedia);

        if (plusIconNeeded) {
            if (!plusIconExistent) {
                addPlusIcon(mGroupedMediaUserOwns);
            }
        } else {
            if (plusIconExistent) {
                removePlusIcon(mGroupedMediaUserOwns);
            }
        }
    }

    /**
     * Checks only the last row, since addPlusIcon() appends there and group() starts with no icon.
     */
    private boolean hasPlusIcon() {
        if (!mGroupedMediaUserOwns.isEmpty()) {
            List<MediaUserOwns> lastRow = mGroupedMediaUserOwns.get(mGroupedMediaUserOwns.size() - 1);
            for (MediaUserOwns emojiUserOwns : lastRow) {
                if (emojiUserOwns.isPlusIcon()) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Owned packs and the maker pack never get the icon. Non-adult packs always get it, and adult
     * packs only when they have visible media. For example, an adult pack with nothing visible
     * gets none.
     */
    private boolean isPlusIconNeeded(boolean hasVisibleMedia) {
        if (mCategorytruct.owned) {
            return false;
        }
        if (isEmojimaker()) {
            return false;
        }
        if (!adult || hasVisibleMedia) {
            return true;
        }
        return false;
    }

    /**
     * Reads the last row, so the grouped list must be non-empty; an empty list makes get(-1)
     * throw.
     */
    private void addPlusIcon(ArrayList<List<MediaUserOwns>> groupedMediaUserOwns) {
        MediaUserOwns plusMediaUserOwns = getEmojiForPlusIcon();
        List<MediaUserOwns> lastRow = groupedMediaUserOwns.get(groupedMediaUserOwns.size() - 1);
        // 5 matches the row width used by group(); a full last row gets the icon in a new row of
        // its own.
        if (lastRow.size() < 5) {
            lastRow.add(plusMediaUserOwns);
        } else {
            ArrayList<MediaUserOwns> newRow = new ArrayList<>(1);
            newRow.add(plusMediaUserOwns);
            groupedMediaUserOwns.add(newRow);
        }
    }

    /**
     * Removes only from the last row, and a row left empty stays in the list.
     */
    private void removePlusIcon(ArrayList<List<MediaUserOwns>> groupedMediaUserOwns) {
        if (groupedMediaUserOwns == null || groupedMediaUserOwns.isEmpty()) {
            return;
        }
        List<MediaUserOwns> lastRow = groupedMediaUserOwns.get(groupedMediaUserOwns.size() - 1);
        MediaUserOwns plusEmoji = null;
        for (MediaUserOwns emojiUserOwns : lastRow) {
            if (emojiUserOwns.isPlusIcon()) {
                plusEmoji = emojiUserOwns;
            }
        }
        if (plusEmoji != null) {
            lastRow.remove(plusEmoji);
        }
    }

    @NonNull
    private MediaUserOwns getEmojiForPlusIcon() {
        // The new entry takes its isNew value from a freshly created MediaStruct's default.
        PacksDataStruct.MediaStruct emojiInfo = new PacksDataStruct.MediaStruct();
        emojiInfo.mID = MediaUserOwns.PLUS_ICON_EMOJI_ID;
        return new MediaUserOwns(emojiInfo.mID, emojiInfo.isNew, Constants.SmileysCategory.REGULAR_MEDIA);
    }
    /**
     * Stored by reference; the grouped rows do not change until group() is called again.
     */
    public void setMediaUserOwns(List<MediaUserOwns> mediaUserOwns) {
        mMediaUserOwns = mediaUserOwns;
    }

    public List<MediaUserOwns> getMediaUserOwns() {
        return mMediaUserOwns;
    }

    /**
     * <p>Excluding plus icon</p>
     *
     * @return whether pack has visible media
     */
    public boolean hasVisibleMedia() {
        // Scans the flat list, so an icon present only in the grouped rows is not seen here.
        if (mMediaUserOwns == null || mMediaUserOwns.isEmpty()) {
            return false;
        }
        for (MediaUserOwns mediaUserOwns : mMediaUserOwns) {
            if (!mediaUserOwns.isPlusIcon()) {
                return true;
            }
        }
        return false;
    }

    public boolean isExpanded() {
        return mExpanded;
    }

    public void setExpanded(boolean expanded) {
        mExpanded = expanded;
    }

    /**
     * Returns true if any item in the flat list is flagged new.
     */
    public boolean hasNewImages() {
        List<MediaUserOwns> smileyUserOwns = getMediaUserOwns();

        for (MediaUserOwns emojiUserOwns : smileyUserOwns) {
            if (emojiUserOwns.isNew()) {
                return true;
            }
        }
        return false;
    }

    public boolean isEmojimaker() {
        return mCategorytruct.cID == EMOJIDOM_MAKER_PACK_ID;
    }

    public ArrayList<List<MediaUserOwns>> getGroupedMediaUserOwns() {
        return mGroupedMediaUserOwns;
    }

    /**
     * The same owned flag that suppresses the plus icon.
     */
    public boolean isPurchasedFully() {
        return mCategorytruct.owned;
    }

    /**
     * Read by isPlusIconNeeded(), so set it before adding or handling the icon.
     */
    public void setAdult(boolean adult) {
        this.adult = adult;
    }
}
