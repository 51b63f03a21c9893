/*
 * Keeps five JSON strings (packs, user info, categories, favorites, recents) as whole files, one
 * file per key, in a subdirectory of the app's internal files directory. The public get, update
 * and delete methods only pick a file name and hand it to getData, saveData or deleteData, which
 * build paths through getDataFile, getBackupDataFile and getFilesDir. A save first copies the
 * existing file to a "_backup" sibling, overwrites the data file and then deletes the copy. If a
 * read finds that copy still present, it copies it back over the data file first, so a save that
 * was cut short yields the previous content.
 */
package com.galrivia.emojidom.database;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.galrivia.emojidom.utils.LogUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.io.LineIterator;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;

/**
 * <pre>
 * A storage for emoji/gif packs/categories/artists data.
 * It's a simple key-value storage which stores data to the files.
 * </pre>
 */
public class PacksDataStorage {

    private static final String TAG = "PacksDataStorage";
    private final Logger mLogger = LogUtils.getLogger(TAG);

    private static final String PACKS_DATA_STORAGE_DIR = "packs_data_storage";
    /**
     * Appended to a key to name its backup, e.g. "packs_data" gets "packs_data_backup" in the same
     * directory.
     */
    private static final String BACKUP_DATA_FILE_NAME_PREFIX = "_backup";

    private static final String PACKS_DATA_FILE_NAME = "packs_data";
    private static final String USER_INFO_DATA_FILE_NAME = "user_info_data";
    private static final String CATEGORIES_INFO_DATA_FILE_NAME = "categories_info_data";
    private static final String FAVORITES_DATA_FILE_NAME = "favorites_data";
    private static final String RECENTS_DATA_FILE_NAME = "recents_data";

    private final Context mContext;

    public PacksDataStorage(Context context) {
        // Holds the application context rather than the one passed in, so this object does not
        // keep a shorter-lived component alive.
        mContext = context.getApplicationContext();
    }

    /**
     * Returns JSON data for all packs
     *
     * @return packs data JSON
     */

    @Nullable
    String getPacksData() {
        return getData(PACKS_DATA_FILE_NAME);
    }

    /**
     * Updates the packs data in the DB
     *
     * @return {@code true} if data updated successfully, {@code false} if not
     */

    boolean updatePacksData(String packsData) {
        // Null is rejected before any file is touched, so the stored file and any backup stay as
        // they were; the other update methods follow the same rule.
        if (packsData == null) {
            mLogger.debug("updatePacksData: JSON to save is null");
            return false;
        }
        return saveData(packsData, PACKS_DATA_FILE_NAME);
    }

    void deletePacksData() {
        // Goes through deleteData, which removes the backup file as well as the data file.
        deleteData(PACKS_DATA_FILE_NAME);
    }

    /**
     * Deletes the user info data from the DB
     */

    void deleteUserInfo() {
        deleteData(USER_INFO_DATA_FILE_NAME);
    }

    void deleteCategoriesData() {
        deleteData(CATEGORIES_INFO_DATA_FILE_NAME);
    }

    void deleteFavoritesData() {
        deleteData(FAVORITES_DATA_FILE_NAME);
    }

    void deleteRecentlyUsedData() {
        deleteData(RECENTS_DATA_FILE_NAME);
    }

    /**
     * Returns JSON data for categories
     *
     * @return categories data JSON
     */

    @Nullable
    String getCategoriesData() {
        return getData(CATEGORIES_INFO_DATA_FILE_NAME);
    }

    /**
     * Updates the categories data in the DB
     *
     * @return {@code true} if data updated successfully, {@code false} if not
     */

    boolean updateCategoriesData(String categoriesData) {
        if (categoriesData == null) {
            mLogger.debug("updateCategoriesData: JSON to save is null");
            return false;
        }
        return saveData(categoriesData, CATEGORIES_INFO_DATA_FILE_NAME);
    }

    /**
     * Returns the user's info JSON
     *
     * @return the user's info JSON
     */

    @Nullable
    String getUserInfoData() {
        return getData(USER_INFO_DATA_FILE_NAME);
    }

    /**
     * Updates the user's info data in the DB
     *
     * @return {@code true} if data updated successfully, {@code false} if not
     */

    boolean updateUserInfoData(String userInfoData) {
        if (userInfoData == null) {
            mLogger.debug("updateUserInfoData: JSON to save is null");
            return false;
        }
        return saveData(userInfoData, USER_INFO_DATA_FILE_NAME);
    }

    /**
     * Returns favorites category JSON data
     *
     * @return favorites category JSON data
     */

    @Nullable
    String getFavoritesData() {
        return getData(FAVORITES_DATA_FILE_NAME);
    }

    /**
     * Updates the favorites category data in the DB
     *
     * @return {@code true} if data updated successfully, {@code false} if not
     */
    boolean updateFavoritesData(String favoritesData) {
        if (favoritesData == null) {
            mLogger.debug("updateFavoritesData: JSON to save is null");
            return false;
        }
        return saveData(favoritesData, FAVORITES_DATA_FILE_NAME);
    }

    /**
     * Returns recently used category JSON data
     *
     * @return recently used category JSON data
     */

    @Nullable
    String getRecentlyUsedMediaData() {
        return getData(RECENTS_DATA_FILE_NAME);
    }

    /**
     * Updates the recently used media category data in the DB
     *
     * @return {@code true} if data updated successfully, {@code false} if not
     */

    boolean updateRecentlyUsedMediaData(String recentlyUsedMediaData) {
        if (recentlyUsedMediaData == null) {
            mLogger.debug("updateRecentlyUsedMediaData: JSON to save is null");
            return false;
        }
        return saveData(recentlyUsedMediaData, RECENTS_DATA_FILE_NAME);
    }

    /**
     * Gets the data for the specific fileName from the DB
     *
     * @param dataFileName name of the file to get the data
     * @return the stored data, or {@code null}
     */

    @Nullable
    private String getData(@NonNull String dataFileName) {
        mLogger.debug("getData() called with: dataFileName = [" + dataFileName + "]");
        long startTime = System.currentTimeMillis();
        File dataFile = getDataFile(dataFileName);
        // A missing data file yields null even when a backup exists; the backup is only consulted
        // once the data file is present.
        if (!dataFile.exists()) {
            mLogger.debug("The data file was not found : " + dataFile.getPath());
            return null;
        }

        // A leftover backup means the last save was interrupted
        File backupFile = getBackupDataFile(dataFileName);
        if (backupFile.exists()) {
            mLogger.debug("Backup file exists, let's restore the data and remove the backup, {}",
                    backupFile.getAbsolutePath());
            try {
                // Overwrites whatever the interrupted save left behind. The backup is deleted
                // below whether or not this copy succeeds, so after a failed restore the current
                // data file is the only copy left.
                FileUtils.copyFile(backupFile, dataFile);
                mLogger.debug("The data restored from the backup");
            } catch (IOException e) {
                mLogger.error("Failed to restore the data from the backup", e);
            }
            deleteFile(backupFile);
        }

        FileInputStream in = null;
        try {
            in = new FileInputStream(dataFile);
        } catch (FileNotFoundException e) {
            mLogger.error("getData: The data file was not found : " + dataFile.getPath(), e);
        }

        // Null here only when opening failed, e.g. the file vanished between the exists() check
        // and the open.
        if (in == null) {
            return null;
        }
        String result;
        try {
            // The stream is closed in the finally block even if reading throws, and the result may
            // itself be null for an empty file.
            result = readLines(in);
        } finally {
            IOUtils.closeQuietly(in);
        }
        mLogger.debug("Reading the data {} took {} ms", dataFileName, System.currentTimeMillis() - startTime);
        return result;
    }

    @Nullable
    private String readLines(FileInputStream stream) {
        LineIterator iterator = null;
        try {
            // Bytes are decoded as UTF-8 and split into lines by the iterator.
            iterator = IOUtils.lineIterator(stream, "UTF-8");
        } catch (IOException e) {
            mLogger.error("Failed to get a line iterator for the data file", e);
        }
        if (iterator == null) {
            return null;
        }
        List<String> lines = new ArrayList<>();
        String line;
        while (iterator.hasNext()) {
            line = iterator.nextLine();
            if (line != null) {
                lines.add(line);
            }
        }
        // An empty file reads as null, the same as a missing one; saving "" and reading it back
        // gives null, not "".
        if (lines.isEmpty()) {
            return null;
        }

        // Lines are joined with no separator, so line breaks are dropped: lines "{\"a\":" and "1}"
        // come back as "{\"a\":1}".
        return StringUtils.join(lines, "");
    }

    private boolean saveData(@NonNull String data, String dataFileName) {
        mLogger.debug("saveData() called with: dataFileName = [" + dataFileName + "]");

        long startTime = System.currentTimeMillis();

        File dataFile = getDataFile(dataFileName);
        File backupFile = null;
        // First save for this key: an empty file is created and no backup is made, so backupFile
        // stays null.
        if (!dataFile.exists()) {
            mLogger.debug("The data file was not found : " + dataFile.getPath());

            if (!createDataFile(dataFile)) {
                return false;
            }
        } else {
            // May return null if the copy fails; the write then goes ahead with nothing to fall
            // back on.
            backupFile = createBackup(dataFileName, dataFile);
        }

        FileOutputStream out = null;
        try {
            // Opening the stream truncates the existing file, which is why the backup has to be
            // taken before this point.
            out = new FileOutputStream(dataFile);
            out.write(data.getBytes());
        } catch (FileNotFoundException e) {
            mLogger.error("Failed to write data to the data file : " + dataFile.getPath(), e);
            deleteFile(backupFile);
            return false;
        } catch (IOException e) {
            mLogger.error("Failed to write data to the data file : " + dataFile.getPath(), e);
            // The write failed after the file was truncated, so the backup is copied back before
            // it is discarded.
            restoreFromBackup(dataFile, backupFile);
            deleteFile(backupFile);
            return false;
        } finally {
            IOUtils.closeQuietly(out);
        }
        // The backup is removed only after a complete write. Otherwise the next getData would
        // treat it as an interrupted save and copy the old content over the new.
        deleteFile(backupFile);
        mLogger.debug("Storing the data took {} ms", System.currentTimeMillis() - startTime);
        return true;
    }

    private void deleteFile(File file) {
        // Accepts null so callers can pass a backup reference that was never created.
        if (file != null && file.exists()) {
            if (file.delete()) {
                mLogger.debug("File was deleted: {}", file);
            } else {
                mLogger.debug("File was not deleted: {}", file);
            }
        }
    }

    private void restoreFromBackup(File dataFile, File backupFile) {
        // Does nothing when no backup was taken, leaving the truncated or partial data file in
        // place.
        if (backupFile != null && backupFile.exists()) {
            try {
                FileUtils.copyFile(backupFile, dataFile);
                mLogger.debug("The data were restored from the backup");
            } catch (IOException e) {
                mLogger.debug("Failed to restore data from the backup, {} - {}", backupFile.getAbsolutePath(), dataFile.getAbsolutePath());
            }
        }
    }

    @Nullable
    private File createBackup(String dataFileName, File dataFile) {
        mLogger.debug("createBackup() called with: dataFileName = [" + dataFileName + "]");
        File backupFile = getBackupDataFile(dataFileName);
        try {
            FileUtils.copyFile(dataFile, backupFile);
        } catch (IOException e) {
            mLogger.debug("Failed to create backup for {}", dataFile.getAbsolutePath());
            // Null tells saveData and restoreFromBackup that there is no backup to use or delete.
            backupFile = null;
        }
        return backupFile;
    }

    private boolean createDataFile(@NonNull File dataFile) {
        try {
            // createNewFile returns false if the file already exists; saveData calls this only
            // after exists() reported false.
            boolean created = dataFile.createNewFile();
            mLogger.debug("The data file {} created", created ? "was" : "was not");
            return created;
        } catch (IOException e) {
            mLogger.error("Failed to create data file : " + dataFile.getPath(), e);
            return false;
        }
    }

    private void deleteData(@NonNull String dataFileName) {
        mLogger.debug("deleteData() called with: dataFileName = [" + dataFileName + "]");
        long startTime = System.currentTimeMillis();
        File dataFile = getDataFile(dataFileName);
        deleteFile(dataFile);
        // The backup is removed too. A later first-time save creates no backup and deletes none,
        // so a leftover one would be copied over the new data on the next read.
        File backupFile = getBackupDataFile(dataFileName);
        deleteFile(backupFile);
        mLogger.debug("Deleting the data took {} ms", System.currentTimeMillis() - startTime);
        mLogger.debug("deleteData() called with: dataFileName = [" + dataFileName + "]");
    }

    @NonNull
    private File getDataFile(@NonNull String dataFileName) {
        File filesDir = getFilesDir();
        return new File(filesDir, dataFileName);
    }

    @NonNull
    private File getBackupDataFile(@NonNull String dataFileName) {
        File filesDir = getFilesDir();
        return new File(filesDir, dataFileName + BACKUP_DATA_FILE_NAME_PREFIX);
    }

    @NonNull
    private File getFilesDir() {
        // Every path lookup goes through here, so the subdirectory is recreated on demand if it
        // was removed.
        File filesDir = mContext.getFilesDir();
        filesDir = new File(filesDir, PACKS_DATA_STORAGE_DIR);
        if (!filesDir.exists()) {
            // A failed mkdirs is not reported; the file operation that follows then fails and
            // takes its own error path.
            if (filesDir.mkdirs()) {
                mLogger.debug("Packs data files directory was created on the internal storage : " + filesDir.getPath());
            }

        }
        return filesDir;
    }

    boolean packsStorageHasPacksData() {
        // Checks only that the file exists: an empty packs file counts as data here even though
        // getPacksData returns null for it.
        File filesDir = getDataFile(PACKS_DATA_FILE_NAME);
        return filesDir.exists();
    }
}
