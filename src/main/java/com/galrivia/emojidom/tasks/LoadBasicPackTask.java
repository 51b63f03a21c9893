/*
 * Downloads the basic smiley pack for one smileys type off the UI thread and registers its groups
 * in the application-wide GlobalData. onPreExecute marks the pack as downloading in Preference.
 * doInBackground either reloads the groups when the pack is already marked downloaded, or
 * downloads the images, attaches their local paths to the emojis parsed by JsonHelper and creates
 * the free groups. onPostExecute clears the downloading flag, stores the result as the downloaded
 * flag and reports to the delegate, which must be set before execute() to receive the start
 * callback.
 */
package com.galrivia.emojidom.tasks;

import android.os.AsyncTask;

import com.galrivia.emojidom.MyApplication;
import com.galrivia.emojidom.consts.Constants;
import com.galrivia.emojidom.models.Emoji;
import com.galrivia.emojidom.models.EmojiGroup;
import com.galrivia.emojidom.models.GlobalData;
import com.galrivia.emojidom.preferences.Preference;
import com.galrivia.emojidom.utils.FileHelper;
import com.galrivia.emojidom.utils.JsonHelper;
import com.galrivia.emojidom.utils.network.HttpHelper;

import java.util.List;
import java.util.Map;

public class LoadBasicPackTask extends AsyncTask<Void, Void, Boolean> {
    private LoadBasicPackTaskDelegate mDelegate;
    private Constants.SmileysType mSmileysType;
    /**
     * Set only when the download fails for lack of internal memory; otherwise it stays null and is
     * passed to the delegate as null.
     */
    private FileHelper.NoFreeInternalMemoryException mException;

    public interface LoadBasicPackTaskDelegate {
        void onBasicPackLoadingStarted(Constants.SmileysType smileysType);
        void onBasicPackLoadingComplete(
                boolean isLoadingSuccessful,
                Constants.SmileysType smileysType,
                FileHelper.NoFreeInternalMemoryException exception);
    }

    public void setLoadingDelegate(LoadBasicPackTaskDelegate delegate) {
        mDelegate = delegate;
    }

    public LoadBasicPackTask(Constants.SmileysType smileysType) {
        mSmileysType = smileysType;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();

        Preference.setBasicSmileysPackDownloading(mSmileysType, true);
        if (mDelegate != null) {
            mDelegate.onBasicPackLoadingStarted(mSmileysType);
        }
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        // On later runs the network is skipped and the groups are only reloaded through
        // loadGroups.
        if (Preference.isBasicSmileysPackDownloaded(mSmileysType)) {
            GlobalData globalData = MyApplication.getInstance().getGlobalData();
            globalData.loadGroups();
            return Boolean.TRUE;
        }

        Map<String, String> pathsMap;
        try {
            pathsMap = HttpHelper.downloadBasicPack(mSmileysType);
        } catch (FileHelper.NoFreeInternalMemoryException e) {
            mException = e;
            return Boolean.FALSE;
        }
        // A null map counts as a failed download, so the downloaded flag ends up false in
        // onPostExecute.
        if (pathsMap == null) {
            return Boolean.FALSE;
        }

        List<EmojiGroup> emojiGroupList = JsonHelper.getBasicDownloadableGroups(mSmileysType);
        if (emojiGroupList == null) {
            return Boolean.FALSE;
        }

        String filePath;
        for (EmojiGroup emojiGroup : emojiGroupList) {
            List<Emoji> emojisList = emojiGroup.getEmojis();
            for (Emoji emoji : emojisList) {
                // Downloaded files are keyed by file name, so emoji "smile" looks up "smile.png";
                // emojis with no matching file keep their current path.
                filePath = pathsMap.get(emoji.getName() + ".png");
                if (filePath != null) {
                    emoji.setFilePath(filePath);
                }
            }
        }

        GlobalData globalData = MyApplication.getInstance().getGlobalData();
        globalData.createFreeGroups(emojiGroupList);
        globalData.loadGroups();
        return Boolean.TRUE;
    }

    @Override
    protected void onPostExecute(Boolean isLoadingSuccessful) {
        super.onPostExecute(isLoadingSuccessful);

        Preference.setBasicSmileysPackDownloading(mSmileysType, false);
        // The result is written either way, so a failed run clears the downloaded flag and the
        // next run downloads again.
        Preference.setBasicSmileysPackDownloaded(mSmileysType, isLoadingSuccessful);

        if (mDelegate != null) {
            mDelegate.onBasicPackLoadingComplete(isLoadingSuccessful, mSmileysType, mException);
        }
    }
}
