/*
 * Static file utilities for the app's storage: saving bitmaps for sharing, photo emojis and
 * temporary screenshots, expiring old shared copies, laying out downloaded media and pack icons in
 * bucketed directories, extracting pack zips, and keeping a plain-text debug log. Storage roots
 * come from getInternalStoragePath (the app files dir) and getExternalStoragePath (the
 * app-specific external files dir), and most writers fall back to internal storage when external
 * storage is not writable or its path is null. Media files follow one layout,
 * filesDir/type/packId/dirName/typeIdext, built by getMediaFile and read back by
 * getDownloadedMediaIds and extractId. Zip extraction parses each entry name into type, id and
 * extension and asks an ImageFileProvider for the destination file. The debug-log methods share
 * one monitor, so their read-append-write steps do not interleave.
 */
package com.galrivia.emojidom.utils;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.os.StatFs;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.galrivia.emojidom.MyApplication;
import com.galrivia.emojidom.models.structs.PackIconsDataStruct;
import com.galrivia.emojidom.models.structs.PacksDataStruct;

import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.time.DateUtils;
import org.slf4j.Logger;

public class FileHelper {

    /**
     * Tag used to obtain the class logger below.
     */
    private static final String TAG = FileHelper.class.getSimpleName();

    private static Logger sLogger = LogUtils.getLogger(TAG);

    /**
     * Joins the "Emoji" prefix and the time stamp in share file names, e.g. "Emoji_134502".
     */
    private static final String SEPARATOR = "_";
    private static final String EMOJI_FILE_NAME = "Emoji";
    private static final String DEBUG_LOG_FILE_NAME = "DebugLogs.txt";

    /**
     * The path to the Emojimaker directory.
     */
    public static final String EMOJIMAKER_DIR_PATH = "/Pictures/Emojidom";

    /**
     * Subdirectory names below begin with "/", but they are passed as the child of new
     * File(parent, child), which resolves them under the parent rather than at the filesystem
     * root.
     */
    public static final String SHARE_DIR_IM = "/share_im";
    public static final String PHOTO_EMOJIS_DIRECTORY = "/photo_im";
    public static final String PACK_ZIPS_DIRECTORY = "/pack_zips";
    public static final String HD_IMAGES_DIRECTORY = "/images_hd";

    /**
     * Bucket width for media subdirectories; getDirName maps every id to the multiple of this
     * value at or below it.
     */
    public static final int FILES_AMOUNT_IN_DIR_LIMIT = 500;

    /**
     * Shared png/jpg copies last modified more than this many hours ago are deleted by
     * clearOldSharedFiles(File).
     */
    private static final int SHARED_IMAGE_EXP_AGE_HRS = 3;

    public static final String JPG = ".jpg";
    public static final String PNG = ".png";
    public static final String LOG_FILE_NAME_COPY = "Emojidom_log.log";
    public static final String LOG_FILE_NAME = "Emojidom_logs.log";

    /**
     * Matches the names savePhotoImage produces, "smile" plus the epoch millis plus ".png"; group
     * 1 holds the millis used for sorting.
     */
    public static final String PHOTO_EMOJI_REGEXP = "smile(\\d+)\\.png";

    public static long getAvailableInternalMemorySize() {
        return getAvailableMemorySize(Environment.getDataDirectory());
    }

    public static long getAvailableExternalMemorySize() {
        if (ExternalStorageState.isExternalStorageWritable()) {
            return getAvailableMemorySize(Environment.getExternalStorageDirectory());
        } else {
            return 0;
        }
    }

    /**
     * Free space is available blocks times block size, both as long, so a filesystem with
     * 1,000,000 free blocks of 4096 bytes reports 4,096,000,000 bytes without int overflow.
     */
    private static long getAvailableMemorySize(File path) {
        StatFs stat = new StatFs(path.getPath());
        long blockSize = stat.getBlockSize();
        long availableBlocks = stat.getAvailableBlocks();
        return availableBlocks * blockSize;
    }

    @Nullable
    public static File saveShareImage(Bitmap resultBitmap) {
        // The name holds only the UTC time of day, so two shares within the same second, or at the
        // same time on different days, get the same name and the later one overwrites the earlier.
        String name = EMOJI_FILE_NAME + SEPARATOR + getDateFormat().format(new Date());
        sLogger.debug("ExternalStorageState.isExternalStorageWritable() ? {}", ExternalStorageState.isExternalStorageWritable());

        File bitmapFile;
        if (ExternalStorageState.isExternalStorageWritable()) {
            String baseDir = getExternalStoragePath();

            sLogger.debug("Path to external directory: {}", baseDir);

            // createDirIfNeeded ignores a null path, so this call is safe before the null check
            // below.
            FileHelper.createDirIfNeeded(baseDir);

            sLogger.debug("baseDir == null ? {}", baseDir == null);

            // getExternalStoragePath returns null when the external files dir is unavailable; in
            // that case the image goes to internal storage instead.
            if (baseDir != null) {
                bitmapFile = saveBitmap(resultBitmap, name, new File(baseDir, SHARE_DIR_IM).getAbsolutePath());
            } else {
                bitmapFile = saveShareImageToInternalStorage(resultBitmap, name);
            }

        } else {
            bitmapFile = saveShareImageToInternalStorage(resultBitmap, name);
        }

        return bitmapFile;
    }

    @Nullable
    private static File saveShareImageToInternalStorage(Bitmap resultBitmap, String name) {
        File bitmapFile;
        if (AppInfo.hasNougat()) {
            String baseDir = getInternalStoragePath();

            sLogger.debug("Path to external directory: {}", baseDir);

            FileHelper.createDirIfNeeded(baseDir);

            sLogger.debug("baseDir == null ? {}", baseDir == null);

            if (baseDir != null) {
                bitmapFile = saveBitmap(resultBitmap, name, new File(baseDir, SHARE_DIR_IM).getAbsolutePath());
            } else {
                bitmapFile = null;
            }
        } else {
            bitmapFile = saveWorldReadableBitmapToInternal(resultBitmap, name + PNG);
        }
        return bitmapFile;
    }

    @Nullable
    public static File savePhotoImage(Bitmap resultBitmap) {
        File bitmapFile = null;
        File baseDir = new File(getExternalStoragePath(), PHOTO_EMOJIS_DIRECTORY);
        // Only one level is created here; the parent, the external files dir, is created by
        // getExternalStoragePath.
        createDirIfNeeded(baseDir);
        boolean saved = false;
        String name = "smile" + String.valueOf(System.currentTimeMillis()) + PNG;
        bitmapFile = new File(baseDir, name);
        FileOutputStream out = null;
        try {
            out = new FileOutputStream(bitmapFile);
            saved = resultBitmap.compress(Bitmap.CompressFormat.PNG, 90, out);
            // PNG is a lossless format, the compression factor is ignored
        } catch (Exception e) {
            sLogger.error("", e);
        } finally {
            IOUtils.closeQuietly(out);
        }
        return saved ? bitmapFile : null;
    }

    @SuppressWarnings("unchecked")
    @NonNull
    public static List<String> getPhotoEmojiPaths() {
        List<String> paths = new ArrayList<>();
        File pathTmp = new File(getExternalStoragePath(), PHOTO_EMOJIS_DIRECTORY);
        if (!pathTmp.exists()) {
            sLogger.debug("getPhotoEmojiPaths: photo emojis dir doesn't exist");
            return paths;
        }
        // The filter keeps only regular files whose name matches PHOTO_EMOJI_REGEXP, so stray
        // files in the directory are ignored.
        File[] listFiles = pathTmp.listFiles(new FileFilter() {
            @Override
            public boolean accept(File pathname) {
                return pathname != null && !pathname.isDirectory() && isPhotoEmoji(pathname);
            }
        });
        if (listFiles == null || listFiles.length == 0) {
            sLogger.debug("getPhotoEmojiPaths: there are no photo emojis");
            return paths;
        }

        List<File> emojis = sortPhotoImagesByDate(listFiles, false);

        for (File f : emojis) {
            paths.add(f.getAbsolutePath());
        }
        return paths;
    }

    @NonNull
    private static List<File> sortPhotoImagesByDate(@NonNull File[] listFiles, boolean invertOrder) {
        List<File> files = new ArrayList<>();
        TreeMap<Long, File> map = new TreeMap<>();
        for (File f : listFiles) {
            putPhotoEmojiIntoMap(map, f);
        }
        for (Long i : map.keySet()) {
            files.add(map.get(i));
        }
        if (!invertOrder) {
            Collections.reverse(files);
        }
        return files;
    }

    private static void putPhotoEmojiIntoMap(TreeMap<Long, File> map, File pathname) {
        // groupCount is always 1 for this pattern. A digit run too long for a long throws
        // NumberFormatException and the file is stored under key 0, which puts it at the oldest
        // end.
        Pattern r = Pattern.compile(PHOTO_EMOJI_REGEXP);
        String name = pathname.getName();
        Matcher m = r.matcher(name);
        if (!m.matches()) return;
        String millisStr;
        Long millis = 0L;
        if (m.groupCount() > 0) {
            millisStr = m.group(1);
            try {
                millis = Long.valueOf(millisStr);
            } catch (NumberFormatException e) {
                sLogger.warn("Failed to extract millis from " + name);
            }
        }
        map.put(millis, pathname);
    }

    private static boolean isPhotoEmoji(File file) {
        return file != null && file.getName().matches(PHOTO_EMOJI_REGEXP);
    }

    /**
     * <p>Saves a bitmap to the device's images storage (gallery)</p>
     *
     * @param bitmap   a bitmap to save
     * @param uri      a Uri of the file
     * @param resolver a contentResolver
     * @return a {@link File} object or null in case of failure
     */
    public static File saveContactShareImageIm(Bitmap bitmap, Uri uri, ContentResolver resolver) {
        OutputStream fileOutputStream = null;
        try {
            fileOutputStream = resolver.openOutputStream(uri);
            bitmap.compress(Bitmap.CompressFormat.PNG, 90, fileOutputStream);
            File file = new File(uri.getPath());
            sLogger.debug("File was saved");
            return file;
        } catch (FileNotFoundException e) {
            sLogger.error("", e);
            sLogger.error("File wasn't saved \n", e);
        } finally {
            IOUtils.closeQuietly(fileOutputStream);
        }
        return null;
    }

    @SuppressLint("WorldReadableFiles")
    private static File saveWorldReadableBitmapToInternal(final Bitmap resultBitmap,
                                                          final String name) {
        boolean saved = false;
        FileOutputStream fos = null;
        File file = null;
        try {
            Context context = MyApplication.getInstance();
            sLogger.debug("Save to the internal memory with MODE_WORLD_READABLE flag");
            fos = context.openFileOutput(name, Context.MODE_WORLD_READABLE);
            saved = resultBitmap.compress(Bitmap.CompressFormat.PNG, 90, fos);
            sLogger.debug("File saved ? {}", saved);
            file = context.getFileStreamPath(name);
        } catch (FileNotFoundException e) {
            sLogger.error("", e);
        } finally {
            IOUtils.closeQuietly(fos);
        }
        return saved ? file : null;
    }

    @SuppressLint("SimpleDateFormat")
    private static SimpleDateFormat getDateFormat() {
        // A new instance per call, since SimpleDateFormat is not thread-safe. UTC keeps names
        // independent of the device time zone; e.g. 13:45:02 UTC formats as "134502".
        SimpleDateFormat dateFormat = new SimpleDateFormat("HHmmss");
        dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        return dateFormat;
    }

    /**
     * Public entry point for expiry: removes the external log copy made by getLogFileToSend, then
     * old shared images on every storage location they may have been written to.
     */
    public static void clearOldSharedFiles() {
        sLogger.debug("Remove old shared files");
        long t = System.currentTimeMillis();
        removeSharedLogFile();
        removeSharedImages();
        sLogger.debug("Removing old shared files took {} ms", System.currentTimeMillis() - t);
    }

    private static void removeSharedImages() {
        sLogger.debug("Get rid of old copies of images that were shared");
        if (ExternalStorageState.isExternalStorageWritable() &&
                getExternalStoragePath() != null) {
            int counter = clearOldSharedFiles(new File(getExternalStoragePath(), SHARE_DIR_IM));
            String deletedInfo = counter > 0 ? "Deleted " + counter + " file(s)" : "No such files";
            sLogger.debug(deletedInfo + " on external storage");
        }
        // Before Nougat, shared images were written straight into the files dir, so that whole
        // directory is scanned; the png/jpg and age filters in clearOldSharedFiles keep other
        // files there.
        int counter = AppInfo.hasNougat() ?
                clearOldSharedFiles(new File(getInternalStoragePath(), SHARE_DIR_IM)) :
                clearOldSharedFiles(new File(getInternalStoragePath()));
        String deletedInfo = counter > 0 ? "Deleted " + counter + " file(s)" : "No such files";
        sLogger.debug(deletedInfo + " on internal storage");
    }

    private static void removeSharedLogFile() {
        sLogger.debug("Find and remove a copyImage of the log file created on the external storage for attaching to an email");
        File logCopy = null;
        String baseDir = getExternalStoragePath();
        if (ExternalStorageState.isExternalStorageWritable() && baseDir != null) {
            // This is the copy that getLogFileToSend places in the external files dir with the
            // same name as the internal log.
            logCopy = new File(baseDir, LOG_FILE_NAME);
        }
        if (logCopy != null && logCopy.exists()) {
            logCopy.delete();
            sLogger.debug("File have been found and removed");
        } else {
            sLogger.debug("No such file");
        }
    }

    /**
     * Deletes png/jpg files (extension case-insensitive) directly in dir whose last-modified time
     * is more than SHARED_IMAGE_EXP_AGE_HRS hours ago; subdirectories are skipped, not descended.
     * E.g. with a 3-hour limit, at 12:00 a file modified at 08:59 is deleted and one at 09:01 is
     * kept. The count includes every file a delete was attempted on, and a missing or unlistable
     * dir gives 0.
     */
    private static int clearOldSharedFiles(File dir) {
        sLogger.debug("Clear shared files in the {} dir", dir.getAbsolutePath());
        if (!dir.exists()) {
            return 0;
        }
        File files[] = dir.listFiles();
        if (files == null) return 0;
        Date date = DateUtils.addHours(new Date(), -SHARED_IMAGE_EXP_AGE_HRS);
        int filesCount = 0;
        for (File file : files) {
            if (file == null || file.isDirectory()) continue;
            String extension = FilenameUtils.getExtension(file.getName());
            if (!"png".equalsIgnoreCase(extension) && !"jpg".equalsIgnoreCase(extension)) continue;
            Date fileDate = new Date(file.lastModified());
            if (fileDate.before(date)) {
                file.delete();
                filesCount++;
                sLogger.debug("File {} was removed", file.getName());
            }
        }
        return filesCount;
    }

    /**
     * Appends ".png" to fileName and returns the file, or null when writing throws. mkdir creates
     * only the last directory level, so dirPath's parent must already exist.
     */
    private static File saveBitmap(Bitmap resultBitmap, String fileName, String dirPath) {
        sLogger.debug("Try to save bitmap {} to {}", fileName, dirPath);
        File dir = new File(dirPath);
        if (!dir.exists()) {
            dir.mkdir();
        }
        sLogger.debug("directory exists ? {}", dir.exists());
        File bitmapFile = new File(dirPath, fileName + PNG);
        boolean saved = saveBitmap(resultBitmap, bitmapFile);
        return saved ? bitmapFile : null;
    }


    /**
     * Writes resultBitmap as PNG and closes the stream in every case. Returns false only when an
     * exception is thrown; the boolean from compress is not consulted.
     */
    public static boolean saveBitmap(Bitmap resultBitmap, File bitmapFile) {
        FileOutputStream outputstream = null;
        try {
            outputstream = new FileOutputStream(bitmapFile);
            // PNG is a lossless format, the compression factor (100) is ignored
            resultBitmap.compress(Bitmap.CompressFormat.PNG, 100, outputstream);
        } catch (Exception e) {
            e.printStackTrace();
            sLogger.error("File wasn't saved \n", e);
            return false;
        } finally {
            IOUtils.closeQuietly(outputstream);
        }
        return true;
    }

    @Nullable
    public static File saveShareBitmap(Bitmap bitmap) {
        if (bitmap == null) return null;
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss");
        String strDate = sdf.format(new Date());
        File f = new File(getExternalStoragePath(), SHARE_DIR_IM);
        if (f.exists()) {
            cleanDirectory(f);
        } else {
            f.mkdirs();
        }
        // The name uses the local-time pattern yyyy-MM-dd-HH-mm-ss, so calls within the same
        // second produce the same name.
        String name = "Screenshot_" + strDate + JPG;
        File bitmapFile = new File(f, name);
        FileOutputStream fileOutputStream = null;
        boolean saved = false;
        try {
            fileOutputStream = new FileOutputStream(bitmapFile);
            saved = bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fileOutputStream);
        } catch (FileNotFoundException e) {
            sLogger.error("", e);
        } finally {
            IOUtils.closeQuietly(fileOutputStream);
        }
        return saved ? bitmapFile : null;
    }


    /* GENERAL METHODS */
    public static String getInternalStoragePath() {
        MyApplication instance = MyApplication.getInstance();
        // Returns null before the application instance exists; callers that pass this to new
        // File(parent, child) then get a path relative to the child alone.
        return instance == null ? null : instance.getFilesDir().getPath();
    }

    /**
     * Creates the app-specific external files dir if missing and returns its path, or null when it
     * is unavailable.
     */
    public static String getExternalStoragePath() {
        File externalDir = getExternalStorageFile(MyApplication.getInstance());
        if (externalDir != null && !externalDir.exists()) {
            externalDir.mkdirs();
        }
        return externalDir == null ? null : externalDir.getPath();
    }

    /**
     * A null context or a platform failure is caught here and turned into a null result.
     */
    private static File getExternalStorageFile(Context context) {
        File file = null;
        try {
            file = context.getExternalFilesDir(null);
        } catch (Exception e) {
            sLogger.error("An exceptions occurred in the getExternalStoragePath(Context) method: ", e);
        }
        return file;
    }

    /**
     * Chooses where to place roughly estimatedSize bytes. Without writable external storage it is
     * always the internal path. Otherwise the preferred side is used only if its free space is
     * strictly greater than estimatedSize; e.g. preferInternal true, 5,000,000 bytes needed and
     * 3,000,000 free internally gives the external path.
     */
    public static String getAppropriateBaseDir(int estimatedSize, boolean preferInternal) {
        String baseDir;
        if (!ExternalStorageState.isExternalStorageWritable()) {
            baseDir = getInternalStoragePath();
        } else {
            if (preferInternal) {
                long insize = getAvailableInternalMemorySize();
                if (insize > estimatedSize) {
                    baseDir = getInternalStoragePath();
                } else {
                    baseDir = getExternalStoragePath();
                }
            } else {
                long exsize = getAvailableExternalMemorySize();
                if (exsize > estimatedSize) {
                    baseDir = getExternalStoragePath();
                } else {
                    baseDir = getInternalStoragePath();
                }
            }
        }
        // The chosen path may be null; createDirIfNeeded then does nothing and null is returned.
        createDirIfNeeded(baseDir);
        sLogger.debug("Path : {}", baseDir);
        return baseDir;
    }

    @SuppressWarnings("ConstantConditions")
    @Nullable
    public static File[] getEmojiMakerFiles() {
        if (Environment.getExternalStorageDirectory() == null) {
            return null;
        }
        File emojiMakerDir = new File(Environment.getExternalStorageDirectory() + EMOJIMAKER_DIR_PATH);
        return emojiMakerDir.exists() ? emojiMakerDir.listFiles() : null;
    }

    public static void createDirIfNeeded(String dirPath) {
        if (dirPath == null) return;
        File dir = new File(dirPath);
        createDirIfNeeded(dir);
    }

    /**
     * mkdir creates only the last path segment, so the parent must exist; the result is not
     * checked.
     */
    public static void createDirIfNeeded(File dir) {
        if (!dir.exists()) {
            dir.mkdir();
        }
    }

    /**
     * The main log file sits in the internal files dir; a null internal path leaves only the bare
     * file name.
     */
    public static String getLogFilePath() {
        return new File(getInternalStoragePath(), LOG_FILE_NAME).getAbsolutePath();
    }

    @SuppressLint("WorldReadableFiles")
    public static File getLogFileToSend(Context context) {
        File logs = new File(getLogFilePath());
        if (!logs.exists()) {
            try {
                logs.createNewFile();
            } catch (IOException e) {
                sLogger.error("", e);
            }
        }
        File copyImage = null;
        if (ExternalStorageState.isExternalStorageWritable()) {
            copyImage = new File(getExternalStoragePath(), LOG_FILE_NAME);
            if (!copyImage.exists()) {
                try {
                    copyImage.createNewFile();
                } catch (IOException e) {
                    sLogger.error("", e);
                }
            }
            try {
                FileUtils.copyFile(logs, copyImage);
            } catch (IOException e) {
                sLogger.error("", e);
            }
        } else {
            FileOutputStream outputStream;
            try {
                outputStream = context.openFileOutput(LOG_FILE_NAME_COPY,
                        AppInfo.hasNougat() ? Context.MODE_PRIVATE : Context.MODE_WORLD_READABLE);
                IOUtils.copy(new FileInputStream(logs), outputStream);
                copyImage = context.getFileStreamPath(LOG_FILE_NAME_COPY);
            } catch (FileNotFoundException e) {
                sLogger.error("", e);
            } catch (IOException e) {
                sLogger.error("", e);
            }
        }
        return copyImage;
    }

    /**
     * In-place selection sort, oldest first by lastModified. It makes n*(n-1)/2 comparisons, each
     * reading timestamps from disk. The array and its elements must be non-null.
     */
    public static void sortFilesByLastModifiedDate(File[] files) {
        int length = files.length;
        for (int i = 0; i < length; i++) {
            int minPos = i;
            for (int j = i + 1; j < length; j++) {
                if (files[j].lastModified() < files[minPos].lastModified()) {
                    minPos = j;
                }
            }
            File tmp = files[minPos];
            files[minPos] = files[i];
            files[i] = tmp;
        }
    }

    /**
     * Saves the bitmap as JPEG in externalFilesDir/temp. An existing temp dir is emptied first, so
     * only the newest temp file remains. Returns null when the directory cannot be created or the
     * file cannot be opened.
     */
    public static File saveTempBitmap(Bitmap bitmap) {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss");
        String strDate = sdf.format(new Date());
        File baseDir = new File(getExternalStoragePath());
        File tmp = new File(baseDir, "temp");
        if (!tmp.exists()) {
            //noinspection ResultOfMethodCallIgnored
            tmp.mkdirs();
        } else {
            try {
                FileUtils.cleanDirectory(tmp);
            } catch (IOException e) {
                sLogger.error("While trying to clear dir", e);
            }
        }
        if (!tmp.exists()) return null;
        String name = "Temp_" + strDate + ".jpg";
        File bitmapFileTemp = new File(tmp, name);
        FileOutputStream fileOutputStream = null;
        try {
            fileOutputStream = new FileOutputStream(bitmapFileTemp);
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fileOutputStream);
        } catch (FileNotFoundException e) {
            sLogger.debug(e.getMessage());
            bitmapFileTemp = null;
        } finally {
            IOUtils.closeQuietly(fileOutputStream);
        }
        return bitmapFileTemp;
    }

    /**
     * Empties the temp dir used by saveTempBitmap but keeps the directory itself; does nothing
     * when the external path is null or the dir is absent.
     */
    public static void clearTempFolder() {
        String baseDir = getExternalStoragePath();
        if (baseDir != null) {
            File baseDirFile = new File(baseDir);
            File tmp = new File(baseDirFile, "temp");
            if (tmp.exists()) {
                try {
                    FileUtils.cleanDirectory(tmp);
                } catch (IOException e) {
                    sLogger.error("While trying to clear dir", e);
                }
            }
        }
    }

    @Nullable
    public static File getPackIconFile(int packId, PackIconsDataStruct packIconsDS) {
        return getPackIconFile(packId, packIconsDS.prefix, packIconsDS.extension, packIconsDS.bucket);
    }

    @NonNull
    public static File getPackZipFile(int packId) {
        File dir = new File(getInternalStoragePath(), PACK_ZIPS_DIRECTORY);
        if (!dir.exists()) {
            //noinspection ResultOfMethodCallIgnored
            dir.mkdirs();
        }
        return new File(dir, "pack_" + packId);
    }

    @NonNull
    public static File getPackIconsZipFile() {
        File dir = new File(getInternalStoragePath(), PACK_ZIPS_DIRECTORY);
        if (!dir.exists()) {
            //noinspection ResultOfMethodCallIgnored
            dir.mkdirs();
        }
        return new File(dir, "pack_icons.zip");
    }

    @NonNull
    public static File getDefaultMediaZipFile(int packId) {
        File dir = new File(getInternalStoragePath(), PACK_ZIPS_DIRECTORY);
        if (!dir.exists()) {
            //noinspection ResultOfMethodCallIgnored
            dir.mkdirs();
        }
        return new File(dir, "default_media_" + packId + ".zip");
    }

    @NonNull
    public static File getGiftedMediaZipFile(int packId) {
        File dir = new File(getInternalStoragePath(), PACK_ZIPS_DIRECTORY);
        if (!dir.exists()) {
            //noinspection ResultOfMethodCallIgnored
            dir.mkdirs();
        }
        return new File(dir, "gifted_media_" + packId + ".zip");
    }

    @NonNull
    public static Set<Integer> getDownloadedMediaIds(String bucket, int packId) {
        long t = System.currentTimeMillis();
        Set<Integer> ids = new HashSet<>();
        File bucketDir = new File(getInternalStoragePath(), bucket);
        File packIdDir = new File(bucketDir, String.valueOf(packId));
        File[] files = packIdDir.listFiles();
        if (files == null) {
            sLogger.debug("getDownloadedMediaIds: files array is null");
            return ids;
        }
        for (File file : files) {
            if (file == null) continue;
            if (file.isDirectory()) {
                File[] filesInDir = file.listFiles();
                if (filesInDir == null) {
                    sLogger.debug("getDownloadedMediaIds: files array in internal directory is null");
                    continue;
                }
                for (File entry : filesInDir) {
                    addMediaId(ids, entry);
                }
            }
            addMediaId(ids, file);
        }
        sLogger.debug("Retrieving downloaded media Ids took {} ms and returned {} Ids",
                (System.currentTimeMillis() - t), ids.size());
        return ids;
    }

    /**
     * Ids that extractId rejects with -1 are skipped, and the set drops duplicates, e.g. "e12.png"
     * and "e12.jpg" both add 12.
     */
    private static void addMediaId(Set<Integer> ids, File file) {
        if (file == null) return;
        int emojiId = extractId(file.getName());
        if (emojiId == -1) return;
        ids.add(emojiId);
    }

    @SuppressWarnings("WeakerAccess")
    public static Integer extractId(String imageName) {
        if (StringUtils.isEmpty(imageName)) return -1;
        String[] splitResult = imageName.split("\\.");
        if (splitResult.length != 2) return -1;
        String emojiIdWithType = splitResult[0];
        if (emojiIdWithType.length() < 1) return -1;
        int emojiId;
        try {
            emojiId = Integer.valueOf(emojiIdWithType.substring(1, emojiIdWithType.length()));
        } catch (NumberFormatException e) {
            sLogger.debug("extractId: failed to extract id from " + imageName);
            return -1;
        }
        return emojiId;
    }

    /**
     * Extracts every entry into destBaseDir/unzipLocationBucket and maps each entry name to the
     * absolute path it was written to. The destination base is picked with getAppropriateBaseDir,
     * preferring internal storage and using the zip's compressed size as the estimate. An empty
     * path or a missing zip gives an empty map.
     */
    public static Map<String, String> unzip(String zipFilePath, String unzipLocationBucket) {
        long t = System.currentTimeMillis();
        Map<String, String> nameToPathMap = new HashMap<>();
        if (StringUtils.isEmpty(zipFilePath)) return nameToPathMap;
        File zipFile = new File(zipFilePath);
        if (!zipFile.exists()) return nameToPathMap;
        String destBaseDir = getAppropriateBaseDir((int) zipFile.length(), true);
        File destDir = new File(destBaseDir, unzipLocationBucket);
        createDirIfNeeded(destDir);
        ZipInputStream zipInputStream = null;
        FileInputStream zipFileInStream = null;
        sLogger.debug("The size of the file: {}", zipFile.length());
        try {
            StringBuilder sb = new StringBuilder("Unzipped files:");
            zipFileInStream = new FileInputStream(zipFile);
            zipInputStream = new ZipInputStream(zipFileInStream);
            ZipEntry zipEntry;
            // Any IOException ends the loop; the map then holds only the entries written before
            // it. Entries are written flat, with no parent directories created for them.
            while ((zipEntry = zipInputStream.getNextEntry()) != null) {
                String fileName = zipEntry.getName();
                sb.append(" " + fileName);
                File unzippedFilePath = new File(destDir, fileName);
                // entries must not point outside the destination dir
                if (!unzippedFilePath.getCanonicalPath().startsWith(destDir.getCanonicalPath() + File.separator)) {
                    sLogger.debug("Skipping zip entry outside the destination dir: " + fileName);
                    continue;
                }
                // write the content into the unzippedFile
                FileOutputStream baos = new FileOutputStream(unzippedFilePath);
                IOUtils.copy(zipInputStream, baos);
                IOUtils.closeQuietly(baos);
                nameToPathMap.put(fileName, unzippedFilePath.getAbsolutePath());
            }
            sLogger.debug(sb.toString());
        } catch (FileNotFoundException fe) {
            sLogger.error("", fe);
        } catch (IOException e) {
            sLogger.error("", e);
        } finally {
            if (zipInputStream != null) {
                try {
                    zipInputStream.close();
                } catch (IOException e) {
                    sLogger.error("", e);
                }
            }
            IOUtils.closeQuietly(zipFileInStream);
        }
        sLogger.debug("Unzip took {} ms", System.currentTimeMillis() - t);
        return nameToPathMap;
    }

    /**
     * Extracts media entries named like "e42.png" into getMediaFile(42, "e", bucket, "png"), i.e.
     * filesDir/e/bucket/0/e42.png.
     */
    public static boolean unzipPackZip(File zipFile, int bucket) {
        long t = System.currentTimeMillis();
        boolean result = FileHelper.extractZippedFiles(zipFile, bucket, new ImageFileProvider() {
            @Override
            public File getDestFile(Integer id, String type, String ext, int packId) {
                return FileHelper.getMediaFile(id, type, packId, ext);
            }
        });
        sLogger.debug("Extracting media took " + (System.currentTimeMillis() - t) + " ms, returned " + result);
        return result;
    }

    /**
     * Same extraction as unzipPackZip, with the pack id as the directory bucket.
     */
    public static boolean unzipGiftedImagesZip(File zipFile, int packId) {
        long t = System.currentTimeMillis();
        boolean result = FileHelper.extractZippedFiles(zipFile, packId, new ImageFileProvider() {
            @Override
            public File getDestFile(Integer id, String type, String ext, int packId) {
                return FileHelper.getMediaFile(id, type, packId, ext);
            }
        });
        sLogger.debug("Extracting gifted media took {} ms, returned {}",
                (System.currentTimeMillis() - t), result);
        return result;
    }

    /**
     * The provider treats each entry's id as a pack id and passes bucket through, so "p12.png"
     * with bucket 3 lands at filesDir/p/3/0/p12.png.
     */
    public static boolean unzipPackIconsZip(File zipFile, int bucket) {
        long t = System.currentTimeMillis();
        boolean result = FileHelper.extractZippedFiles(zipFile, bucket, new ImageFileProvider() {
            @Override
            public File getDestFile(Integer id, String type, String ext, int packId) {
                return FileHelper.getPackIconFile(id, type, ext, packId);
            }
        });
        sLogger.debug("Extracting pack icons took {} ms, returned {}",
                (System.currentTimeMillis() - t), result);
        return result;
    }

    /**
     * Only entries whose whole name matches one lowercase letter, digits, a dot and a lowercase
     * extension are extracted; others, including entries inside folders such as "dir/e1.png", are
     * counted but skipped. Returns true only if the loop finishes without an IOException, even
     * when no entry matched.
     */
    private static boolean extractZippedFiles(File zipFile, int bucket, ImageFileProvider fileProvider) {
        if (zipFile == null || !zipFile.exists()) return false;
        sLogger.debug("extractZippedFiles: the size of the zip file: {} bytes", zipFile.length());
        ZipFile zip = null;
        StringBuilder sb = new StringBuilder("Unzipped files:");
        Pattern p = Pattern.compile("[a-z]\\d+\\.[a-z]+");
        boolean result = false;
        int filesCounter = 0, totalCounter = 0;
        try {
            zip = new ZipFile(zipFile);
            Enumeration enumeration = zip.entries();
            while (enumeration.hasMoreElements()) {
                totalCounter++;
                ZipEntry zipEntry = (ZipEntry) enumeration.nextElement();
                final String zippedFileName = zipEntry.getName();
                sb.append(" " + zippedFileName);
                final boolean matches = p.matcher(zippedFileName).matches();
                if (!matches) {
                    sLogger.debug("extractZippedFiles: no match for image name " + zippedFileName);
                    continue;
                }
                // The pattern guarantees exactly one dot, so parts has two elements; e.g.
                // "g1234.jpg" gives type "g", id 1234, ext "jpg".
                String[] parts = zippedFileName.split("\\.");
                String ext = parts[1];
                String type = parts[0].substring(0, 1);
                final int emojiId = Integer.valueOf(parts[0].substring(1, parts[0].length()));
                final File destFile = fileProvider.getDestFile(emojiId, type, ext, bucket);
                final InputStream inputStream = zip.getInputStream(zipEntry);
                OutputStream outputStream = new FileOutputStream(destFile);
                IOUtils.copy(inputStream, outputStream);
                IOUtils.closeQuietly(inputStream);
                outputStream.close();
                filesCounter++;
            }
            result = true;
        } catch (IOException e) {
            sLogger.debug("extractZippedFiles: {} - {}", e, e.getMessage());
        } finally {
            if (zip != null) {
                try {
                    zip.close();
                } catch (IOException e) {
                    sLogger.debug("extractZippedFiles: failed to close zip file {} - {}", e, e.getMessage());
                }
            }
        }
        sLogger.debug("Extracted {} files out of {}", filesCounter, totalCounter);
        sLogger.debug(sb.toString());
        return result;
    }

    /**
     * deleteQuietly also removes directories recursively and never throws; an empty or null path
     * is ignored.
     */
    public static void deleteFile(String filePath) {
        if (StringUtils.isNotEmpty(filePath)) {
            File imageToDelete = new File(filePath);
            FileUtils.deleteQuietly(imageToDelete);
        }
    }

    /**
     * Returns false for null or when File.delete fails, logging a warning in the second case;
     * directories must be empty to be deleted.
     */
    public static boolean deleteFile(File file) {
        if (file == null) return false;
        boolean result = file.delete();
        if (!result) {
            sLogger.warn("File can't be deleted : " + file);
        }
        return result;
    }

    private static void cleanDirectory(File downloadDir) {
        try {
            FileUtils.cleanDirectory(downloadDir);
        } catch (IOException e) {
            sLogger.error("", e);
        }
    }

    /**
     * Looks up the MediaStore DATA column for the Uri and returns the first row's value.
     * getColumnIndexOrThrow throws IllegalArgumentException when the provider has no such column.
     */
    public static String fetchFilePath(Uri uri, Activity context) {
        String[] projection = {MediaStore.Images.Media.DATA};
        Cursor cursor = context.managedQuery(uri, projection, null, null, null);
        int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
        cursor.moveToFirst();
        return cursor.getString(column_index);
    }

    /**
     * Integer division gives the bucket: id 1234 / 500 = 2, times 500 is "1000"; id 499 gives "0".
     */
    public static String getDirName(int id) {
        int dirPrefix = id / FILES_AMOUNT_IN_DIR_LIMIT;
        return String.valueOf(dirPrefix * FILES_AMOUNT_IN_DIR_LIMIT);
    }

    @NonNull
    private static File getMediaDir(int id, String type, int packId) {
        File internalDir = new File(getInternalStoragePath(), type);
        File bucketDir = new File(internalDir, String.valueOf(packId));
        File dir = new File(bucketDir, getDirName(id));
        if (!dir.exists()) {
            //noinspection ResultOfMethodCallIgnored
            dir.mkdirs();
        }
        return dir;
    }

    /**
     * Returns the file of a pack icon, or null if the media type is not a pack icon type.
     */
    @Nullable
    public static File getPackIconFile(int packId, String type, String extension, int bucket) {
        if ("p".equals(type)) {
            return getMediaFile(packId, type, bucket, extension);
        }
        sLogger.debug("Wrong media type (" + type + ") for a pack icon");
        return null;
    }

    @NonNull
    public static File getMediaFile(PacksDataStruct.MediaStruct mediaStruct, int packId) {
        return getMediaFile(mediaStruct.mID, mediaStruct.mType, packId, mediaStruct.ext);
    }

    @SuppressWarnings("WeakerAccess")
    @NonNull
    public static File getMediaFile(int imageId, String type, int packId, String extension) {
        File dir = getMediaDir(imageId, type, packId);
        return new File(dir, prepareMediaFileName(imageId, type, extension));
    }

    /**
     * Produces the name extractId parses back; type should be one character, since extractId drops
     * exactly one.
     */
    public static String prepareMediaFileName(int imageId, String type, String extension) {
        return type + imageId + "." + extension;
    }

    /**
     * Copies the stream into destinationFile and closes both streams in every case, so the caller
     * must not reuse inputStream. On an IOException the partly written file is deleted and false
     * is returned.
     */
    public static boolean storeToFile(InputStream inputStream, File destinationFile) {
        LogUtils.logv(sLogger, "storeToFile() called with: file = [" + destinationFile + "]");
        if (destinationFile == null) {
            sLogger.debug("storeToFile: failed to store to file, file is null");
            return false;
        }
        FileOutputStream fileOutputStream = null;
        try {
            fileOutputStream = new FileOutputStream(destinationFile);
            IOUtils.copy(inputStream, fileOutputStream);
        } catch (IOException e) {
            sLogger.error("Failed to store a media to " + destinationFile, e);
            if (destinationFile.exists()) {
                boolean deleted = FileHelper.deleteFile(destinationFile);
                sLogger.debug("File deleted: " + deleted);
            }
            return false;
        } finally {
            IOUtils.closeQuietly(inputStream);
            IOUtils.closeQuietly(fileOutputStream);
        }
        return true;
    }

    /**
     * Appends message to the debug log by reading the whole file, concatenating and rewriting it,
     * so cost grows with file size. No newline is added. All debug-log methods are static
     * synchronized on this class, so concurrent appends cannot lose each other's text.
     */
    public synchronized static void writeToSeparateDebugLogFile(String message) {
        sLogger.debug("writeToSeparateDebugLogFile() called with: text = [" + message + "]");
        if (StringUtils.isEmpty(message)) return;
        String logContent = readFromSeparateDebugLogFile() + message;
        File logFile = getDebugLogFile();
        if (logFile != null) {
            try {
                FileUtils.writeStringToFile(logFile, logContent, "UTF-8");
            } catch (IOException e) {
                sLogger.debug("writeToSeparateDebugLogFile: failed to write to file: {} for {} - {}",
                        e.getMessage(), logFile.getAbsolutePath(), logContent);
            }
        }
    }

    /**
     * Returns "" when the file is unavailable or cannot be read; the synchronized lock is
     * reentrant, so the call from writeToSeparateDebugLogFile does not block.
     */
    public synchronized static String readFromSeparateDebugLogFile() {
        File logFile = getDebugLogFile();
        String fileContent = "";
        if (logFile != null) {
            try {
                fileContent = FileUtils.readFileToString(logFile);
            } catch (IOException e) {
                sLogger.debug("readFromSeparateDebugLogFile: failed to read from file {}, {}",
                        e.getMessage(), logFile.getPath());
            }
        }
        sLogger.debug("readFromSeparateDebugLogFile() returned: " + fileContent);
        return fileContent;
    }

    @Nullable
    public synchronized static File getDebugLogFile() {
        File logFile;
        String dir = getInternalStoragePath();
        if (StringUtils.isEmpty(dir)) {
            sLogger.debug("writeToSeparateDebugLogFile: empty internal storage path");
            return null;
        }
        logFile = new File(dir, DEBUG_LOG_FILE_NAME);
        if (!logFile.exists()) {
            try {
                //noinspection ResultOfMethodCallIgnored
                logFile.createNewFile();
            } catch (IOException e) {
                sLogger.debug("writeToSeparateDebugLogFile: failed to create file: " + e.getMessage());
            }
        }
        if (!logFile.exists()) {
            sLogger.debug("writeToSeparateDebugLogFile: file was not created");
            return null;
        }
        return logFile;
    }

    /**
     * getDebugLogFile creates the file if it is absent, so this can create a file only to delete
     * it at once.
     */
    public synchronized static void removeSeparateDebugLogFile() {
        File logFile = getDebugLogFile();
        if (logFile != null) {
            //noinspection ResultOfMethodCallIgnored
            logFile.delete();
        }
    }

    /**
     * Maps the type, id and extension parsed from a zip entry name, plus the bucket given to
     * extractZippedFiles, to the file the entry is written to.
     */
    private interface ImageFileProvider {
        File getDestFile(Integer emojiId, String type, String ext, int packId);
    }

    /**
     * IOException subtype that carries only a message.
     */
    public static class NoFreeInternalMemoryException extends IOException {
        private static final long serialVersionUID = -5823393816804836696L;

        public NoFreeInternalMemoryException(String message) {
            super(message);
        }

    }
}
