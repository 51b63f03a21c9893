/*
 * Gson-mapped list of language strings and packs, each pack holding a string-to-string names map.
 */
package com.galrivia.emojidom.models.structs;

import java.util.HashMap;

public class PacksDataStructInbuilt {

    public String[] languages = new String[0];
    public PackStruct[] packs = new PackStruct[0];

    public static class PackStruct {

        public int packID = -1;
        /**
         * Starts as an empty map, so a lookup on a pack without names returns null instead of
         * throwing.
         */
        public HashMap<String, String> names = new HashMap<>();

    }

}
