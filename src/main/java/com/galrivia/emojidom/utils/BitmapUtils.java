/*
 * Downloads media images, pack icons and zip archives into local files over URLConnection, and
 * picks a suitable size from a list of available sizes. Each public download method builds its URL
 * with MediaUrlsProvider and its target file with FileHelper. It then opens a connection with the
 * app user agent and 15-second connect and read timeouts, and streams the body to disk with
 * FileHelper.storeToFile. On an IOException the partly written file is deleted, so a later call
 * downloads it again instead of reusing a broken file. Media and pack icon downloads report their
 * state to the application's ImageDownloadManager, which the pack icon path also uses to skip an
 * icon already being fetched.
 */
package com.galrivia.emojidom.utils;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.galrivia.emojidom.MyApplication;
import com.galrivia.emojidom.models.structs.PacksDataStruct;
import com.galrivia.emojidom.utils.network.HttpHelperBase;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;

public class BitmapUtils {
    private static final Logger sLogger = LogUtils.getLogger(BitmapUtils.class
                                                                     .getSimpleName());
    //size of a byte buffer for downloading content
    private static final int IO_BUFFER_SIZE = 4 * 1024;
    /**
     * Pixel size used for HD images; downloadHdImageToShareIfNeeded looks for and fetches media at
     * this size.
     */
    public static final int EMOJIDOM_MAKER_SIZE = 384;
    private static final int CONTENT_DOWNLOAD_TIMEOUT_SECONDS = 15;

    /**
     * Reads the whole response body into memory and returns it as bytes; IOExceptions propagate to
     * the caller, and both streams are closed quietly either way.
     */
    @Nullable
    private static byte[] downloadByteArray(@NonNull final String urlString) throws IOException {
        InputStream in = null;
        BufferedOutputStream out = null;

        try {
            URLConnection urlConnection = new URL(urlString).openConnection();
            HttpHelperBase.addUserAgent(urlConnection);
            // 15 seconds becomes 15000 ms; the same value is used for the connect timeout and for
            // the read timeout.
            final int downloadTimeout = (int) TimeUnit.SECONDS
                    .toMillis(CONTENT_DOWNLOAD_TIMEOUT_SECONDS);
            urlConnection.setConnectTimeout(downloadTimeout);
            urlConnection.setReadTimeout(downloadTimeout);

            in = urlConnection.getInputStream();
            in = new BufferedInputStream(in, IO_BUFFER_SIZE);
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            out = new BufferedOutputStream(baos, IO_BUFFER_SIZE);
            copy(in, out);
            // Pushes the last bytes held in the BufferedOutputStream into baos before toByteArray;
            // without it up to IO_BUFFER_SIZE bytes could be missing from the result.
            out.flush();
            return baos.toByteArray();
        } finally {
            IOUtils.closeQuietly(in);
            IOUtils.closeQuietly(out);
        }
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] b = new byte[IO_BUFFER_SIZE];
        int read;
        // read returns -1 only at end of stream, and each chunk is written with its actual length,
        // so a short final read is copied exactly.
        while ((read = in.read(b)) != -1) {
            out.write(b, 0, read);
        }
    }

    /**
     * @return the smallest available size not less than the demanded one; if nothing is found,
     * the largest available size is returned
     */
    public static int getMostAppropriateSize(int[] availableSizes, int demandedSize) {
        // Sorts the caller's array in place, so the caller's order changes; an empty array throws
        // ArrayIndexOutOfBoundsException on the next line.
        Arrays.sort(availableSizes);
        // Holds a size value, starting at the largest size as the fallback. Example: {256, 64,
        // 128} with demand 100 sorts to {64, 128, 256} and returns 128; with demand 512 nothing
        // matches, so it returns 256.
        int sizeIndex = availableSizes[availableSizes.length - 1];
        for (int availableSize : availableSizes) {
            if (availableSize >= demandedSize) {
                sizeIndex = availableSize;
                break;
            }
        }
        return sizeIndex;
    }

    public static void downloadAndSavePackIcon(final int packId,
                               final String baseUrl, final int demandedSize,
                               final String iconNamePart, final String fileFormat,
                               String additionalUserAgent) {
        String urlString = MediaUrlsProvider.prepareUrlForMedia(baseUrl,
                                                                demandedSize, iconNamePart, packId,
                                                                fileFormat);
        File file = FileHelper.getPackIconFile(packId, iconNamePart, fileFormat, demandedSize);
        // Downloads only when FileHelper gives a file and that file is not yet on disk; the
        // download result is discarded.
        if (file != null) {
            if (!file.exists()) {
                downloadAndSavePackIcon(urlString, file, packId, additionalUserAgent);
            }
        }
    }

    @Nullable
    public static File downloadAndSaveMedia(@NonNull final PacksDataStruct.MediaStruct emoji,
                                            int mediaSize,
                                            String baseUrl) {
        // Same download without an extra user agent part.
        return downloadAndSaveMedia(emoji, mediaSize, baseUrl, null);
    }

    public static File downloadAndSaveMedia(@NonNull final PacksDataStruct.MediaStruct emoji,
                                            int mediaSize,
                                            String baseUrl,
                                            @Nullable String additionalUserAgent) {
        sLogger.debug("downloadAndSaveMedia() called.");
        File file = FileHelper.getMediaFile(emoji.mID, emoji.mType, mediaSize, emoji.ext);
        // An existing file is returned as is, without checking its content.
        if (!file.exists()) {
            String urlString = MediaUrlsProvider.prepareUrlForMedia(baseUrl, mediaSize,
                                                                    emoji.mType, emoji.mID, emoji.ext);
            boolean isSuccess = downloadAndSaveMedia(urlString, file, emoji.mID, additionalUserAgent);
            // storeToFile can report failure without throwing, which may leave a partial file;
            // deleting it keeps the exists check above from treating it as complete on the next
            // call.
            if (!isSuccess && file.exists()) {
                sLogger.debug("File downloading failed, the file is corrupted, try to delete "
                                      + file);
                FileHelper.deleteFile(file);
            }
            sLogger.debug("downloadAndSaveMedia() is success: " + isSuccess);
            return isSuccess ? file : null;
        } else {
            sLogger.debug("File for media {} already exists, it won't be downloaded", emoji.mID);
            return file;
        }
    }

    private static boolean downloadAndSaveMedia(String urlString, File fileName, int mediaId,
                                                String additionalUserAgent) {
        sLogger.debug("downloadAndSaveMedia() called with: " +
                              "url = [" + urlString + "], file = [" + fileName + "]"
                + ", userAgentTrail = [" + additionalUserAgent + "]");
        // Stays true only if storeToFile reports success; any IOException sets it to false.
        boolean result = true;
        URLConnection urlConnection;
        final ImageDownloadManager imageDownloadManager = MyApplication.getInstance()
                .getImageDownloadManager();
        try {
            URL url = new URL(urlString);
            urlConnection = url.openConnection();
            HttpHelperBase.addUserAgent(urlConnection, additionalUserAgent);
            final int downloadTimeout = (int) TimeUnit.SECONDS
                    .toMillis(CONTENT_DOWNLOAD_TIMEOUT_SECONDS);
            urlConnection.setConnectTimeout(downloadTimeout);
            urlConnection.setReadTimeout(downloadTimeout);
            // The progress flag is set just before reading and cleared both after the store and in
            // the catch, so an IOException does not leave the media marked as downloading.
            imageDownloadManager.changeMediaDownloadProgressState(mediaId, true);
            InputStream inputStream = urlConnection.getInputStream();
            result = FileHelper.storeToFile(inputStream, fileName);
            imageDownloadManager.changeMediaDownloadProgressState(mediaId, false);
        } catch (IOException e) {
            sLogger.error("Could not load Bitmap from: " + urlString + " error: ", e);
            result = false;
            imageDownloadManager.changeMediaDownloadProgressState(mediaId, false);
            if (fileName != null && fileName.exists()) {
                boolean isFileDeleted = FileHelper.deleteFile(fileName);
                sLogger.debug("File deleted: " + isFileDeleted);
            }
        }
        return result;
    }

    private static boolean downloadAndSavePackIcon(String urlString, File fileName, int packId,
                                                   String additionalUserAgent) {
        sLogger.debug("downloadAndSavePackIcon() called with: " +
                              "url = [" + urlString + "], file = [" + fileName + "]");
        boolean result = true;
        URLConnection urlConnection;
        final ImageDownloadManager imageDownloadManager = MyApplication.getInstance()
                .getImageDownloadManager();
        // A second request for an icon that is already downloading returns false at once, without
        // touching the file.
        if (imageDownloadManager.isPackIconDownloadInProgress(packId)) {
            sLogger.debug("downloadAndSavePackIcon: pack icon {} downloading is already in" +
                                  " progress", packId);
            return false;
        }

        try {
            URL url = new URL(urlString);
            urlConnection = url.openConnection();
            HttpHelperBase.addUserAgent(urlConnection, additionalUserAgent);
            final int downloadTimeout = (int) TimeUnit.SECONDS
                    .toMillis(CONTENT_DOWNLOAD_TIMEOUT_SECONDS);
            urlConnection.setConnectTimeout(downloadTimeout);
            urlConnection.setReadTimeout(downloadTimeout);
            // Marks the icon as in progress, which makes concurrent calls for the same packId hit
            // the check above.
            imageDownloadManager.changePackIconDownloadProgressState(packId, true);
            InputStream inputStream = urlConnection.getInputStream();
            result = FileHelper.storeToFile(inputStream, fileName);
            imageDownloadManager.changePackIconDownloadProgressState(packId, false);
        } catch (IOException e) {
            sLogger.error("Could not load Bitmap from: " + urlString + " error: ", e);
            result = false;
            if (fileName != null && fileName.exists()) {
                boolean isFileDeleted = FileHelper.deleteFile(fileName);
                sLogger.debug("File deleted: " + isFileDeleted);
            }
            imageDownloadManager.changePackIconDownloadProgressState(packId, false);
        }
        return result;
    }

    /**
     * Returns the local HD file for the media, downloading it if needed. It returns null if the
     * packs data is invalid, the ID is unknown, the emoji media type is missing, or the download
     * fails.
     */
    @Nullable
    public static File downloadHdImageToShareIfNeeded(int mediaId) {

        PacksDataStruct packsDataStruct = MyApplication.getInstance().getMediaContent().getPacksData();
        if (!MediaContentHelper.isValid(packsDataStruct, sLogger)) {
            sLogger.debug("downloadHdImageToShareIfNeeded: packs data struct is not valid");
            return null;
        }

        PacksDataStruct.MediaStruct emoji = MediaContentHelper
                .findMediaById(packsDataStruct.allMedia, mediaId);
        if (emoji == null) {
            sLogger.debug("downloadHdImageToShareIfNeeded: didn't find media struct by ID " + mediaId);
            return null;
        }

        // Checked before the media type lookup, so an existing HD file is returned even without
        // that struct.
        File file = FileHelper.getMediaFile(emoji, EMOJIDOM_MAKER_SIZE);
        if (file.exists()) {
            sLogger.debug("downloadHdImageToShareIfNeeded: HD sticker for media {} exists", mediaId);
            return file;
        }

        PacksDataStruct.MediaTypeStruct emojiTypeStruct = MediaContentHelper
                .findEmojiMediaTypeStruct(packsDataStruct);
        if (emojiTypeStruct == null) {
            sLogger.debug("downloadHdImageToShareIfNeeded: emoji media type struct is null");
            return null;
        }

        // The emoji media type's baseDir is used as the URL base, while the media's own type and
        // extension fill in the rest of the URL.
        return downloadAndSaveMedia(emoji, EMOJIDOM_MAKER_SIZE, emojiTypeStruct.baseDir);
    }

    public static boolean downloadAndSavePacksZip(String baseUrl, int mediaSize, int packId, @NonNull File file) {
        // The wrappers below time the call only for the debug log; the result is that of
        // downloadAndSaveZipFile.
        long startTimeMillis = System.currentTimeMillis();
        String urlString = MediaUrlsProvider.prepareUrlForPackZip(baseUrl, mediaSize, packId);
        sLogger.debug("downloadAndSavePacksZip() called, the url is: " + urlString);
        boolean result = downloadAndSaveZipFile(file, urlString);
        sLogger.debug("Downloading and saving pack {} zip file took {} ms",
                packId, (System.currentTimeMillis() - startTimeMillis));
        return result;
    }

    public static boolean downloadAndSavePackIconsZip(String baseUrl, int mediaSize, @NonNull File file) {
        long startTimeMillis = System.currentTimeMillis();
        String urlString = MediaUrlsProvider.prepareUrlForPackIconsZip(baseUrl, mediaSize);
        sLogger.debug("downloadAndSavePackIconsZip() called, the url is: " + urlString);
        boolean result = downloadAndSaveZipFile(file, urlString);
        sLogger.debug("Downloading and saving pack icons zip file took {} ms",
                (System.currentTimeMillis() - startTimeMillis));
        return result;
    }

    public static boolean downloadAndSaveDefaultImagesZip(String baseUrl, int mediaSize, @NonNull File file) {
        long startTimeMillis = System.currentTimeMillis();
        String urlString = MediaUrlsProvider.prepareUrlForDefaultMediaZip(baseUrl, mediaSize);
        sLogger.debug("downloadAndSaveDefaultImagesZip() called, the url is: " + urlString);
        boolean result = downloadAndSaveZipFile(file, urlString);
        sLogger.debug("Downloading and saving default media zip file took {} ms",
                (System.currentTimeMillis() - startTimeMillis));
        return result;
    }

    public static boolean downloadAndSaveGiftedImagesZip(String baseUrl, int mediaSize, @NonNull File file) {
        long startTimeMillis = System.currentTimeMillis();
        String urlString = MediaUrlsProvider.prepareUrlForGiftedMediaZip(baseUrl, mediaSize);
        sLogger.debug("downloadAndSaveGiftedImagesZip() called, the url is: " + urlString);
        boolean result = downloadAndSaveZipFile(file, urlString);
        sLogger.debug("Downloading and saving gifted media zip file took {} ms",
                (System.currentTimeMillis() - startTimeMillis));
        return result;
    }

    /**
     * Shared by all zip downloads; it adds no extra user agent part and reports no progress, but
     * it removes a partial file on IOException just like the media downloads.
     */
    private static boolean downloadAndSaveZipFile(@NonNull File fileName, String urlString) {
        boolean result;
        URLConnection urlConnection;
        try {
            URL url = new URL(urlString);
            urlConnection = url.openConnection();
            HttpHelperBase.addUserAgent(urlConnection);
            final int downloadTimeout = (int) TimeUnit.SECONDS
                    .toMillis(CONTENT_DOWNLOAD_TIMEOUT_SECONDS);
            urlConnection.setConnectTimeout(downloadTimeout);
            urlConnection.setReadTimeout(downloadTimeout);
            InputStream inputStream = urlConnection.getInputStream();
            result = FileHelper.storeToFile(inputStream, fileName);
        } catch (IOException e) {
            sLogger.error("Could not download zip from: " + urlString + " error: ", e);
            result = false;
            if (fileName != null && fileName.exists()) {
                boolean isFileDeleted = FileHelper.deleteFile(fileName);
                sLogger.debug("File deleted: " + isFileDeleted);
            }
        }
        return result;
    }
}
