/*
 * One recently used media entry, with defaults of REGULAR_MEDIA, id -1 and an empty image path.
 */
package com.galrivia.emojidom.models.structs;

import com.galrivia.emojidom.consts.Constants;

public class RecentlyUsedMediaStruct {

    public Constants.SmileysCategory mCategory = Constants.SmileysCategory.REGULAR_MEDIA;
    public int mID = -1;
    public String mImagePath = "";

    @Override
    public String toString() {
        // A default instance prints RecentlyUsedMediaStruct[mCategory=REGULAR_MEDIA, mId=-1,
        // mImagePath=].
        return RecentlyUsedMediaStruct.class.getSimpleName() + "[mCategory=" + mCategory + ", mId=" + mID
                + ", mImagePath=" + mImagePath + "]";
    }

}
