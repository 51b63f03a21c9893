/*
 * Loads the media data the user owns through MediaUserOwnsPreparationHelper, logs the resulting
 * category list, and hands each part of the result to the main activity if one is still attached.
 * doInBackground may take a pack id as its first argument. That id, or -1 when none is given, goes
 * unchanged into the OnDataUserOwnsChanged event posted on the default EventBus after delivery.
 * The activity is held through a WeakReference that setActivity can replace or drop; delivery is
 * skipped once it is gone, but the event is posted regardless. Cancellation is forwarded to the
 * helper once it exists.
 */
package com.galrivia.emojidom.tasks;

import com.galrivia.emojidom.activities.MainActivityBase;
import com.galrivia.emojidom.database.MediaContent;
import com.galrivia.emojidom.models.MediaDataUserOwns;
import com.galrivia.emojidom.models.structs.CategoriesDataStruct;
import com.galrivia.emojidom.utils.AsyncTask;
import com.galrivia.emojidom.utils.LogUtils;
import com.galrivia.emojidom.utils.MediaUserOwnsPreparationHelper;

import de.greenrobot.event.EventBus;

import java.lang.ref.WeakReference;

import org.apache.commons.lang3.ArrayUtils;
import org.slf4j.Logger;

public class LoadDataAsyncTask extends AsyncTask<Integer, Void, MediaDataUserOwns> {

    private Logger mLogger = LogUtils.getLogger(LoadDataAsyncTask.class.getSimpleName());
    private WeakReference<MainActivityBase> mActivity;

    private MediaUserOwnsPreparationHelper mMediaUserOwnsPreparationHelper;
    /**
     * Defaults to -1 and is replaced only when doInBackground receives at least one argument.
     */
    private Integer mPackToFocusId = -1;
    private final MediaContent mMediaContent;

    public LoadDataAsyncTask(MediaContent mediaContent, MainActivityBase activity) {
        super();
        mMediaContent = mediaContent;
        mActivity = new WeakReference<>(activity);
    }

    public void setActivity(MainActivityBase activity) {
        // A null activity drops the reference entirely, so onPostExecute skips delivery instead of
        // dereferencing an empty WeakReference.
        if (activity == null) {
            mActivity = null;
        } else {
            mActivity = new WeakReference<>(activity);
        }
    }

    @Override
    protected void onCancelled() {
        // The helper is created only inside doInBackground, so a cancel that arrives before that
        // point leaves it null and nothing is forwarded.
        if (mMediaUserOwnsPreparationHelper != null) {
            mMediaUserOwnsPreparationHelper.setCancelled(true);
        }
        super.onCancelled();
    }

    @Override
    protected void onCancelled(MediaDataUserOwns param) {
        if (mMediaUserOwnsPreparationHelper != null) {
            mMediaUserOwnsPreparationHelper.setCancelled(true);
        }
        super.onCancelled(param);
    }

    @Override
    protected MediaDataUserOwns doInBackground(Integer... params) {
        if (params.length > 0) {
            mPackToFocusId = params[0];
        }

        // Kept in a field rather than a local so both onCancelled overrides can reach it and set
        // its cancelled flag.
        mMediaUserOwnsPreparationHelper = new MediaUserOwnsPreparationHelper(mMediaContent);
        MediaDataUserOwns mediaDataUserOwns = mMediaUserOwnsPreparationHelper.prepareMediaUserOwns();

        logCategoryNames(mediaDataUserOwns);

        return mediaDataUserOwns;
    }

    @Override
    protected void onPostExecute(MediaDataUserOwns result) {
        if (mActivity != null) {
            MainActivityBase activity = mActivity.get();
            if (activity != null) {
                activity.setCategoriesDataStruct(result.categoriesDataStruct);
                activity.setPackUserOwnsList(result.packsUserOwnsList);
                activity.setFavoriteMediaData(
                        result.favoriteMediaStructs, result.favoriteMediaUserOwnsList);
                activity.setRecentlyUsedMediaData(
                        result.recentlyUsedMediaStructs, result.recentlyUsedMediaUserOwnsList);
                activity.setPacksDataVersion(result.packsDataVersion);
            }
        }

        mLogger.debug("OnDataUserOwnsChanged event was sent");
        // Posted whether or not an activity received the data, carrying the pack id taken in
        // doInBackground or -1.
        EventBus.getDefault().post(new MainActivityBase.OnDataUserOwnsChanged(mPackToFocusId));

        super.onPostExecute(result);
    }

    private void logCategoryNames(MediaDataUserOwns mediaDataUserOwns) {
        if (mediaDataUserOwns == null) {
            return;
        }

        CategoriesDataStruct categoriesDataStruct = mediaDataUserOwns.categoriesDataStruct;
        if (categoriesDataStruct == null) {
            return;
        }

        CategoriesDataStruct.CategoryStruct[] collections = categoriesDataStruct.collections;
        if (collections == null) {
            return;
        }

        StringBuilder result = new StringBuilder("Categories : ");
        for (CategoriesDataStruct.CategoryStruct categoryStruct : collections) {
            if (categoryStruct.hidden) {
                result.append("[");
            }
            result
                    .append(categoryStruct.name)
                    .append("(")
                    .append(categoryStruct.sourceCollection)
                    .append(")");
            if (categoryStruct.hidden) {
                result.append("]");
            }
            // Appends a separator unless the element is the last in the array; e.g. categories A,
            // hidden B and C with sources x, y and z give Categories : A(x), [B(y)], C(z).
            if (ArrayUtils.indexOf(collections, categoryStruct) < collections.length - 1) {
                result.append(", ");
            }
        }
        mLogger.debug(result.toString());
    }
}
