/*
 * Carries one type string, fixed at construction, and offers TYPE as a shared key name for it.
 */
package com.galrivia.emojidom.models;

public class FragmentParams {

    public static final String TYPE = "category";
    private String mType;
    public FragmentParams(String type) {
        mType = type;
    }

    public String getType() {
        return mType;
    }
}
