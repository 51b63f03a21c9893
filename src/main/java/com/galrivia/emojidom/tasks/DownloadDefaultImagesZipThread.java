/*
 * Looks up the emoji bucket in the app's packs data and, if one exists, downloads that bucket's
 * default media zip on this thread. It then tells the optional job listener whether the job needs
 * another try.
 */
package com.galrivia.emojidom.tasks;

import android.support.annotation.Nullable;

import com.galrivia.emojidom.MyApplication;
import com.galrivia.emojidom.listeners.FinishJobListener;
import com.galrivia.emojidom.models.structs.PacksDataStruct;
import com.galrivia.emojidom.utils.LogUtils;
import com.galrivia.emojidom.utils.MediaContentHelper;

import org.slf4j.Logger;

public class DownloadDefaultImagesZipThread extends Thread {

    private static final Logger sLogger
            = LogUtils.getLogger(DownloadDefaultImagesZipThread.class);
    /**
     * May be null; every call site checks it first, so the thread also runs without a job service.
     */
    @Nullable private final FinishJobListener mFinishJobListener;

    public DownloadDefaultImagesZipThread(@Nullable FinishJobListener finishJobListener) {
        mFinishJobListener = finishJobListener;
    }

    @Override
    public void run() {
        sLogger.debug("run() called");
        if (!isInterrupted()) {
            PacksDataStruct packsDataStruct = MyApplication.getInstance().getMediaContent().getPacksData();
            int bucket = MediaContentHelper.getBucket(MediaContentHelper.findEmojiMediaTypeStruct(packsDataStruct));
            sLogger.debug("The bucket is " + bucket);
            // A bucket of -1 skips the download and falls through to the retry report below.
            if (bucket != -1) {
                DownloadDefaultMediaZipRunnable task
                        = new DownloadDefaultMediaZipRunnable(bucket);
                // Calls run() directly, so the download blocks this thread and isSuccess() is
                // settled once it returns.
                task.run();
                if (mFinishJobListener != null){
                    // report the result to the job service either way
                    mFinishJobListener.finishJobService(!task.isSuccess());
                }
                return;
            }
        }
        if (mFinishJobListener != null) {
            // interrupted, or no emoji bucket yet: the job is tried again later
            mFinishJobListener.finishJobService(true);
        }
    }
}
