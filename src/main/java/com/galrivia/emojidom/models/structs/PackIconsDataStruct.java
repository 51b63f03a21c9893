/*
 * Bundles the parts of a pack icon location: base URL, bucket, prefix and extension.
 */
package com.galrivia.emojidom.models.structs;

public class PackIconsDataStruct {

    public String baseURL;
    public int bucket;
    public String prefix;
    public String extension;

    /**
     * Copies the four arguments into a new instance without any checks, so null strings pass
     * straight through.
     */
    public static PackIconsDataStruct getInstance(String baseURL, int bucket, String prefix, String extension) {
        PackIconsDataStruct packIconsDataStruct = new PackIconsDataStruct();
        packIconsDataStruct.baseURL = baseURL;
        packIconsDataStruct.bucket = bucket;
        packIconsDataStruct.prefix = prefix;
        packIconsDataStruct.extension = extension;
        return packIconsDataStruct;
    }

}
