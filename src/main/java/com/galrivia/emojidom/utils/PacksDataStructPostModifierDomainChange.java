/*
 * Rewrites the server addresses inside a PacksDataStruct in place. Each of the five base URLs has
 * OLD_DOMAIN swapped for NEW_DOMAIN and then has its host replaced. Each media type's baseDir only
 * gets the host replacement. The host replacement happens only when Constants.SERVER is non-null.
 * A null struct, a null URL or a null media list passes through unchanged, and modify returns the
 * same object it received.
 */
package com.galrivia.emojidom.utils;

import com.galrivia.emojidom.consts.Constants;
import com.galrivia.emojidom.models.structs.PacksDataStruct;

import org.apache.commons.lang3.StringUtils;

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
        if (packStruct.mediaTypes != null) {
            for (PacksDataStruct.MediaTypeStruct mediaType : packStruct.mediaTypes) {
                // baseDir skips the domain swap, so only its host can change.
                mediaType.baseDir = changeHost(mediaType.baseDir);
            }
        }
        return packStruct;
    }

    private String changeDomain(String originalUrl) {
        if (originalUrl == null) {
            return originalUrl;
        }
        // replaceAll treats OLD_DOMAIN as a pattern and replaces every occurrence anywhere in the
        // URL, not just in the host.
        return changeHost(originalUrl.replaceAll(OLD_DOMAIN, NEW_DOMAIN));
    }

    // points the URL at the server of the emojidom.server setting, when it is set
    private String changeHost(String url) {
        if (Constants.SERVER == null || StringUtils.isEmpty(url)) {
            return url;
        }
        return url.replaceFirst("^(https?://)?[^/]*", Constants.SERVER);
    }
}
