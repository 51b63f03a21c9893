/*
 * Gson-mapped category data: categories that each list their media ids and hidden media ids, plus
 * owned media entries with a new flag. Every toString serialises its object back to JSON with a
 * fresh Gson instance.
 */
package com.galrivia.emojidom.models.structs;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;

public class CategoriesDataStruct {

    /**
     * Arrays start empty rather than null, so loops over them work when the JSON omits a key.
     */
    public CategoryStruct[] collections = new CategoryStruct[0];
    public OwnedMediaStruct[] allMedia = new OwnedMediaStruct[0];

    @Override
    public String toString() {
        return new Gson().toJson(this);
    }

    public static class CategoryStruct {

        public int cID = -1;
        public String name = "";
        public int sourceCollection = -1;
        public boolean owned = false;

        public boolean expanded = false;

        public boolean hidden = false;

        public int[] mIDs = new int[0];
        public int[] hiddenMediaIDs = new int[0];

        @Override
        public String toString() {
            return new Gson().toJson(this);
        }

    }

    public static class OwnedMediaStruct {

        public int mID = -1;

        /**
         * The JSON key "new" is a Java keyword and cannot be a field name, hence the rename.
         */
        @SerializedName("new")
        public boolean isNew = false;

        @Override
        public String toString() {
            return new Gson().toJson(this);
        }

    }

}
