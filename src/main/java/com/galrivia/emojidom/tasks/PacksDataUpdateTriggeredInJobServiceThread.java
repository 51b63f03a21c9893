/*
 * Refreshes the locally stored packs data from the server and then brings the data derived from it
 * in line. The thread's run copies its force and silent flags into a PacksDataUpdateRunnable and
 * executes it on the same thread, so both setters must be called before start. The runnable
 * decides whether an update is needed, records the attempt, and fetches packs data for the app's
 * language. It then stores that data, starts icon downloads for newly added packs, records the
 * sync date and language, and updates categories. Finally it prunes favorites and recently used
 * entries against the removed media ids and may raise a new-content notification. Each return path
 * of the runnable reports through finishJob whether the job should be rescheduled.
 */
package com.galrivia.emojidom.tasks;

import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.widget.Toast;

import com.google.gson.Gson;
import com.galrivia.emojidom.MyApplication;
import com.galrivia.emojidom.R;
import com.galrivia.emojidom.database.MediaContent;
import com.galrivia.emojidom.listeners.FinishJobListener;
import com.galrivia.emojidom.models.structs.FavoriteMediaStruct;
import com.galrivia.emojidom.models.structs.PackIconsDataStruct;
import com.galrivia.emojidom.models.structs.PacksDataStruct;
import com.galrivia.emojidom.models.structs.RecentlyUsedMediaStruct;
import com.galrivia.emojidom.preferences.AppSettings;
import com.galrivia.emojidom.preferences.PacksDataUpdatePreferencesUtil;
import com.galrivia.emojidom.preferences.Preference;
import com.galrivia.emojidom.services.PackUpdatingUtils;
import com.galrivia.emojidom.utils.CategoriesDataHelper;
import com.galrivia.emojidom.utils.CategoriesDataUpdateHelper;
import com.galrivia.emojidom.utils.LogUtils;
import com.galrivia.emojidom.utils.MediaContentHelper;
import com.galrivia.emojidom.utils.Utils;
import com.galrivia.emojidom.utils.network.HttpHelper;
import com.galrivia.emojidom.utils.network.NetworkState;
import com.galrivia.emojidom.utils.notifications.NewContentNotification;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.ArrayUtils;
import org.slf4j.Logger;

public class PacksDataUpdateTriggeredInJobServiceThread extends Thread {
    private static final Logger sLogger = LogUtils.getLogger(
            PacksDataUpdateTriggeredInJobServiceThread.class);


    /**
     * Built once from the application's preferences helper and used only by this thread's own
     * isUpdateNeeded.
     */
    private final PackUpdatingUtils mPackUpdatingUtils;
    @Nullable
    private final FinishJobListener mFinishJobListener;

    private boolean mForceUpdate;
    private boolean mSilentUpdate;

    public PacksDataUpdateTriggeredInJobServiceThread(
            @Nullable FinishJobListener finishJobListener) {
        mFinishJobListener = finishJobListener;

        PacksDataUpdatePreferencesUtil preferencesUtil = MyApplication.getInstance()
                .getPacksDataUpdatePreferencesUtil();
        mPackUpdatingUtils = new PackUpdatingUtils(preferencesUtil);
    }

    public void run() {
        sLogger.debug("update() called");

        // An interrupted thread returns before any work and without calling the listener, so no
        // finish is reported in that case.
        if (isInterrupted()) {
            return;
        }

        PacksDataUpdateRunnable task = new PacksDataUpdateRunnable(mFinishJobListener);
        task.setForceUpdate(mForceUpdate);
        task.setSilentUpdate(mSilentUpdate);
        // Called directly, so the whole update runs on this thread and run returns only after it
        // completes; icon downloads are the one part handed to another thread.
        task.run();
    }

    /**
     * Checks only database freshness; unlike the runnable's check it ignores the force flag and
     * the pack names check, so it can return false while run would still update.
     */
    public boolean isUpdateNeeded() {
        return !mPackUpdatingUtils.isDbUpToDate();
    }

    public void setForceUpdate(boolean forceUpdate) {
        mForceUpdate = forceUpdate;
    }

    public void setSilentUpdate(boolean silentUpdate) {
        mSilentUpdate = silentUpdate;
    }

    public static class PacksDataUpdateRunnable implements Runnable {
        @Nullable
        private final FinishJobListener mFinishJobListener;
        private boolean mForceUpdate;
        private boolean mSilentUpdate;

        public PacksDataUpdateRunnable(
                @Nullable FinishJobListener finishJobListener) {
            mFinishJobListener = finishJobListener;
        }

        @Override
        public void run() {
            sLogger.debug("PacksDataUpdateRunnable: started");

            MyApplication application = MyApplication.getInstance();
            PacksDataUpdatePreferencesUtil preferencesUtil =
                    application.getPacksDataUpdatePreferencesUtil();

            // When nothing is needed the job finishes with no reschedule requested.
            if (!isUpdateNeeded(preferencesUtil)) {
                sLogger.debug("No need to update packs data, let's finish work here");
                finishJob(false);
                return;
            }

            long now = System.currentTimeMillis();
            // Recorded before the network call, so a failed fetch still counts as an attempt.
            preferencesUtil.setLastPacksUpdateAttemptDateToNow();

            MediaContent mediaContent = application.getMediaContent();
            // Captured before the store so old and new data can be compared afterwards;
            // getNewPackIds and the new-content check treat null as having no prior data.
            PacksDataStruct oldPacksDataStruct = mediaContent.getPacksData();

            String lang = application.getLocale().getLanguage();

            // The language code of the app locale is sent with the request and later saved as the
            // pack names language, so both refer to the same fetched data.
            PacksDataStruct newPacksDataStruct = HttpHelper.getPacksData(lang).getPacksDataStruct();
            if (newPacksDataStruct == null) {
                sLogger.warn("No packs data was received from the server, , let's finish work here");
                // Passing true asks the listener to reschedule the job, both here on a missing
                // server response and below on a failed local store.
                finishJob(true);
                return;
            }


            boolean updateSucceeded = mediaContent.updatePacksData(newPacksDataStruct);
            if (!updateSucceeded) {
                sLogger.warn("Packs data was not updated locally, let's finish work here");
                finishJob(true);
                return;
            }

            // Computed only after the new data has been stored successfully.
            List<Integer> newPackIds = getNewPackIds(
                    oldPacksDataStruct, newPacksDataStruct);
            downloadPackIconsForAddedPacks(newPacksDataStruct, newPackIds, null);

            // The sync date and names language are saved only after a successful store, and before
            // categories, favorites and recently used entries are adjusted.
            preferencesUtil.setPacksInfoSyncDateToNow();

            Preference.savePackNamesLang(lang);

            CategoriesDataHelper onDemandCategoriesDataHelper = new CategoriesDataHelper();
            new CategoriesDataUpdateHelper(
                    onDemandCategoriesDataHelper, mediaContent
            ).updateCategoriesAfterPacksDataUpdate(oldPacksDataStruct, newPacksDataStruct);

            // The returned ids drive the pruning of favorites and recently used entries just
            // below.
            int[] completelyRemovedMediaIds = MediaContentHelper.getCompletelyRemovedMediaIds(
                    oldPacksDataStruct, newPacksDataStruct);

            updateFavoritesAfterPacksDataUpdate(mediaContent, completelyRemovedMediaIds);
            updateRecentlyUsedAfterPacksDataUpdate(mediaContent, completelyRemovedMediaIds);

            // Compares media counts only: old 120 and new 125, or old 125 and new 120, both give
            // true; equal counts give false even if items changed, and a null old struct gives
            // false.
            boolean isNewContentAvailable = oldPacksDataStruct != null &&
                    oldPacksDataStruct.allMedia.length !=
                    newPacksDataStruct.allMedia.length;

            // The notification also requires the app setting to allow it and a run that is not
            // silent.
            if (isNewContentAvailable &&
                    AppSettings.isNewMediaNotificationAvailable() &&
                    !mSilentUpdate) {
                NewContentNotification.triggerNotification(application);
            }

            sLogger.debug(
                    "PacksDataUpdateRunnable: it took {} ms to update packs data",
                    System.currentTimeMillis() - now
            );

            // Reached after a full update; no reschedule is requested even though icon downloads
            // may still be running.
            finishJob(false);
        }

        /**
         * Checks in order: force flag, database freshness, then pack names; the first one that
         * applies returns true.
         */
        private boolean isUpdateNeeded(PacksDataUpdatePreferencesUtil preferencesUtil) {
            if (mForceUpdate) {
                return true;
            }

            PackUpdatingUtils packUpdatingUtils = new PackUpdatingUtils(preferencesUtil);
            if (!packUpdatingUtils.isDbUpToDate()) {
                return true;
            }

            if (Utils.isPackNamesUpdateNeeded()) {
                return true;
            }

            return false;
        }

        /**
         * The flag is passed straight to the listener; with no listener the outcome is only
         * logged.
         */
        private void finishJob(boolean eventRequiresJobReschedule) {
            sLogger.debug("finishJob() called with: "
                    + "retry = [" + eventRequiresJobReschedule + "]"
            );
            if (mFinishJobListener != null) {
                mFinishJobListener.finishJobService(eventRequiresJobReschedule);
            } else {
                sLogger.debug("finishJob: mFinishJobListener is null");
            }
        }

        private void downloadPackIconsForAddedPacks(
                final PacksDataStruct packsDataStruct,
                final List<Integer> newPackIds,
                final String userAgent
        ) {
            if (newPackIds.isEmpty()) {
                sLogger.debug("No new packs to download icons for");
                return;
            }

            sLogger.debug("downloadPackIconsForAddedPacks() called with "
                    + "newPackIds = [" + new Gson().toJson(newPackIds) + "]");

            // Marks icons as not all downloaded before the connectivity check, so when offline the
            // flag stays false and no downloads start here.
            Preference.saveAllPackIconsDownloaded(false);

            if (!NetworkState.isConnected()) {
                return;
            }

            // Desired icon size in pixels, read from a dimension resource and used to build the
            // icon data for the packs.
            final int iconSize = MyApplication
                    .getInstance()
                    .getRes()
                    .getDimensionPixelSize(
                            R.dimen.desirablePackIconDimens
                    );
            final PackIconsDataStruct packIconsDataStruct =
                    MediaContentHelper.getPackIconsDataStruct(packsDataStruct, iconSize);

            (new Thread(
                    new Runnable() {
                        @Override
                        public void run() {
                            // Icons are fetched one pack after another on a single new thread; the
                            // caller does not wait, so finishJob can be reported before the
                            // downloads end.
                            for (int packId : newPackIds) {
                                DownloadPackIconRunnable task =
                                        new DownloadPackIconRunnable(
                                                packId,
                                                packIconsDataStruct,
                                                userAgent
                                        );
                                task.run();
                            }
                        }
                    }
            )).start();
        }

        /**
         * Collects ids of packs in the new data that do not appear in the old data, without
         * duplicates and in new-data order; e.g. old ids 1, 2 and new ids 2, 3, 3 give [3].
         * Returns an empty list when there is no old data or either pack array is empty, so
         * nothing counts as new then.
         */
        @NonNull
        private List<Integer> getNewPackIds(
                PacksDataStruct oldPacksDataStruct,
                PacksDataStruct newPacksDataStruct
        ) {
            List<Integer> newPackIds = new ArrayList<>();

            if (oldPacksDataStruct == null) {
                return newPackIds;
            }

            PacksDataStruct.PackStruct[] oldPacks = oldPacksDataStruct.packs;
            PacksDataStruct.PackStruct[] newPacks = newPacksDataStruct.packs;
            if (ArrayUtils.isEmpty(oldPacks) || ArrayUtils.isEmpty(newPacks)) {
                return newPackIds;
            }

            int oldPackIndex;
            for (PacksDataStruct.PackStruct newPack : newPacks) {
                int packId = newPack.packID;
                boolean newPackDiscovered = true;
                for (oldPackIndex = 0;
                     oldPackIndex < oldPacks.length;
                     ++oldPackIndex
                ) {
                    if (oldPacks[oldPackIndex].packID == packId) {
                        newPackDiscovered = false;
                        break;
                    }
                }
                if (newPackDiscovered && !newPackIds.contains(packId)) {
                    newPackIds.add(packId);
                }
            }
            return newPackIds;
        }

        /**
         * Removes favorites whose mID is among the removed ids and writes the list back only if at
         * least one matched; e.g. favorites 4, 7, 9 with removed id 7 leave 4, 9. A null or empty
         * favorites array returns early.
         */
        private void updateFavoritesAfterPacksDataUpdate(
                MediaContent mediaContent, int[] completelyRemovedMediaIds
        ) {
            FavoriteMediaStruct[] favoriteMediaStructs =
                    mediaContent.getFavoriteMediaStructs();
            if (ArrayUtils.isEmpty(favoriteMediaStructs)) {
                return;
            }

            FavoriteMediaStruct[] favoriteMediaStructsToDelete =
                    new FavoriteMediaStruct[0];
            for (FavoriteMediaStruct favoriteMediaStruct : favoriteMediaStructs) {
                if (ArrayUtils.contains(
                        completelyRemovedMediaIds, favoriteMediaStruct.mID)
                ) {
                    favoriteMediaStructsToDelete = ArrayUtils.add(
                            favoriteMediaStructsToDelete, favoriteMediaStruct
                    );
                }
            }

            if (ArrayUtils.isNotEmpty(favoriteMediaStructsToDelete)) {
                mediaContent.updateFavoriteMediaStructs(ArrayUtils.removeElements(
                        favoriteMediaStructs, favoriteMediaStructsToDelete
                ));
            }
        }

        /**
         * Same pruning as for favorites, applied to the recently used list; the write happens only
         * when some entry matched.
         */
        private void updateRecentlyUsedAfterPacksDataUpdate(
                MediaContent mediaContent, int[] completelyRemovedMediaIds
        ) {
            RecentlyUsedMediaStruct[] recentlyUsedMediaStructs =
                    mediaContent.getRecentlyUsedMediaStructs();
            if (ArrayUtils.isEmpty(recentlyUsedMediaStructs)) {
                return;
            }

            RecentlyUsedMediaStruct[] recentlyUsedMediaStructsToDelete =
                    new RecentlyUsedMediaStruct[0];
            for (RecentlyUsedMediaStruct recentlyUsedMediaStruct : recentlyUsedMediaStructs) {
                if (ArrayUtils.contains(
                        completelyRemovedMediaIds, recentlyUsedMediaStruct.mID)
                ) {
                    recentlyUsedMediaStructsToDelete = ArrayUtils.add(
                            recentlyUsedMediaStructsToDelete, recentlyUsedMediaStruct
                    );
                }
            }

            if (ArrayUtils.isNotEmpty(recentlyUsedMediaStructsToDelete)) {
                mediaContent.updateRecentlyUsedMediaStructs(ArrayUtils.removeElements(
                        recentlyUsedMediaStructs, recentlyUsedMediaStructsToDelete
                ));
            }
        }

        private void showPacksDataUpdateStartedToast() {
            // Posting to a handler on the main looper makes the toast show on the main thread,
            // since the caller runs on a background thread.
            Handler handler = new Handler(Looper.getMainLooper());
            handler.post(new Runnable() {
                @Override
                public void run() {
                    Utils.showToast(
                            "Packs data update has been started", Toast.LENGTH_SHORT
                    );
                }
            });
        }

        private void showPacksDataUpdateFinishedToast() {
            Handler handler = new Handler(Looper.getMainLooper());
            handler.post(new Runnable() {
                @Override
                public void run() {
                    Utils.showToast(
                            "Packs data update has been finished", Toast.LENGTH_SHORT
                    );
                }
            });
        }

        /**
         * Read by isUpdateNeeded at the start of run, so it must be set before run is called.
         */
        public void setForceUpdate(boolean forceUpdate) {
            mForceUpdate = forceUpdate;
        }

        /**
         * When true, only the new-content notification is suppressed; the rest of the update runs
         * unchanged.
         */
        public void setSilentUpdate(boolean silentUpdate) {
            mSilentUpdate = silentUpdate;
        }
    }
}
