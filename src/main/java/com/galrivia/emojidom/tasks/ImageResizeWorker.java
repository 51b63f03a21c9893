/*
 * Loads image files into ImageViews on a shared two-thread pool. loadImage first checks the memory
 * cache; on a miss it sets an AsyncDrawable placeholder that weakly holds a BitmapWorkerTask. The
 * task decodes the file at a power-of-two sample size, scales it to fit the worker's width and
 * height, and adds it to the cache. Because the view's drawable names its current task, a reused
 * view cancels or ignores outdated loads. setPauseWork and setExitTasksEarly reach the pool
 * threads through mPauseWorkLock and a volatile flag, to hold pending work or drop it.
 */
package com.galrivia.emojidom.tasks;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.widget.ImageView;

import com.galrivia.emojidom.activities.ActivityPurchase;
import com.galrivia.emojidom.consts.Constants;
import com.galrivia.emojidom.utils.AsyncTask;
import com.galrivia.emojidom.utils.LogUtils;
import com.galrivia.emojidom.utils.imageprocessing.ImageCache;

import java.lang.ref.WeakReference;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import org.slf4j.Logger;

/**
 * Loads image files into ImageViews off the main thread, decoded to the worker's size and kept in the {@link ImageCache}
 */
public class ImageResizeWorker {

    private static final Logger sLogger = LogUtils.getLogger(ImageResizeWorker.class);
    private static final int FADE_IN_TIME_MS = 200;
    /**
     * Static, so every worker shares it and at most two decodes run at once.
     */
    private static final Executor sExecutor = Executors.newFixedThreadPool(2);

    private final Resources mResources;
    private final int mImageWidth;
    private final int mImageHeight;
    private ImageCache mImageCache;
    private Bitmap mLoadingBitmap;
    private boolean mFadeInBitmap = true;
    /**
     * Volatile because pool threads read it without taking the lock.
     */
    private volatile boolean mExitTasksEarly = false;
    /**
     * Guarded by mPauseWorkLock; tasks wait on that lock while it is true.
     */
    private boolean mPauseWork = false;
    private final Object mPauseWorkLock = new Object();

    public ImageResizeWorker(Context context, int imageSize) {
        this(context, imageSize, imageSize);
    }

    public ImageResizeWorker(Context context, int imageWidth, int imageHeight) {
        mResources = context.getResources();
        mImageWidth = imageWidth;
        mImageHeight = imageHeight;
    }

    public void setImageCache(ImageCache imageCache) {
        mImageCache = imageCache;
    }

    /**
     * @param bitmap the image shown while the real one is loading
     */
    public void setLoadingImage(Bitmap bitmap) {
        mLoadingBitmap = bitmap;
    }

    public void setImageFadeIn(boolean fadeIn) {
        mFadeInBitmap = fadeIn;
    }

    /**
     * Finishes the pending loads without loading the images (the screen is paused) or lets them load again
     */
    public void setExitTasksEarly(boolean exitTasksEarly) {
        mExitTasksEarly = exitTasksEarly;
        // Lifting the pause wakes any waiting tasks. With the exit flag set, they then fail
        // isStillNeeded and return null instead of blocking.
        setPauseWork(false);
    }

    /**
     * Holds the loads while a list is flung, lets them go on otherwise
     */
    public void setPauseWork(boolean pauseWork) {
        synchronized (mPauseWorkLock) {
            mPauseWork = pauseWork;
            if (!mPauseWork) {
                // Only lifting the pause needs a notify, since tasks check the flag before they
                // wait.
                mPauseWorkLock.notifyAll();
            }
        }
    }

    /**
     * The disk cache entries are written as they are added, so the only thing left to do on pause is the log
     */
    public void flushCache() {
        sLogger.debug("flushCache() called");
    }

    /**
     * The cache belongs to the application and stays open for the other screens; this worker stops using it
     */
    public void closeCache() {
        sLogger.debug("closeCache() called");
        // A running task has already copied the reference into a local, so it finishes with the
        // old cache; later tasks skip caching.
        mImageCache = null;
    }

    public void loadImage(String filePath, Constants.SmileysCategory category, ImageView imageView) {
        // The cache key is prefixed with the category: category C and path p give key "C:p". Only
        // the path is decoded.
        loadImage(category + ":" + filePath, filePath, imageView);
    }

    public void loadImage(ActivityPurchase.Pack pack, ImageView imageView) {
        loadImage(pack.getPackIconPath(), pack.getPackIconPath(), imageView);
    }

    private void loadImage(String key, String filePath, ImageView imageView) {
        // A null path leaves the view showing whatever it had.
        if (filePath == null) {
            return;
        }
        // Only the memory cache is read on the main thread; the disk lookup runs in the task.
        Bitmap bitmap = mImageCache != null ? mImageCache.getBitmapFromMemCache(key) : null;
        BitmapWorkerTask previousTask = getBitmapWorkerTask(imageView);
        if (previousTask != null) {
            // A miss with the same key means the running task will deliver this image, so it is
            // kept. A different key, or a cache hit, cancels the old task so its result cannot
            // land here.
            if (bitmap == null && key.equals(previousTask.mKey)) {
                return; // the same image is already loading into this view
            }
            previousTask.cancel(true);
        }
        if (bitmap != null) {
            imageView.setImageBitmap(bitmap);
            return;
        }

        BitmapWorkerTask task = new BitmapWorkerTask(key, filePath, imageView);
        // The placeholder ties the view to the new task; getAttachedImageView later compares
        // against it.
        imageView.setImageDrawable(new AsyncDrawable(mResources, mLoadingBitmap, task));
        task.executeOnExecutor(sExecutor);
    }

    private static BitmapWorkerTask getBitmapWorkerTask(ImageView imageView) {
        Drawable drawable = imageView != null ? imageView.getDrawable() : null;
        if (drawable instanceof AsyncDrawable) {
            // May be null once the task has been collected.
            return ((AsyncDrawable) drawable).mTaskReference.get();
        }
        return null;
    }

    private void setImageBitmap(ImageView imageView, Bitmap bitmap) {
        if (mFadeInBitmap) {
            // Fades from transparent to the bitmap over FADE_IN_TIME_MS.
            TransitionDrawable transitionDrawable = new TransitionDrawable(new Drawable[]{
                    new ColorDrawable(Color.TRANSPARENT),
                    new BitmapDrawable(mResources, bitmap)
            });
            imageView.setImageDrawable(transitionDrawable);
            transitionDrawable.startTransition(FADE_IN_TIME_MS);
        } else {
            imageView.setImageBitmap(bitmap);
        }
    }

    /**
     * Placeholder drawable that remembers which task is loading the image of its view
     */
    private static class AsyncDrawable extends BitmapDrawable {
        /**
         * Weak, so the placeholder does not keep a finished task alive.
         */
        private final WeakReference<BitmapWorkerTask> mTaskReference;

        AsyncDrawable(Resources res, Bitmap bitmap, BitmapWorkerTask task) {
            super(res, bitmap);
            mTaskReference = new WeakReference<>(task);
        }
    }

    private class BitmapWorkerTask extends AsyncTask<Void, Void, Bitmap> {
        private final String mKey;
        private final String mFilePath;
        /**
         * Weak, so a pending task does not keep the view or its screen alive.
         */
        private final WeakReference<ImageView> mImageViewReference;

        BitmapWorkerTask(String key, String filePath, ImageView imageView) {
            mKey = key;
            mFilePath = filePath;
            mImageViewReference = new WeakReference<>(imageView);
        }

        @Override
        protected Bitmap doInBackground(Void... params) {
            synchronized (mPauseWorkLock) {
                // Checking isCancelled keeps a cancelled task from waiting; onCancelled also
                // notifies the lock.
                while (mPauseWork && !isCancelled()) {
                    try {
                        mPauseWorkLock.wait();
                    } catch (InterruptedException e) {
                        // An interrupt, as from cancel(true), ends the task with no bitmap.
                        return null;
                    }
                }
            }
            // Read once, because closeCache may clear the field while this runs.
            ImageCache imageCache = mImageCache;
            Bitmap bitmap = null;
            // Checked before each costly step, so cancelled tasks or reused views skip the work.
            if (imageCache != null && isStillNeeded()) {
                bitmap = imageCache.getBitmapFromDiskCache(mKey);
            }
            if (bitmap == null && isStillNeeded()) {
                bitmap = decodeSampledBitmapFromStorage(mFilePath, mImageWidth, mImageHeight);
                if (bitmap != null && imageCache != null) {
                    // Cached even if the view moved on meanwhile, so a later request gets a memory
                    // hit.
                    imageCache.addBitmapToCache(mKey, bitmap);
                }
            }
            return bitmap;
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {
            ImageView imageView = getAttachedImageView();
            // Only a view still tied to this task gets the bitmap, and nothing is shown while
            // tasks exit early. Otherwise the placeholder stays but its task reference is cleared.
            // A later loadImage with the same key then starts a new task instead of returning
            // early.
            if (bitmap != null && imageView != null && !mExitTasksEarly) {
                setImageBitmap(imageView, bitmap);
            } else if (imageView != null) {
                ((AsyncDrawable) imageView.getDrawable()).mTaskReference.clear();
            }
        }

        @Override
        protected void onCancelled(Bitmap bitmap) {
            // Wakes tasks waiting on the lock so they re-check their state.
            synchronized (mPauseWorkLock) {
                mPauseWorkLock.notifyAll();
            }
        }

        private boolean isStillNeeded() {
            return !isCancelled() && !mExitTasksEarly && getAttachedImageView() != null;
        }

        /**
         * @return the view if it still waits for this task's image, null otherwise
         */
        private ImageView getAttachedImageView() {
            ImageView imageView = mImageViewReference.get();
            // A reused view now holding another task's placeholder yields null.
            return getBitmapWorkerTask(imageView) == this ? imageView : null;
        }
    }

    public static Bitmap decodeSampledBitmapFromResource(Resources res, int resId, int reqWidth, int reqHeight) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // The first pass reads only the dimensions and allocates no pixels.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeResource(res, resId, options);
        // For a 1000x800 image and 200x200 requested: 2 gives 500x400, 4 gives 250x200, and 8
        // would give 125 wide, so the size is 4.
        options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);
        options.inJustDecodeBounds = false;
        return scaleToFit(BitmapFactory.decodeResource(res, resId, options), reqWidth, reqHeight);
    }

    public static Bitmap decodeSampledBitmapFromStorage(String filePath, int reqWidth, int reqHeight) {
        if (filePath == null) {
            return null;
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(filePath, options);
        options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);
        options.inJustDecodeBounds = false;
        try {
            // A failed allocation fails only this load; the caller gets null.
            return scaleToFit(BitmapFactory.decodeFile(filePath, options), reqWidth, reqHeight);
        } catch (OutOfMemoryError e) {
            sLogger.error("Out of memory while decoding " + filePath, e);
            return null;
        }
    }

    /**
     * @return the largest power of 2 that keeps the decoded image at least as large as the requested size
     */
    private static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        int inSampleSize = 1;
        // A non-positive requested size disables sampling.
        if (reqWidth <= 0 || reqHeight <= 0) {
            return inSampleSize;
        }
        while (options.outWidth / (inSampleSize * 2) >= reqWidth && options.outHeight / (inSampleSize * 2) >= reqHeight) {
            inSampleSize *= 2;
        }
        return inSampleSize;
    }

    /**
     * @return the bitmap scaled, keeping its proportions, to fill the requested size in one dimension and fit in the other
     */
    private static Bitmap scaleToFit(Bitmap bitmap, int reqWidth, int reqHeight) {
        if (bitmap == null || reqWidth <= 0 || reqHeight <= 0) {
            return bitmap;
        }
        // Taking the smaller ratio fits both sides. Example: 250x200 into 200x200 gives min(0.8,
        // 1.0) = 0.8, so 200x160.
        float scale = Math.min((float) reqWidth / bitmap.getWidth(), (float) reqHeight / bitmap.getHeight());
        // The floor of 1 keeps a very small scale from producing a zero dimension.
        int width = Math.max(1, Math.round(bitmap.getWidth() * scale));
        int height = Math.max(1, Math.round(bitmap.getHeight() * scale));
        // Already the right size, so no copy is made.
        if (width == bitmap.getWidth() && height == bitmap.getHeight()) {
            return bitmap;
        }
        Bitmap scaled = Bitmap.createScaledBitmap(bitmap, width, height, true);
        // createScaledBitmap can return its input, so the source is recycled only when a new
        // bitmap came back.
        if (scaled != bitmap) {
            bitmap.recycle();
        }
        return scaled;
    }
}
