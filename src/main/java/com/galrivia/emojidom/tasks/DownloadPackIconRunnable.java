/*
 * Downloads one pack icon using the base URL, bucket, prefix and extension from a
 * PackIconsDataStruct plus a user-agent trail, then posts PackIconDownloadedEvent. The return
 * value of the download call is ignored, so the event is posted whenever that call returns without
 * throwing. Any exception is caught and logged and no event is posted, so subscribers hear only
 * about downloads that completed.
 */
package com.galrivia.emojidom.tasks;

import com.galrivia.emojidom.models.structs.PackIconsDataStruct;
import com.galrivia.emojidom.utils.BitmapUtils;
import com.galrivia.emojidom.utils.LogUtils;

import de.greenrobot.event.EventBus;

import org.slf4j.Logger;

public class DownloadPackIconRunnable implements Runnable {
    private final Logger mLogger = LogUtils.getLogger(DownloadPackIconRunnable.class.getSimpleName());
    private final String mUserAgentTrail;
    /**
     * Unboxed when the event is built, so a null ID throws there and is swallowed by the catch
     * below.
     */
    private final Integer mPackId;
    private final PackIconsDataStruct mPackIconsDataStruct;

    public DownloadPackIconRunnable(final Integer packId,
                                    final PackIconsDataStruct packIconsDataStruct,
                                    final String userAgentTrail){
        mPackId = packId;
        mPackIconsDataStruct = packIconsDataStruct;
        mUserAgentTrail = userAgentTrail;
    }

    @Override
    public void run() {
        try {
            BitmapUtils.downloadAndSavePackIcon(mPackId,
                    mPackIconsDataStruct.baseURL,
                    mPackIconsDataStruct.bucket,
                    mPackIconsDataStruct.prefix,
                    mPackIconsDataStruct.extension,
                    mUserAgentTrail);

            mLogger.debug("post(PackIconDownloadedEvent): pack ID is {}, {}_{}", mPackId,
                    Thread.currentThread().getName(), Thread.currentThread().getId());
            EventBus.getDefault().post(new PackIconDownloadedEvent(mPackId));
        } catch (Exception e) {
            mLogger.error("Failed to download pack icon, ID = " + mPackId);
        }
    }

    public static class PackIconDownloadedEvent{
        private final int mId;

        PackIconDownloadedEvent(int id) {
            mId = id;
        }

        public int getId() {
            return mId;
        }
    }
}
