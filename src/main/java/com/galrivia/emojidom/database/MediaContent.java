/*
 * Puts a read-through, write-through layer in front of a storage converter and an in-memory cache
 * for five kinds of data: packs, user info, categories, favorites and recently used media. Each
 * getter asks the cache first, falls back to the converter, and stores a storage hit in the cache.
 * Each updater writes to storage first and copies the value into the cache only when storage
 * reports success. Each kind has its own lock, so the getter and updater of one kind run one at a
 * time while different kinds never block each other. Pack data also gets a random version string
 * when it arrives without one.
 */
package com.galrivia.emojidom.database;

import android.support.annotation.Nullable;
import android.support.annotation.WorkerThread;

import com.galrivia.emojidom.models.structs.CategoriesDataStruct;
import com.galrivia.emojidom.models.structs.FavoriteMediaStruct;
import com.galrivia.emojidom.models.structs.PacksDataStruct;
import com.galrivia.emojidom.models.structs.RecentlyUsedMediaStruct;
import com.galrivia.emojidom.models.structs.UserInfoStruct;
import com.galrivia.emojidom.utils.LogUtils;
import com.galrivia.emojidom.utils.MediaContentHelper;
import com.galrivia.emojidom.utils.PacksJsonConverter;

import java.util.UUID;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;

public class MediaContent {

    /**
     * One monitor per data kind: holding it across both the storage call and the cache write means
     * a getter can never refill the cache with old storage data halfway through an update of the
     * same kind.
     */
    private final Object mPacksDataLock = new Object();
    private final Object mUserInfoDataLock = new Object();
    private final Object mCategoriesDataLock = new Object();
    private final Object mFavoritesDataLock = new Object();
    private final Object mRecentlyUsedDataLock = new Object();

    /**
     * Either dependency may be null. Without the converter, getters can only return cached data
     * and updaters return false. Without the cache, every read goes to storage.
     */
    private final PacksDataStorageDataConverter mPacksDataStorageDataConverter;
    private final MediaContentCache mCache;

    private final Logger mLogger = LogUtils.getLogger(MediaContent.class.getSimpleName());

    public MediaContent(PacksDataStorageDataConverter packsDataStorageDataConverter,
                        MediaContentCache cache) {
        mCache = cache;
        mPacksDataStorageDataConverter = packsDataStorageDataConverter;
    }

    @Nullable
    @WorkerThread
    public PacksDataStruct getPacksData() {
        mLogger.debug("getPacksData() called");
        // start is taken before waiting for the monitor and startLock right after getting it, so
        // the log shows work time and then wait time. For example, start 1000, lock at 1030 and
        // log at 1045 logs "took 15 ms (30 ms)".
        final long start = System.currentTimeMillis();
        synchronized (mPacksDataLock) {
            final long startLock = System.currentTimeMillis();
            PacksDataStruct result = null;

            if (mCache != null) {
                result = mCache.getPacksDataStruct();
            }

            // A cache hit skips storage entirely. Only a null from the cache, not an empty struct,
            // triggers the storage read.
            if (result != null) {
                mLogger.debug("getPacksData: data was taken from the cache");
            } else if (mPacksDataStorageDataConverter != null) {
                result = mPacksDataStorageDataConverter.getPacksDataStruct();
                if (result != null) {
                    mLogger.debug("getPacksData: data was taken from the storage");
                    // The same reference is cached, so the version filled in below by
                    // setVersionIfNeeded also shows up in the cached copy.
                    if (mCache != null) {
                        mCache.savePacksDataStruct(result);
                    }
                }
            }

            mLogger.debug("getPacksData() returned {} and took {} ms ({} ms)",
                result != null ? "result" : "null",
                System.currentTimeMillis() - startLock,
                startLock - start);

            // Runs on every non-null result, from cache or storage, so callers always see a
            // non-empty version on a returned struct.
            setVersionIfNeeded(result);

            return result;
        }
    }

    @WorkerThread
    public boolean updatePacksData(PacksDataStruct packsData) {
        mLogger.debug("updatePacksData() called");

        // Validation runs before the monitor is taken, so an invalid struct is rejected without
        // waiting for other pack readers or writers.
        if (!MediaContentHelper.isValid(packsData, mLogger)) {
            return false;
        }

        // Filled in before the storage write, so the version that is stored and the one that is
        // later cached are the same string.
        setVersionIfNeeded(packsData);

        final long start = System.currentTimeMillis();
        synchronized (mPacksDataLock) {
            final long startLock = System.currentTimeMillis();

            if (mPacksDataStorageDataConverter == null) {
                return false;
            }

            boolean result = mPacksDataStorageDataConverter.updatePacks(packsData);

            // The cache is left untouched when storage fails, so a later getPacksData still
            // returns the previously stored data rather than the rejected struct.
            if (result) {
                mLogger.debug("updatePacksData: packs data was updated in the storage");
                if (mCache != null) {
                    mCache.savePacksDataStruct(packsData);
                    mLogger.debug("updatePacksData: packs data was updated in the cache");
                }
            }

            mLogger.debug("updatePacksData() returned: {} and took {} ms ({} ms)",
                result, System.currentTimeMillis() - startLock, startLock - start);

            return result;
        }
    }

    /**
     * Changes the struct in place. StringUtils.isEmpty is true for both null and "", so either one
     * is replaced with a fresh random UUID string, while any other version, even whitespace, is
     * kept.
     */
    private void setVersionIfNeeded(PacksDataStruct packsData) {
        if (packsData == null) {
            return;
        }
        if (StringUtils.isEmpty(packsData.version)) {
            packsData.version = UUID.randomUUID().toString();
        }
    }

    /**
     * Asks storage directly and ignores the cache. It takes the packs monitor so the answer is not
     * read in the middle of an updatePacksData write.
     */
    public boolean packsStorageHasPacksData() {
        final long start = System.currentTimeMillis();
        synchronized (mPacksDataLock) {
            final long startLock = System.currentTimeMillis();

            boolean result = false;

            if (mPacksDataStorageDataConverter != null) {
                result = mPacksDataStorageDataConverter.packsStorageHasPacksData();
            }

            mLogger.debug("packsStorageHasPacksData() returned: {} and took {} ms ({} ms)",
                    result, System.currentTimeMillis() - startLock, startLock - start);

            return result;
        }
    }

    /**
     * Reads only the cache and takes no monitor; the cache field is volatile, so the latest saved
     * reference is seen. If nothing has been loaded or saved yet, it returns "" rather than
     * reading storage.
     */
    public String getLatestPacksDataVersion() {
        if (mCache == null) {
            return "";
        }
        final PacksDataStruct packsDataStruct = mCache.getPacksDataStruct();
        if (packsDataStruct == null) {
            return "";
        }
        // May return null if a struct was cached without passing through setVersionIfNeeded.
        return packsDataStruct.version;
    }

    @Nullable
    @WorkerThread
    public UserInfoStruct getUserInfo() {
        mLogger.debug("getUserInfo() called");
        final long start = System.currentTimeMillis();
        synchronized (mUserInfoDataLock) {
            final long startLock = System.currentTimeMillis();
            UserInfoStruct result = null;

            if (mCache != null) {
                result = mCache.getUserInfoStruct();
            }

            // Same cache-then-storage order as getPacksData, but user info gets no version
            // handling.
            if (result != null) {
                mLogger.debug("getUserInfo: data was taken from the cache");
            } else if (mPacksDataStorageDataConverter != null) {
                result = mPacksDataStorageDataConverter.getUserInfoStruct();
                if (result != null) {
                    mLogger.debug("getUserInfo: data was taken from the storage");
                    if (mCache != null) {
                        mCache.saveUserInfoStruct(result);
                    }
                }
            }

            mLogger.debug("getUserInfo() returned {} and took {} ms ({} ms)",
                result != null ? "result" : "null",
                System.currentTimeMillis() - startLock,
                startLock - start);


            return result;
        }
    }

    @WorkerThread
    public boolean updateUserInfo(UserInfoStruct userInfoStruct) {
        mLogger.debug("updateUserInfo() called");

        // A null struct is the only input rejected before the lock. There is no content validation
        // here, unlike packs.
        if (userInfoStruct == null) {
            return false;
        }

        final long start = System.currentTimeMillis();
        synchronized (mUserInfoDataLock) {
            final long startLock = System.currentTimeMillis();

            if (mPacksDataStorageDataConverter == null) {
                return false;
            }

            // Storage decides success; the cache copy below is made only when this returns true.
            boolean result = mPacksDataStorageDataConverter.updateUserInfo(userInfoStruct);

            if (result) {
                mLogger.debug("updateUserInfo: packs data was updated in the storage");
                if (mCache != null) {
                    mCache.saveUserInfoStruct(userInfoStruct);
                    mLogger.debug("updateUserInfo: data was updated in the cache");
                }
            }

            mLogger.debug("updateUserInfo() returned: {} and took {} ms ({} ms)",
                result, System.currentTimeMillis() - startLock, startLock - start);

            return result;
        }
    }

    @Nullable
    @WorkerThread
    public CategoriesDataStruct getCategoriesDataStruct() {
        mLogger.debug("getCategoriesDataStruct() called");
        final long start = System.currentTimeMillis();
        synchronized (mCategoriesDataLock) {
            final long startLock = System.currentTimeMillis();
            CategoriesDataStruct result = null;

            // Categories follow the same read path: cache first, storage on a miss, and the
            // storage result cached for the next call.
            if (mCache != null) {
                result = mCache.getCategoriesDataStruct();
            }

            if (result != null) {
                mLogger.debug("getCategoriesDataStruct: data was taken from the cache");
            } else if (mPacksDataStorageDataConverter != null) {
                result = mPacksDataStorageDataConverter.getCategoriesDataStruct();
                if (result != null) {
                    mLogger.debug("getCategoriesDataStruct: data was taken from the storage");
                    if (mCache != null) {
                        mCache.saveCategoriesDataStruct(result);
                    }
                }
            }

            mLogger.debug("getCategoriesDataStruct() returned {} and took {} ms ({} ms)",
                result != null ? "result" : "null",
                System.currentTimeMillis() - startLock,
                startLock - start);


            return result;
        }
    }

    @WorkerThread
    public boolean updateCategoriesDataStruct(CategoriesDataStruct categoriesDataStruct) {
        mLogger.debug("updateCategoriesDataStruct() called");

        // As with user info, only null is turned away before the monitor is taken.
        if (categoriesDataStruct == null) {
            return false;
        }

        final long start = System.currentTimeMillis();
        synchronized (mCategoriesDataLock) {
            final long startLock = System.currentTimeMillis();

            if (mPacksDataStorageDataConverter == null) {
                return false;
            }

            boolean result = mPacksDataStorageDataConverter
                .updateCategoriesDataStruct(categoriesDataStruct);

            if (result) {
                mLogger.debug("updateCategoriesDataStruct: packs data was updated in the storage");
                if (mCache != null) {
                    mCache.saveCategoriesDataStruct(categoriesDataStruct);
                    mLogger.debug("updateCategoriesDataStruct: data was updated in the cache");
                }
            }

            mLogger.debug("updateCategoriesDataStruct() returned: {} and took {} ms ({} ms)",
                result, System.currentTimeMillis() - startLock, startLock - start);

            return result;
        }
    }

    @Nullable
    @WorkerThread
    public FavoriteMediaStruct[] getFavoriteMediaStructs() {
        mLogger.debug("getFavoriteMediaStructs() called");
        final long start = System.currentTimeMillis();
        synchronized (mFavoritesDataLock) {
            final long startLock = System.currentTimeMillis();
            FavoriteMediaStruct[] result = null;

            // A cached array is returned as it is, even an empty one; only a null array falls
            // through to storage.
            if (mCache != null) {
                result = mCache.getFavoriteMediaStructs();
            }

            if (result != null) {
                mLogger.debug("getFavoriteMediaStructs: data was taken from the cache");
            } else if (mPacksDataStorageDataConverter != null) {
                result = mPacksDataStorageDataConverter.getFavoritesDataStruct();
                if (result != null) {
                    mLogger.debug("getFavoriteMediaStructs: data was taken from the storage");
                    if (mCache != null) {
                        mCache.saveFavoriteMediaStructs(result);
                    }
                }
            }

            mLogger.debug("getFavoriteMediaStructs() returned {} and took {} ms ({} ms)",
                result != null ? "result" : "null",
                System.currentTimeMillis() - startLock,
                startLock - start);


            return result;
        }
    }

    @WorkerThread
    public boolean updateFavoriteMediaStructs(FavoriteMediaStruct[] favoriteMediaStructs) {
        // The helper's return value replaces the argument, so whatever it produces is what gets
        // stored and cached; a null from it is treated as rejected input and returns false.
        favoriteMediaStructs = MediaContentHelper
            .validateFavoriteMediaStructs(favoriteMediaStructs);
        mLogger.debug("updateFavoriteMediaStructs() called");

        if (favoriteMediaStructs == null) {
            return false;
        }

        final long start = System.currentTimeMillis();
        synchronized (mFavoritesDataLock) {
            final long startLock = System.currentTimeMillis();

            if (mPacksDataStorageDataConverter == null) {
                return false;
            }

            boolean result = mPacksDataStorageDataConverter
                .updateFavoritesDataStruct(favoriteMediaStructs);

            if (result) {
                mLogger.debug("updateFavoriteMediaStructs: packs data was updated in the storage");
                if (mCache != null) {
                    // The validated array, not the caller's original, is what goes into the cache,
                    // matching what storage received.
                    mCache.saveFavoriteMediaStructs(favoriteMediaStructs);
                    mLogger.debug("updateFavoriteMediaStructs: data was updated in the cache");
                }
            }

            mLogger.debug("updateFavoriteMediaStructs() returned: {} and took {} ms ({} ms)",
                result, System.currentTimeMillis() - startLock, startLock - start);

            return result;
        }
    }

    @Nullable
    @WorkerThread
    public RecentlyUsedMediaStruct[] getRecentlyUsedMediaStructs() {
        mLogger.debug("getRecentlyUsedMediaStructs() called");
        final long start = System.currentTimeMillis();
        synchronized (mRecentlyUsedDataLock) {
            final long startLock = System.currentTimeMillis();
            RecentlyUsedMediaStruct[] result = null;

            if (mCache != null) {
                // Recently used media use the same pattern under their own monitor, so they never
                // wait on favorites.
                result = mCache.getRecentlyUsedMediaStructs();
            }

            if (result != null) {
                mLogger.debug("getRecentlyUsedMediaStructs: data was taken from the cache");
            } else if (mPacksDataStorageDataConverter != null) {
                result = mPacksDataStorageDataConverter.getRecentlyUsedMediaDataStruct();
                if (result != null) {
                    mLogger.debug("getRecentlyUsedMediaStructs: data was taken from the storage");
                    if (mCache != null) {
                        mCache.saveRecentlyUsedMediaStructs(result);
                    }
                }
            }

            mLogger.debug("getRecentlyUsedMediaStructs() returned {} and took {} ms ({} ms)",
                result != null ? "result" : "null",
                System.currentTimeMillis() - startLock,
                startLock - start);


            return result;
        }
    }

    @WorkerThread
    public boolean updateRecentlyUsedMediaStructs(
        RecentlyUsedMediaStruct[] recentlyUsedMediaStructs) {
        // Same validation step as for favorites: the array is replaced by the helper's result, and
        // null from it makes the method return false.
        recentlyUsedMediaStructs = MediaContentHelper
            .validateRecentlyUsedMediaStructs(recentlyUsedMediaStructs);
        mLogger.debug("updateFavoriteMediaStructs() called");

        if (recentlyUsedMediaStructs == null) {
            return false;
        }

        final long start = System.currentTimeMillis();
        synchronized (mRecentlyUsedDataLock) {
            final long startLock = System.currentTimeMillis();

            if (mPacksDataStorageDataConverter == null) {
                return false;
            }

            boolean result = mPacksDataStorageDataConverter
                .updateRecentlyUsedMediaDataStruct(recentlyUsedMediaStructs);

            if (result) {
                mLogger.debug("updateRecentlyUsedMediaStructs: packs data was updated in the storage");
                if (mCache != null) {
                    // Cache update happens inside the monitor, after the storage write, so
                    // concurrent getRecentlyUsedMediaStructs calls see either the old or the new
                    // array, never a mix with storage.
                    mCache.saveRecentlyUsedMediaStructs(recentlyUsedMediaStructs);
                    mLogger.debug(
                        "updateRecentlyUsedMediaStructs: data was updated in the cache");
                }
            }

            mLogger.debug("updateRecentlyUsedMediaStructs() returned: {} and took {} ms ({} ms)",
                result, System.currentTimeMillis() - startLock, startLock - start);

            return result;
        }
    }


    /**
     * Hands out the converter's JSON converter, not the storage converter itself, and returns null
     * when no storage converter was given.
     */
    public PacksJsonConverter getPacksDataStorageDataConverter() {
        if (mPacksDataStorageDataConverter == null) {
            return null;
        }
        return mPacksDataStorageDataConverter.getJsonConverter();
    }


}
