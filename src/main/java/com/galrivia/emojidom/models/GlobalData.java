/*
 * Forwards favorite-emoji lookups to its own DaoHelper instance; the HD sticker check returns
 * false for any index.
 */
package com.galrivia.emojidom.models;

import java.util.List;

public class GlobalData {
    public static final String TAG = "GlobalData";
    private DaoHelper mDaoHelper = new DaoHelper();

    public List<Emoji> getFavoriteEmojis() {
        return mDaoHelper.getFavoriteEmojis();
    }

    public boolean isHdStickersLoadedDb(int i) {
        return false;
    }
}
