/*
 * Contract for a step that takes a PacksDataStruct and returns an adjusted one.
 */
package com.galrivia.emojidom.utils;

import com.galrivia.emojidom.models.structs.PacksDataStruct;

public interface PacksDataStructPostModifier {
    PacksDataStruct modify(PacksDataStruct packsDataStruct);
}
