package com.galrivia.emojidom.utils.imageprocessing;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.LruCache;

import com.galrivia.emojidom.utils.LogUtils;

import org.slf4j.Logger;

/**
 * Cache of decoded bitmaps in memory, sized in KB. The app keeps its disk cache off, so none is kept on disk.
 */
public class ImageCache {

    private static final Logger sLogger = LogUtils.getLogger(ImageCache.class);

    private final LruCache<String, Bitmap> mMemoryCache;

    public ImageCache(ImageCacheParams cacheParams) {
        mMemoryCache = new LruCache<String, Bitmap>(cacheParams.memCacheSize) {
            @Override
            protected int sizeOf(String key, Bitmap bitmap) {
                return Math.max(1, bitmap.getByteCount() / 1024);
            }
        };
    }

    public void addBitmapToCache(String key, Bitmap bitmap) {
        if (key != null && bitmap != null) {
            mMemoryCache.put(key, bitmap);
        }
    }

    public Bitmap getBitmapFromMemCache(String key) {
        return mMemoryCache.get(key);
    }

    /**
     * @return null: the disk cache is off
     */
    public Bitmap getBitmapFromDiskCache(String key) {
        return null;
    }

    public void clearCache() {
        sLogger.debug("clearCache() called");
        mMemoryCache.evictAll();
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

    /**
     * The cache's settings; the disk cache ones (directory name, enabled, format, quality) are kept for the app to set
     * while the disk cache is off.
     */
    public static class ImageCacheParams {
        public int memCacheSize;
        public boolean diskCacheEnabled;
        public Bitmap.CompressFormat compressFormat;
        public int compressQuality;

        public ImageCacheParams(Context context, String diskCacheDirName) {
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
