package com.galrivia.emojidom.utils;

import com.galrivia.emojidom.models.structs.PacksDataStruct;

public class PacksDataStructPostModifierDomainChange implements PacksDataStructPostModifier {

    public static final String OLD_DOMAIN = "a.legacydata.example";
    public static final String NEW_DOMAIN = "edomdata";

    @Override
    public PacksDataStruct modify(PacksDataStruct packStruct) {
        if (packStruct == null) {
            return packStruct;
        }
        packStruct.packIconBaseURL = changeDomain(packStruct.packIconBaseURL);
        packStruct.packZipsBaseURL = changeDomain(packStruct.packZipsBaseURL);
        packStruct.packIconsZipsBaseURL = changeDomain(packStruct.packIconsZipsBaseURL);
        packStruct.defaultMediaZipsBaseURL = changeDomain(packStruct.defaultMediaZipsBaseURL);
        packStruct.giftedMediaZipsBaseURL = changeDomain(packStruct.giftedMediaZipsBaseURL);
        return packStruct;
    }

    private String changeDomain(String originalUrl) {
        if (originalUrl == null) {
            return originalUrl;
        }
        return originalUrl.replaceAll(OLD_DOMAIN, NEW_DOMAIN);
    }
}
