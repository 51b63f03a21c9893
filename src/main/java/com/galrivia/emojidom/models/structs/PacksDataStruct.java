/*
 * Gson-mapped pack catalogue, holding base URLs for media, icon and pack zips, icon naming parts
 * and media type descriptions. It also holds a language, every media item and every pack, and
 * packs refer to media through mediaIDs. Defaults are empty strings, empty arrays and -1 ids, so a
 * missing JSON key still leaves a usable value.
 */
package com.galrivia.emojidom.models.structs;

import com.google.gson.annotations.SerializedName;

public class PacksDataStruct {

    public String version = "";
    public String defaultMediaZipsBaseURL = "";
    public String giftedMediaZipsBaseURL = "";
    public String packIconsZipsBaseURL = "";
    public String packIconBaseURL = "";
    public int[] packIconBuckets = new int[0];
    public String packIconPrefix = "";
    public String packIconExtension = "";
    public String packZipsBaseURL = "";
    public MediaTypeStruct[] mediaTypes = new MediaTypeStruct[0];
    public String language = "";
    public MediaStruct[] allMedia = new MediaStruct[0];
    public PackStruct[] packs = new PackStruct[0];

    public static class MediaTypeStruct {

        public String name = "";
        public String prefix = "";
        public String baseDir = "";
        public int[] buckets = new int[0];
        public String[] extensions = new String[0];

    }

    public static class MediaStruct {

        public int mID = -1;
        /**
         * Defaults to "e" and "png" when the JSON omits mType or ext.
         */
        public String mType = "e";
        public String ext = "png";

        @SerializedName("new")
        public boolean isNew = false;

        public boolean adult = false;

        /**
         * "default", like "new", is a Java keyword, so the field is renamed and mapped back.
         */
        @SerializedName("default")
        public boolean isDefault = false;

    }

    public static class PackStruct {

        public int packID = -1;
        public String name = "";
        public int[] mediaIDs = new int[0];

        public boolean adult = false;

        @SerializedName("new")
        public boolean isNew = false;

        @SerializedName("newAdult")
        public boolean isNewAdult = false;

        @SerializedName("default")
        public boolean isDefault = false;

        /**
         * Both prices default to 0 when the JSON omits them.
         */
        public int packPrice = 0;
        public int singlePrice = 0;
    }

}
