/*
 * User record with email, language, no-ads flag, coin balance, owned pack and image ids, and a
 * join version code.
 */
package com.galrivia.emojidom.models.structs;

public class UserInfoStruct {

    /**
     * joinedVer holds one of these three codes and starts at JOINED_VER_INVALID (0).
     */
    public static final int JOINED_VER_INVALID = 0;
    public static final int JOINED_VER_ORIGINAL_EMOJIDOM = 1;
    public static final int JOINED_VER_CURRENT_IMPLEMENTATION = 2;

    public String email = "";
    public String language = "";
    public boolean noads = false;
    public int coinsBalance = 0;
    public int[] packs = new int[0];
    public int[] images = new int[0];
    public int joinedVer = JOINED_VER_INVALID;

}
