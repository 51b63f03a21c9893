package com.galrivia.emojidom.utils;

import android.support.annotation.NonNull;

import com.galrivia.emojidom.models.structs.PacksDataStruct;

import org.apache.commons.lang3.StringUtils;

public class MediaUrlsProvider {

    /**
     * Private constructor; the class is used only through its static methods.
     */
    private MediaUrlsProvider() { }

    public static String prepareUrlForMedia(String mediaResBaseUrl, int packId, String mediaType,
                                            int mediaId, String ext) {
        String builtUrl = new StringBuilder(mediaResBaseUrl)
                .append("/")
                .append(packId)
                .append("/")
                .append(mediaType)
                .append(mediaId)
                .append(".")
                .append(ext)
                .toString();
        if(!builtUrl.contains("http://") && !builtUrl.contains("https://")) {
            return "http://" + builtUrl;
        }
        return builtUrl;
    }

    /**
     * Takes the type, id and extension from the media entry and delegates to the string overload.
     */
    public static String prepareUrlForMedia(PacksDataStruct.MediaStruct mediaStruct,
                                            String resBaseURL,
                                            int packID) {
        return prepareUrlForMedia(resBaseURL, packID, mediaStruct.mType, mediaStruct.mID, mediaStruct.ext);
    }


    /**
     * Example: pack 7, version 2 gives the normalized base followed by "7/p2.gz".
     */
    public static String prepareUrlForPackZip(String resBaseURL,
                                              int packID,
                                              int packVersion) {
        return prepareBaseUrl(resBaseURL) +
                packID +
                "/p" +
                packVersion +
                ".gz";
    }


    /**
     * The icons archive name carries only the version, so one archive holds the icons of every
     * pack.
     */
    public static String prepareUrlForPackIconsZip(String resBaseURL, int packIconsVersionAv) {
        return prepareBaseUrl(resBaseURL) +
                "emojidom-packIcons-" +
                packIconsVersionAv +
                ".gz";
    }

    public static String prepareUrlForDefaultMediaZip(String resBaseURL, int version) {
        return prepareBaseUrl(resBaseURL) +
                "emojidom-default-media-" +
                version +
                ".gz";
    }

    public static String prepareUrlForGiftedMediaZip(String resBaseURL, int points) {
        return prepareBaseUrl(resBaseURL) +
                "emojidom-giftedMedia-" +
                points +
                ".gz";
    }

    /**
     * A null or empty base is returned unchanged, so concatenating callers then produce URLs
     * beginning with "null" or with the bare file name.
     */
    @NonNull
    public static String prepareBaseUrl(String mediaResBaseUrl) {
        if(StringUtils.isEmpty(mediaResBaseUrl)) {
            return mediaResBaseUrl;
        }
        // Inspects the final character; a missing trailing slash is added so that callers can
        // append a file name directly.
        String urlHasSlashInTheEnd = mediaResBaseUrl.substring(mediaResBaseUrl.length() - 1);
        if(!"/".equals(urlHasSlashInTheEnd)) {
            mediaResBaseUrl = mediaResBaseUrl + "/";
        }
        if(!mediaResBaseUrl.contains("http://") && !mediaResBaseUrl.contains("https://")) {
            return "http://" + mediaResBaseUrl;
        }
        return mediaResBaseUrl;
    }
}
