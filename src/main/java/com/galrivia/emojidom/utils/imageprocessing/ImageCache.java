package com.galrivia.emojidom.utils.imageprocessing;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.LruCache;

import com.galrivia.emojidom.utils.LogUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import org.slf4j.Logger;

/**
 * Cache of decoded bitmaps: a memory cache sized in KB and, if enabled, a disk cache (one file per key)
 */
public class ImageCache {

    private static final Logger sLogger = LogUtils.getLogger(ImageCache.class);

    private final ImageCacheParams mCacheParams;
    private final LruCache<String, Bitmap> mMemoryCache;

    public ImageCache(ImageCacheParams cacheParams) {
        mCacheParams = cacheParams;
        mMemoryCache = new LruCache<String, Bitmap>(cacheParams.memCacheSize) {
            @Override
            protected int sizeOf(String key, Bitmap bitmap) {
                return Math.max(1, bitmap.getByteCount() / 1024);
            }
        };
        if (cacheParams.diskCacheEnabled && !cacheParams.diskCacheDir.exists() && !cacheParams.diskCacheDir.mkdirs()) {
            sLogger.warn("Failed to create disk cache directory {}", cacheParams.diskCacheDir);
        }
    }

    public void addBitmapToCache(String key, Bitmap bitmap) {
        if (key == null || bitmap == null) {
            return;
        }
        mMemoryCache.put(key, bitmap);

        if (mCacheParams.diskCacheEnabled) {
            File file = getDiskCacheFile(key);
            if (file.exists()) {
                return;
            }
            OutputStream out = null;
            try {
                out = new FileOutputStream(file);
                bitmap.compress(mCacheParams.compressFormat, mCacheParams.compressQuality, out);
            } catch (IOException e) {
                sLogger.warn("addBitmapToCache: failed to write {}", file, e);
            } finally {
                if (out != null) {
                    try {
                        out.close();
                    } catch (IOException ignored) {
                    }
                }
            }
        }
    }

    public Bitmap getBitmapFromMemCache(String key) {
        return mMemoryCache.get(key);
    }

    public Bitmap getBitmapFromDiskCache(String key) {
        if (!mCacheParams.diskCacheEnabled) {
            return null;
        }
        File file = getDiskCacheFile(key);
        return file.exists() ? BitmapFactory.decodeFile(file.getAbsolutePath()) : null;
    }

    /**
     * Clears the memory cache and the disk cache
     */
    public void clearCache() {
        sLogger.debug("clearCache() called");
        mMemoryCache.evictAll();
        File[] files = mCacheParams.diskCacheEnabled ? mCacheParams.diskCacheDir.listFiles() : null;
        if (files != null) {
            for (File file : files) {
                if (!file.delete()) {
                    sLogger.warn("clearCache: failed to delete {}", file);
                }
            }
        }
    }

    /**
     * Trims the memory cache, keeping the given fraction of its current size
     *
     * @param fraction part of the memory cache to keep, 0 to 1
     */
    public void clearMemoryCache(float fraction) {
        int newSize = (int) (mMemoryCache.size() * fraction);
        sLogger.debug("clearMemoryCache(): trim memory cache from {} to {} KB", mMemoryCache.size(), newSize);
        mMemoryCache.trimToSize(newSize);
    }

    private File getDiskCacheFile(String key) {
        return new File(mCacheParams.diskCacheDir, key.replaceAll("[^A-Za-z0-9._-]", "_"));
    }

    public static class ImageCacheParams {
        public int memCacheSize;
        public boolean diskCacheEnabled = true;
        public Bitmap.CompressFormat compressFormat = Bitmap.CompressFormat.PNG;
        public int compressQuality = 100;
        public final File diskCacheDir;

        public ImageCacheParams(Context context, String diskCacheDirName) {
            diskCacheDir = new File(context.getCacheDir(), diskCacheDirName);
        }

        /**
         * Sets the memory cache size to the given part of the memory available to the app
         *
         * @param percent part of the app's memory limit, 0 to 1
         */
        public void setMemCacheSizePercent(float percent) {
            memCacheSize = Math.round(percent * Runtime.getRuntime().maxMemory() / 1024);
        }
    }
}
