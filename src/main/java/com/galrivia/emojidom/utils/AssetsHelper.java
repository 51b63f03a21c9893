/*
 * Loads bundled JSON text and default media images from the app's assets. Four public readers each
 * read one fixed file under json_data/, and the packs reader also gunzips it. Each reader logs
 * failures and elapsed time, and returns an empty string when the read fails. Default media sits
 * under default_media/<bucketID>/. containsDefaultMediaForBucket checks whether default_media
 * lists an entry named after a bucket ID. copyDefaultMediaToInternalStorageAssets copies a
 * bucket's matching files into internal storage and skips those already present. An instance holds
 * only the application context taken at construction.
 */
package com.galrivia.emojidom.utils;

import android.content.Context;
import android.content.res.AssetManager;

import com.galrivia.emojidom.models.structs.PacksDataStruct;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.zip.GZIPInputStream;

import org.apache.commons.lang3.ArrayUtils;
import org.slf4j.Logger;

public class AssetsHelper {
    /**
     * The packs data is stored gzip-compressed, so it goes through readGzippedJsonFromAsset rather
     * than readJsonFromAsset.
     */
    public static final String PACKS_DATA_JSON_FILE_NAME = "data-emojidom-apk-v1";
    public static final String LICENSE_DATA_JSON_FILE_NAME = "licenses";
    public static final String EMOJIDOM_MEDIA_NAMES_TO_OCHAT_MEDIA_IDS = "emojidom_media_names_to_ochat_media_ids.json";
    public static final String EMOJIDOM_MEDIA_ID_TO_OCHAT_MEDIA_IDS = "emojidom_premium_media_ids_to_ochat_media_ids.json";
    /**
     * Asset folder with one subfolder per bucket ID, e.g. bucket 7 is listed at default_media/7
     * (joined with the platform separator).
     */
    private static final String MEDIA_DIR = "default_media";

    private final Context mContext;
    private final Logger mLogger = LogUtils.getLogger(AssetsHelper.class.getSimpleName());
    public AssetsHelper(Context context) {
        // Storing the application context ties the helper to the app's lifetime rather than to
        // whatever context the caller passed in.
        mContext = context.getApplicationContext();
    }

    public String readPacksDataInAssets() {
        long startTime = System.currentTimeMillis();
        // Starts empty so callers get "" instead of null when the asset can't be opened or read;
        // the failure is only logged.
        String data = "";
        try {
            data = readGzippedJsonFromAsset(PACKS_DATA_JSON_FILE_NAME);
        } catch (IOException e) {
            mLogger.error("Failed to read packs data json from assets", e);
        }

        mLogger.debug("readPacksDataInAssets: reading JSON from assets took {} ms",
                (System.currentTimeMillis() - startTime));

        return data;
    }

    public String readLicensesDataInAssets() {
        long startTime = System.currentTimeMillis();
        String data = "";
        try {
            data = readJsonFromAsset(LICENSE_DATA_JSON_FILE_NAME);
        } catch (IOException e) {
            mLogger.error("Failed to read license data json from assets", e);
        }

        mLogger.debug("readLicensesDataInInAssets: reading JSON from assets took {} ms",
                (System.currentTimeMillis() - startTime));

        return data;
    }

    public String readDefaultMediaMapJson() {
        long startTime = System.currentTimeMillis();
        String data = "";
        try {
            data = readJsonFromAsset(EMOJIDOM_MEDIA_NAMES_TO_OCHAT_MEDIA_IDS);
        } catch (IOException e) {
            mLogger.error("Failed to read emojidom media names to ochat media ids data json from assets", e);
        }

        mLogger.debug("readDefaultMediaMapJson: reading JSON from assets took {} ms",
                (System.currentTimeMillis() - startTime));

        return data;
    }

    public String readEmojidomMediaIdMapToOchatMediaIdJson() {
        long startTime = System.currentTimeMillis();
        String data = "";
        try {
            data = readJsonFromAsset(EMOJIDOM_MEDIA_ID_TO_OCHAT_MEDIA_IDS);
        } catch (IOException e) {
            mLogger.error("Failed to read emojidom media ids to ochat media ids data json from assets", e);
        }

        mLogger.debug("readEmojidomMediaIdMapToOchatMediaIdJson: reading JSON from assets took {} ms",
                (System.currentTimeMillis() - startTime));

        return data;
    }

    String readJsonFromAsset(String fileName) throws IOException {
        // Asset paths are relative to the assets root, so every JSON file must sit inside
        // json_data.
        InputStream is = mContext.getAssets().open("json_data/" + fileName);
        return Utils.inputStreamToString(is);
    }

    private String readGzippedJsonFromAsset(String fileName) throws IOException {
        InputStream inputStream = mContext.getAssets().open("json_data/" + fileName);
        // Decompresses while reading; a file that isn't gzip makes the GZIPInputStream constructor
        // throw an IOException, which the calling reader catches and logs.
        InputStream gzippedJsonStream = new GZIPInputStream(inputStream);

        return Utils.inputStreamToString(gzippedJsonStream);
    }

    /**
     * Copies default media images from assets to the internal storage.
     * @param mediaStructList The list of default media for the bucket.
     * @param mediaType The type of the media data that the bucket contains.
     * @param bucketID The bucket ID that corresponds to the assets folder where
     *                 the default media is located.
     * @param bucketSubID The bucket sub ID of the directory where copied media is stored.
     * @return True if the assets contain media to copy for the bucket.
     */
    public boolean copyDefaultMediaToInternalStorageAssets(List<PacksDataStruct.MediaStruct> mediaStructList,
                                                    PacksDataStruct.MediaTypeStruct mediaType,
                                                    int bucketID,
                                                    int bucketSubID) {
        long startTime = System.currentTimeMillis();

        // A value of -1 means no bucket; any null or -1 argument returns false before the assets
        // are touched.
        if (mediaStructList == null || mediaType == null || bucketID == -1 || bucketSubID == -1) {
            return false;
        }

        AssetManager assetManager = mContext.getAssets();
        if (assetManager == null) {
            mLogger.debug("copyDefaultMediaToInternalStorageAssets: asset manager is null");
            return false;
        }

        String[] defaultFileNames = null;
        String mediaDirectoryPath = MEDIA_DIR + File.separator + bucketID;

        mLogger.debug("copyDefaultMediaToInternalStorageAssets: the path is " + mediaDirectoryPath);

        try {
            // If listing fails, defaultFileNames stays null, which ArrayUtils.isEmpty treats like
            // an empty folder, so the method returns false.
            defaultFileNames = assetManager.list(mediaDirectoryPath);
        } catch (IOException e) {
            mLogger.error("Failed to get file names in " + mediaDirectoryPath + " dir in assets.", e);
        }

        if (ArrayUtils.isEmpty(defaultFileNames)) {
            mLogger.debug("copyDefaultMediaToInternalStorageAssets: no file names");
            return false;
        }

        int copyingCounter = 0;

        for (PacksDataStruct.MediaStruct media : mediaStructList) {
            // The asset file name must equal exactly what prepareMediaFileName builds from id,
            // type and extension; any other name is reported as not found.
            String fileName = FileHelper.prepareMediaFileName(media.mID, media.mType, media.ext);

            if (ArrayUtils.contains(defaultFileNames, fileName)) {
                // The destination is keyed by bucketSubID while the source folder is keyed by
                // bucketID, so the two IDs can differ.
                File mediaFile = FileHelper.getMediaFile(media.mID, media.mType,
                        bucketSubID, media.ext);
                // Files already in storage are never overwritten and are not counted in
                // copyingCounter, so repeated calls are cheap.
                if (mediaFile.exists()) {
                    mLogger.debug("Default image {} already exists and won't be copied from assets {}",
                            fileName, mediaFile.getAbsolutePath());
                    continue;
                }

                try {
                    InputStream inputStream = assetManager.open(mediaDirectoryPath
                            + File.separator + fileName);
                    // Only successful stores are counted; a failed store or an IOException for one
                    // file doesn't stop the loop over the rest.
                    if (FileHelper.storeToFile(inputStream, mediaFile)) {
                        copyingCounter++;
                    }
                } catch (IOException e) {
                    mLogger.warn("Failed to open input stream for {} file in {} dir in assets: {}",
                            fileName, mediaDirectoryPath, e.getMessage());
                }

            } else {
                mLogger.warn("Default image {} ({}) was not found in assets", fileName, bucketID);
            }
        }

        mLogger.debug("Copying {} media with bucket {} ({}) from assets for {} media structs to the internal storage took {} ms",
                copyingCounter, bucketID, bucketSubID, mediaStructList.size(), (System.currentTimeMillis() - startTime));

        // Returns true whenever the bucket folder has files, even if nothing was copied, e.g.
        // every file already existed or no name matched.
        return true;
    }

    /**
     * Checks for media existence for the specified bucket.
     * @param bucketID The bucket ID corresponding to the assets folder
     *                 where media with the same ID is located.
     * @return True if the assets contain media for the bucket.
     */
    public boolean containsDefaultMediaForBucket(int bucketID) {
        AssetManager assetManager = mContext.getAssets();

        // Starting with an empty array means a failed listing simply yields false.
        String[] defaultFileNames = {};
        try {
            defaultFileNames = assetManager.list(MEDIA_DIR);
        } catch (IOException e) {
            mLogger.error("Failed to get file names in " + MEDIA_DIR + " dir in assets.", e);
        }

        // Matches a top-level entry named by the decimal bucket ID, e.g. bucket 12 looks for "12";
        // the folder's contents are not inspected.
        boolean contains = ArrayUtils.contains(defaultFileNames, String.valueOf(bucketID));

        mLogger.debug("containsDefaultMediaForBucket({}) returned: {}", bucketID, contains);

        return contains;
    }
}
