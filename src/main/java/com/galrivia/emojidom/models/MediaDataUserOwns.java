/*
 * Public-field container for everything the user owns: packs, favorite and recently used media,
 * and the raw structs they come from. The instance initializer runs before any constructor.
 */
package com.galrivia.emojidom.models;

import com.galrivia.emojidom.models.structs.CategoriesDataStruct;
import com.galrivia.emojidom.models.structs.FavoriteMediaStruct;
import com.galrivia.emojidom.models.structs.RecentlyUsedMediaStruct;

import java.util.ArrayList;
import java.util.List;

/**
 * <p>Holder of (for) packs data</p>
 */

public class MediaDataUserOwns {
    public List<PackUserOwns> packsUserOwnsList;
    public List<MediaUserOwns> favoriteMediaUserOwnsList;
    public List<MediaUserOwns> recentlyUsedMediaUserOwnsList;
    public String packsDataVersion;
    public CategoriesDataStruct categoriesDataStruct;
    public FavoriteMediaStruct[] favoriteMediaStructs;
    public RecentlyUsedMediaStruct[] recentlyUsedMediaStructs;

    {

        // The three lists and the version therefore start empty rather than null, while the three
        // struct fields stay null until assigned.
        packsUserOwnsList = new ArrayList<>();
        favoriteMediaUserOwnsList = new ArrayList<>();
        recentlyUsedMediaUserOwnsList = new ArrayList<>();
        packsDataVersion = "";
    }
}
