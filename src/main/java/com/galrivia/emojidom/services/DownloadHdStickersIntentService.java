/*
 * Downloads HD sticker archives for a whole free pack, a whole premium pack, or a chosen set of
 * premium emojis, handling one queued intent at a time on the IntentService worker thread. The
 * static start methods pack the group id, smiley type and mode into extras. onHandleIntent checks
 * connectivity, builds a URL with prepareUrl, calls HttpHelper.loadHdStickers, then marks the
 * group or emojis as loaded in GlobalData and in its cached groups. Per-intent state lives in
 * fields that are reset at the start of each intent and read later by broadcastIntent and, in
 * onDestroy, by the notification.
 */
package com.galrivia.emojidom.services;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;

import com.galrivia.emojidom.MyApplication;
import com.galrivia.emojidom.R;
import com.galrivia.emojidom.activities.HdStickersNotification;
import com.galrivia.emojidom.consts.Constants;
import com.galrivia.emojidom.models.Emoji;
import com.galrivia.emojidom.models.EmojiGroup;
import com.galrivia.emojidom.models.GlobalData;
import com.galrivia.emojidom.preferences.AppSettings;
import com.galrivia.emojidom.preferences.Preference;
import com.galrivia.emojidom.utils.FileHelper;
import com.galrivia.emojidom.utils.network.HttpHelper;
import com.galrivia.emojidom.utils.network.NetworkState;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DownloadHdStickersIntentService extends IntentService {

    private static final String TAG = DownloadHdStickersIntentService.class.getSimpleName();

    /**
     * Extra keys read by onHandleIntent and prepareUrl; MY_SINGLES and MESSAGE are also written
     * into the outgoing local broadcast.
     */
    public static final String TYPE = "type";
    public static final String MODE = "mode";
    public static final String GROUP_ID = "group_id";
    public static final String GROUP_SERVER_ID = "group_server_id";
    public static final String GROUP_NAME = "group_name";
    public static final String EMOJI_SERVER_IDS = "emoji_server_ids";
    public static final String MY_SINGLES = "my_singles";
    public static final String MESSAGE = "message";
    public static final String SUCCESS = "success";
    public static final String STARTED_BY_USER = "started_by_user";

    private GlobalData mGlobalData;
    private HdStickersNotification mNotification;
    /**
     * Fields are overwritten by each intent, so notifyTaskFinished in onDestroy reports only the
     * outcome of the last intent handled.
     */
    private boolean mSendErrorMessage;
    private String mErrorMessage;
    private boolean mMessageWasSent;
    /**
     * Stays -1 unless prepareUrl runs in EMOJIS_PREMIUM mode and sets it from the group's parent
     * group id.
     */
    private int mParentGroupId;
    private boolean mStartedByUser;

    /**
     * Selects the URL shape in prepareUrl and whether a whole group or a list of emojis is marked
     * as loaded afterwards.
     */
    public enum HdLoadingMode {
        PACK_PREMIUM,
        PACK_FREE,
        EMOJIS_PREMIUM
    }

    public final Logger mLogger = LoggerFactory.getLogger(TAG);

    /**
     * With intent redelivery on, an intent interrupted by process death is delivered again when
     * the service restarts, so the download is retried.
     */
    public DownloadHdStickersIntentService() {
        super(TAG);
        setIntentRedelivery(true);
    }

    public DownloadHdStickersIntentService(String name) {
        super(name);
        setIntentRedelivery(true);
    }

    /**
     * MODE is put as a Serializable enum, and onHandleIntent casts it back with
     * getSerializableExtra.
     */
    public static void startForPremiumGroup(Context context, int groupId, int groupServerID, Constants.SmileysType type) {
        Intent intent = new Intent(context, DownloadHdStickersIntentService.class);
        intent.putExtra(GROUP_ID, groupId);
        intent.putExtra(GROUP_SERVER_ID, groupServerID);
        intent.putExtra(TYPE, type.name());
        intent.putExtra(MODE, HdLoadingMode.PACK_PREMIUM);
        context.startService(intent);
    }

    /**
     * No GROUP_SERVER_ID is sent, because the free-pack URL is built from the type name and group
     * name instead.
     */
    public static void startForFreeGroup(Context context, int groupId, String groupName, Constants.SmileysType type) {
        Intent intent = new Intent(context, DownloadHdStickersIntentService.class);
        intent.putExtra(GROUP_ID, groupId);
        intent.putExtra(TYPE, type.name());
        intent.putExtra(GROUP_NAME, groupName);
        intent.putExtra(MODE, HdLoadingMode.PACK_FREE);
        context.startService(intent);
    }

    /**
     * An empty id list starts nothing. The type is read from the group with groupId in GlobalData,
     * so that group must already be known there.
     */
    public static void startForPremiumSmileys(Context context, int groupId, ArrayList<Integer> emojiServerIds,
                                              boolean isMySingles, boolean startedByUser) {
        if (!emojiServerIds.isEmpty()) {
            Constants.SmileysType type = MyApplication.getInstance().getGlobalData().getGroupById(groupId).getType();
            Intent intent = new Intent(context, DownloadHdStickersIntentService.class);
            intent.putExtra(GROUP_ID, groupId);
            intent.putIntegerArrayListExtra(EMOJI_SERVER_IDS, emojiServerIds);
            intent.putExtra(TYPE, type.name());
            intent.putExtra(MY_SINGLES, isMySingles);
            intent.putExtra(MODE, HdLoadingMode.EMOJIS_PREMIUM);
            // Only this starter sends STARTED_BY_USER; the pack starters omit it, and
            // onHandleIntent then defaults it to true.
            intent.putExtra(STARTED_BY_USER, startedByUser);
            context.startService(intent);
        }
    }

    @Override
    public void onCreate() {
        mLogger.debug("onCreate");
        // Created once per service instance and shared by every intent in the queue.
        mNotification = new HdStickersNotification(this);
        mGlobalData = MyApplication.getInstance().getGlobalData();
        super.onCreate();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        mLogger.debug("onHandleIntent");
        // Set for each intent but cleared only in onDestroy, so it stays true until the whole
        // queue is drained.
        Preference.saveHdStickersLoadingInProgress(true);

        boolean succeed = false;

        final int groupId = intent.getIntExtra(GROUP_ID, 0);
        final HdLoadingMode mode = (HdLoadingMode) intent.getSerializableExtra(MODE);
        String typeString = intent.getStringExtra(TYPE);
        Constants.SmileysType type = Constants.SmileysType.findByName(typeString);
        boolean isMySingles = intent.getBooleanExtra(MY_SINGLES, false);
        // Reset here because field values would otherwise carry over from the previous queued
        // intent.
        mParentGroupId = -1;
        mSendErrorMessage = false;
        mErrorMessage = null;
        mMessageWasSent = false;
        mStartedByUser = intent.getBooleanExtra(STARTED_BY_USER, true);

        if (mStartedByUser) {
            mNotification.notifyIndeterminateProgress();
        }

        // When offline, no request is made; succeed stays false, the group or emoji statuses are
        // still updated with false, and the broadcast carries the no_inet message.
        if (!NetworkState.isConnected()) {
            mSendErrorMessage = true;
            mErrorMessage = getString(R.string.no_inet);
        } else if ((HdLoadingMode.PACK_FREE == mode) && mGlobalData.isHdStickersLoadedDb(groupId)) {
            mLogger.debug("HD stickers for the group with id {} were loaded earlier", groupId);
            succeed = true;
        } else {
            String url = prepareUrl(intent, mode, groupId, type);
            mLogger.debug(url);

            Map<String, String> pathsMap = null;
            try {
                pathsMap = HttpHelper.loadHdStickers(url);
            } catch (FileHelper.NoFreeInternalMemoryException e) {
                mLogger.error("NoFreeInternalMemoryException: {}", e);
                mSendErrorMessage = true;
                mErrorMessage = getString(R.string.free_up_internal_memory);
            }
            // A null result with no earlier error is reported as a connectivity problem.
            if (null == pathsMap && !mSendErrorMessage) {
                mSendErrorMessage = true;
                mLogger.debug("Loading HD stickers failed, send message to the activity");
                mErrorMessage = getString(R.string.no_inet);
            }
            // An empty map also counts as failure, but no error message is set, so the broadcast
            // is sent without MESSAGE.
            succeed = (null != pathsMap) && !pathsMap.isEmpty();

            // The HD setting becomes visible on any success, but it is switched on only when the
            // download was started by the user.
            if (succeed) {
                AppSettings.setHdStickersSettingVisible();
                if (mStartedByUser) {
                    AppSettings.setHdStickersEnabled(true);
                    AppSettings.setLoadHdStickersWihtPurchases(true);
                }
            }
            mLogger.debug("HD stickers were loaded ? {}", succeed);
        }

        if ((HdLoadingMode.PACK_FREE == mode) || (HdLoadingMode.PACK_PREMIUM == mode)) {
            updateGroupLoadingStatus(succeed, groupId, type);
        } else if (HdLoadingMode.EMOJIS_PREMIUM == mode) {
            ArrayList<Integer> emojiServerIds = intent.getIntegerArrayListExtra(EMOJI_SERVER_IDS);
            updateEmojisLoadingStatus(succeed, emojiServerIds, groupId, type);
        }

        // Sent after every intent, whether it succeeded or failed.
        broadcastIntent(mode, isMySingles);
    }

    /**
     * Persists the loaded emoji ids on success, then walks the cached groups of the same type to
     * update their Emoji objects in memory.
     */
    private void updateEmojisLoadingStatus(boolean succeed, ArrayList<Integer> emojiServerIds, int groupId, Constants.SmileysType type) {
        if (succeed) {
            mGlobalData.setHdStickersLoadedForEmojis(emojiServerIds);
        }
        mLogger.debug("Refreshing cache");
        // If the cache does not hold every type, only the persisted state from the call above is
        // updated.
        if (mGlobalData.isGroupsCacheContainsAllTypes()) {
            List<EmojiGroup> groups = mGlobalData.getGroupsForType(type);
            for (EmojiGroup group : groups) {
                mLogger.debug("{} : isMySingles = {}; hasAdditionalEmojis = {}; id = {}", group.getName(), group.isMySingles(), group.hasAdditionalEmojis(), group.getId());
                if (group.isMySingles()) {
                    for (Emoji emojiFromMySingles : group.getEmojis()) {
                        // In my-singles, an emoji matches only if its owning group is groupId and
                        // its server id was requested.
                        if ((groupId == emojiFromMySingles.getGroup().getId())
                                && (emojiServerIds.contains(emojiFromMySingles.getServerID()))) {
                            emojiFromMySingles.setHdStickerLoaded(true);
                        }
                    }
                } else {
                    // Covers the requested group or its parent (mParentGroupId from prepareUrl)
                    // when it has additional emojis; only PREMIUM-category emojis with a requested
                    // server id are marked.
                    if (group.hasAdditionalEmojis() && ((group.getId() == mParentGroupId) || (group.getId() == groupId))) {
                        for (Emoji emojiFromParentFroup : group.getEmojis()) {
                            mLogger.debug("Emoji {}; is premium ? {}", emojiFromParentFroup.getName(), Constants.SmileysCategory.PREMIUM == emojiFromParentFroup.getCategory());
                            if ((Constants.SmileysCategory.PREMIUM == emojiFromParentFroup.getCategory())
                                    && (emojiServerIds.contains(emojiFromParentFroup.getServerID()))) {
                                mLogger.debug("Matched, setHdStickerLoaded");
                                emojiFromParentFroup.setHdStickerLoaded(true);
                            }
                        }
                        // Ends the walk at the first such group, so groups listed after it,
                        // including a my-singles group, are not visited.
                        break;
                    } else {
                        // A plain group is updated only if it is already flagged as HD-loaded and
                        // this download succeeded.
                        if ((group.getId() == groupId) && group.wereHdStickersLoaded() && succeed) {
                            for (Emoji emoji : group.getEmojis()) {
                                if (emojiServerIds.contains(emoji.getServerID())) {
                                    emoji.setHdStickerLoaded(true);
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Used by both pack modes; persists the group as loaded on success, then syncs the cached
     * group of that id.
     */
    private void updateGroupLoadingStatus(boolean succeed, int groupId, Constants.SmileysType type) {
        if (succeed) {
            mGlobalData.setHdStickersLoadedForGroup(groupId);
        }

        if (mGlobalData.isGroupsCacheContainsAllTypes()) {
            List<EmojiGroup> groups = mGlobalData.getGroupsForType(type);
            for (EmojiGroup group : groups) {
                if (groupId == group.getId()) {
                    mLogger.debug("Group with ID : {} marked as HD", groupId);
                    // The loading flag is cleared on both success and failure, while the loaded
                    // flag mirrors the outcome.
                    group.setHdStickersAreLoading(false);
                    group.setHdStickersLoaded(succeed);
                    if (succeed) {
                        for (Emoji emoji : group.getEmojis()) {
                            if (groupId == emoji.getGroup().getId()) {
                                emoji.setHdStickerLoaded(true);
                            }
                        }
                    }
                }
            }
        }
    }

    private void broadcastIntent(HdLoadingMode mode, boolean isMySingles) {
        // Receivers filter on this action string, and the EMOJIS_PREMIUM extra, keyed by the enum
        // name, tells them whether this was an emoji-list download.
        Intent localIntent = new Intent("com.galrivia.emojidom.activities.ActivityHdSettings");
        localIntent.putExtra(HdLoadingMode.EMOJIS_PREMIUM.name(), (HdLoadingMode.EMOJIS_PREMIUM == mode));
        localIntent.putExtra(MY_SINGLES, isMySingles);
        // Attaches the error message at most once per intent, since mMessageWasSent is reset in
        // onHandleIntent.
        if (!mMessageWasSent && mSendErrorMessage) {
            localIntent.putExtra(MESSAGE, mErrorMessage);
            mMessageWasSent = true;
        }

        LocalBroadcastManager.getInstance(this).sendBroadcast(localIntent);
        mLogger.debug("Intent has been broadcasted");
    }

    private String prepareUrl(Intent intent, HdLoadingMode mode, int groupId, Constants.SmileysType type) {
        String url = null;
        switch (mode) {
            case PACK_PREMIUM: //premium group url
                // Defaults to 0 if the extra is missing.
                int groupServerId = intent.getIntExtra(GROUP_SERVER_ID, 0);
                url = "https://stickers-api.example/api" + "/packs/hd/%1$s.zip";
                // For example, groupServerId 42 gives ".../packs/hd/42.zip".
                url = String.format(Locale.US, url, groupServerId);
                break;
            case PACK_FREE: //free group url
                String groupName = intent.getStringExtra(GROUP_NAME);
                url = "https://stickers-api.example/api" + "/packs/hd/%1$s/%2$s.zip";
                // The type's typeName goes in the first path segment and the group name in the
                // second.
                url = String.format(Locale.US, url, type.typeName, groupName);
                break;
            case EMOJIS_PREMIUM:
                ArrayList<Integer> emojiServerIds = intent.getIntegerArrayListExtra(EMOJI_SERVER_IDS);
                EmojiGroup group = mGlobalData.getGroupById(groupId);
                // groupServerId was declared in the PACK_PREMIUM case; a switch body is one scope,
                // so it is only assigned here.
                groupServerId = group.getServerId(); //from server
                // Side effect read later by updateEmojisLoadingStatus to also update the parent
                // group's emojis.
                mParentGroupId = group.getParentGroupId();//need it for myEmojis to update statuses for parent emojis

                StringBuilder urlParams = new StringBuilder();
                for (Integer emojiServerId : emojiServerIds) {
                    urlParams.append(emojiServerId).append("+");
                }
                // Ids [5, 7, 9] become "5+7+9" once the trailing plus is stripped, giving
                // ".../packs/hd/42.zip?ids=5+7+9" for server id 42.
                String urlParamsStr = urlParams.toString().replaceAll("\\+$", "");

                url = "https://stickers-api.example/api" + String.format(Locale.US,"/packs/hd/%1$s.zip?ids=%2$s", groupServerId, urlParamsStr);
                break;
        }
        return url;
    }

    @Override
    public void onDestroy() {
        // Runs once the queue is empty, so the progress notification is cancelled only after the
        // last intent.
        notifyTaskFinished();

        // Clears the in-progress flag that onHandleIntent set for each intent.
        Preference.saveHdStickersLoadingInProgress(false);
        mLogger.debug("onDestroy");
        super.onDestroy();
    }

    private void notifyTaskFinished() {
        // Null only if onCreate did not run.
        if (null != mNotification) {
            mNotification.cancelIndeterminateProgress();

            // The result notification shows the error flag and message left by the last intent.
            if (mStartedByUser) {
                mNotification.notify(mSendErrorMessage, mErrorMessage);
            }
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

}
