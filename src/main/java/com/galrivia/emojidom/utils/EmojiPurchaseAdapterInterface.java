/*
 * Declares the selection contract for an adapter of purchasable media: click handling, switching
 * choice mode on and off, reading the checked items and their positions, and restoring a saved
 * list of checked positions.
 */
package com.galrivia.emojidom.utils;

import android.view.View;

import com.galrivia.emojidom.models.structs.PacksDataStruct;

import java.util.ArrayList;
import java.util.List;

public interface EmojiPurchaseAdapterInterface {
    void handleOnItemClick(int position, View view);
    int getCheckedItemsAmount();
    List<PacksDataStruct.MediaStruct> getCheckedItems();
    boolean isChoiceModeEnable();
    void setChoiceModeEnable(boolean isChoiceModeEnabled);
    ArrayList<Integer> getCheckedItemsPositions();
    void restoreSelection(ArrayList<Integer> checkedPositions);

}
