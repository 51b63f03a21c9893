/*
 * Shows an HD stickers settings screen: an action-bar switch and a preference fragment with a list
 * of emoji groups and a download button. The fragment takes its groups from GlobalData and refills
 * them when EventBus delivers InitAppDataTask.AllGroupsLoadedEvent. While resumed, it listens for
 * local broadcasts with the REFRESH_GROUPS action and recomputes each group's loaded flags from
 * its emojis. A download click sorts the picked groups into my-singles, premium and free ones and
 * starts DownloadHdStickersIntentService for each. A purchases preference can reveal the
 * action-bar switch, which then reads and writes AppSettings.isHdStickersEnabled.
 */
package com.galrivia.emojidom.activities;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.TwoStatePreference;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.preference.PreferenceFragment;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ListView;

import com.galrivia.emojidom.MyApplication;
import com.galrivia.emojidom.R;
import com.galrivia.emojidom.adapters.HdStickerGroupsAdapter;
import com.galrivia.emojidom.consts.Constants;
import com.galrivia.emojidom.models.Emoji;
import com.galrivia.emojidom.models.EmojiGroup;
import com.galrivia.emojidom.models.GlobalData;
import com.galrivia.emojidom.preferences.AppSettings;
import com.galrivia.emojidom.services.DownloadHdStickersIntentService;
import com.galrivia.emojidom.tasks.InitAppDataTask;
import com.galrivia.emojidom.utils.AppInfo;
import com.galrivia.emojidom.utils.Utils;
import com.galrivia.emojidom.utils.network.NetworkState;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ActivityHdSettings extends ActionBarActivity {

    public static final String TAG = ActivityHdSettings.class.getSimpleName();
    /**
     * The fully qualified class name serves as the broadcast action string that the fragment's
     * receiver filters on, while TAG, the simple name, only names the loggers.
     */
    public static final String REFRESH_GROUPS = ActivityHdSettings.class.getName();

    /**
     * The fragment's lifecycle callbacks, receiver and helpers log through mActivity.mLogger, so
     * those calls need the fragment to be attached.
     */
    private final Logger mLogger =  LoggerFactory.getLogger(TAG);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mLogger.debug("Inside onCreate() method");

        initActionBar();

        // The fragment is added only on a fresh start; on recreation the fragment manager restores
        // the earlier instance, and adding again would put a second fragment over
        // android.R.id.content.
        if (savedInstanceState == null) {
            FragmentManager fragmentManager = getSupportFragmentManager();
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            HdSettingsFragment f = new HdSettingsFragment();
            fragmentTransaction.add(android.R.id.content, f);
            fragmentTransaction.commit();
        }


    }

    /**
     * The switch appears only once AppSettings reports the setting visible; the fragment's
     * purchases preference turns that on and then invalidates the menu so this runs again.
     */
    @Override
    @SuppressLint("InlinedApi")
    public boolean onPrepareOptionsMenu(Menu menu) {
        mLogger.debug("Indide onPrepareOptionsMenu() method");

        boolean isHdStickersEnabled = AppSettings.isHdStickersSettingVisible();
        mLogger.debug("isHdStickersEnabled = {}",isHdStickersEnabled);
        if (isHdStickersEnabled) {
            CompoundButton button = Utils.initCompoundButton(this);
            MenuItem add = menu.add("HD stickers");
            MenuItemCompat.setShowAsAction(add, MenuItem.SHOW_AS_ACTION_ALWAYS);
            MenuItemCompat.setActionView(add, button);
            // The saved state is applied before the listener is attached, so setting the initial
            // value does not call handleCheckStateChange.
            button.setChecked(AppSettings.isHdStickersEnabled());
            button.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                    handleCheckStateChange( isChecked );

                }
            });

        }
        return true;
    }

    /**
     * Only the Up item is handled here, and it finishes this activity rather than starting a
     * parent one.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int itemId = item.getItemId();
        switch (itemId) {
            case android.R.id.home:
                finish();
                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Enables the Up arrow whose clicks arrive in onOptionsItemSelected as android.R.id.home.
     */
    private void initActionBar() {
        ActionBar actionBar = getSupportActionBar() ;
        actionBar.setDisplayShowTitleEnabled(true);
        actionBar.setTitle(R.string.hd_stickers);
        actionBar.setDisplayUseLogoEnabled(true);
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setDisplayShowHomeEnabled(true);
        actionBar.setDisplayShowCustomEnabled(false);
    }


    /**
     * Only stores the switch state in AppSettings; no download is started or stopped here.
     */
    private void handleCheckStateChange(boolean isChecked) {

        AppSettings.setHdStickersEnabled(isChecked);
        mLogger.debug("Switcher was checked {}" , isChecked ? "ON" : "OFF");
    }

    public static class HdSettingsFragment extends PreferenceFragment {

        private final Logger mLogger =  LoggerFactory.getLogger(HdSettingsFragment.class.getSimpleName());

        /**
         * Set in onAttach and cleared in onDetach; the receiver and the lifecycle logging
         * dereference it, so they rely on the fragment being attached.
         */
        private ActivityHdSettings mActivity;
        private ListView mGroupsListView;
        private HdStickerGroupsAdapter mAdapter;
        /**
         * This list instance is handed to the adapter in onCreate, and the event handler refills
         * it in place with clear and addAll instead of assigning a new list.
         */
        private List<EmojiGroup> mGroups;
        private GlobalData mGlobalData;
        /**
         * Stays null until a download click meets a my-singles group; while null the receiver
         * skips the my-singles check.
         */
        private EmojiGroup mMySinglesCommon;
        /**
         * Cast to TwoStatePreference in the receiver to re-sync its checked state.
         */
        private Preference mPrefHdStickersWithPurchases;

        @Override
        public void onAttach(Activity activity) {
            // The cast throws ClassCastException if this fragment is hosted by any other activity.
            mActivity = (ActivityHdSettings) activity;
            super.onAttach(activity);
        }

        @Override
        public void onDetach() {
            mActivity = null;
            super.onDetach();
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            mLogger.debug("Inside onCreate() method");
            mGlobalData = MyApplication.getInstance().getGlobalDataWithCheck(true);
            mGroups = mGlobalData.getGroupsForHdStickers();
            mAdapter = new HdStickerGroupsAdapter(getActivity(), mGroups);

            // Runs after the groups are read so that stale loading flags are cleared when no
            // loading is in progress.
            checkHdLoadingStatus();

            // Registered in onCreate and unregistered in onDestroy, so events still arrive while
            // the fragment is paused.
            EventBus.getDefault().register(this);
        }

        @Override
        public void onDestroy() {
            super.onDestroy();
            EventBus.getDefault().unregister(this);
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            // The layout is inflated without a parent; the preferences are added after it.
            View view = View.inflate(getActivity(), R.layout.activity_hd_settings, null);

            addPreferencesFromResource(R.xml.options_hd_stickers);

            // The key must match the one in options_hd_stickers; if it is absent, findPreference
            // returns null and the next line throws.
            mPrefHdStickersWithPurchases = findPreference("pref_hd_stickers_with_purchases_xml");
            mPrefHdStickersWithPurchases.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                @SuppressLint("NewApi")
                public boolean onPreferenceChange(Preference preference, Object o) {
                    // The preference is expected to hold a Boolean, so the new value is cast
                    // directly.
                    Boolean value = (Boolean) o;
                    AppSettings.setLoadHdStickersWihtPurchases(value);

                    // Turning the option on reveals and enables the action-bar switch and, from
                    // Honeycomb on, rebuilds the menu so onPrepareOptionsMenu can add it; turning
                    // it off only stores false and leaves both flags as they were.
                    if (value) {
                        AppSettings.setHdStickersSettingVisible();
                        AppSettings.setHdStickersEnabled(true);
                        if (AppInfo.hasHoneycomb()) {
                            mActivity.supportInvalidateOptionsMenu();
                        }
                    }
                    // Returning true lets the preference persist the new value.
                    return true;
                }
            });

            initUI(view);

            return view;
        }

        @Override
        public void onResume() {
            mActivity.mLogger.debug("Inside onResume() method");
            // Registered in onResume and unregistered in onPause, so broadcasts sent while the
            // fragment is paused are not received.
            IntentFilter filter = new IntentFilter(REFRESH_GROUPS);
            LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mBroadcastReceiver, filter);
            super.onResume();
        }

        @Override
        public void onPause() {
            mActivity.mLogger.debug("Inside onPause() method");
            LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mBroadcastReceiver);
            super.onPause();
        }

        BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {

        @SuppressLint("NewApi")
        @Override
        public void onReceive(Context context, Intent intent) {
            mActivity.mLogger.debug("BroadcastReceiver.onReceive ");

            // The optional message extra is shown as a toast only when it is not blank.
            String message = intent.getStringExtra("message");
            if (StringUtils.isNotBlank(message)) {
                Utils.showToast(message);
            }

            if (AppInfo.hasHoneycomb()) {
                mActivity.supportInvalidateOptionsMenu();
            }

            // TwoStatePreference exists from API 14, hence the Ice Cream Sandwich check before the
            // cast.
            if (AppInfo.hasIceCreamSandwich()) {
                ((TwoStatePreference) mPrefHdStickersWithPurchases).setChecked(AppSettings.shouldHdStickersBeLoadedWithSd());
            }

            // The my_singles extra defaults to false, so the my-singles check runs only when a
            // sender sets it and a my-singles group was picked earlier.
            boolean mySingles = intent.getBooleanExtra("my_singles", false);
            mActivity.mLogger.debug("my singles ? {}" , mySingles);
            if (mMySinglesCommon != null && mySingles) {
                // A group counts as loaded only if every emoji is loaded; an empty list counts as
                // loaded. With three emojis where the second is not loaded, the loop breaks there,
                // giving loaded false and loading true.
                boolean wereHdStickersLoaded = true;
                for (Emoji smiley : mMySinglesCommon.getEmojis()) {
                    if (!smiley.isHdStickerLoaded()) {
                        wereHdStickersLoaded = false;
                        break;
                    }
                }
                mActivity.mLogger.debug("my singles HD stickers loaded ? {}" , wereHdStickersLoaded);
                mMySinglesCommon.setHdStickersLoaded(wereHdStickersLoaded);
                mMySinglesCommon.setHdStickersAreLoading(!wereHdStickersLoaded);
            }

            // Groups that have additional emojis get their loaded flag recomputed the same way,
            // but their loading flag is left as it is.
            for (EmojiGroup group : mGroups) {
                if (group.hasAdditionalEmojis()) {
                    mActivity.mLogger.debug("Group {} has additional premium smileys. Check if all HD emojis were loaded", group.getName());
                    boolean wereHdStickersLoaded = true;
                    for (Emoji smiley : group.getEmojis()) {
                        if (!smiley.isHdStickerLoaded()) {
                            wereHdStickersLoaded = false;
                            break;
                        }
                    }
                    mActivity.mLogger.debug("All HD emojis were loaded ? {}" , wereHdStickersLoaded);
                    group.setHdStickersLoaded(wereHdStickersLoaded);
                }
            }

            // The recomputed flags reach the list only through this adapter notification.
            refreshUI();
        }


    };

    private void initUI(View view) {
            mGroupsListView = ((ListView) view.findViewById(R.id.groupsListView));
            // The progress bar stands in for the list while the adapter is empty, for example
            // before AllGroupsLoadedEvent fills the groups.
            mGroupsListView.setEmptyView(view.findViewById(R.id.progressBar));
            mGroupsListView.setAdapter(mAdapter);
            mGroupsListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                    // The click is handed to the adapter, whose state is later read by
                    // isUserPickedPacks and getGroupsToLoadHdTickets.
                    mAdapter.onItemClick(view, i);
                }
            });

            Button downloadButton = (Button) view.findViewById(R.id.buttonDownload);
            downloadButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    onButtonDownloadClick();
                }
            });
        }

        private void refreshUI() {
            mAdapter.notifyDataSetChanged();
        }

        /**
         * EventBus finds this method by its onEventMainThread name and calls it on the main
         * thread, so touching the adapter here is allowed.
         */
        @SuppressWarnings("unused")
        public void onEventMainThread(InitAppDataTask.AllGroupsLoadedEvent event) {
            mLogger.debug("Caught AllGroupsLoadedEvent event");
            mGroups.clear();
            mGroups.addAll(mGlobalData.getGroupsForHdStickers());

            checkHdLoadingStatus();

            mAdapter.notifyDataSetChanged();
        }

        /**
         * When the preference reports no loading in progress, every group's loading flag is
         * cleared; otherwise the flags are left untouched.
         */
        private void checkHdLoadingStatus() {
            if (!com.galrivia.emojidom.preferences.Preference.isHdStickersLoadingInProgress()) {
                for (EmojiGroup group : mGroups) {
                    group.setHdStickersAreLoading(false);
                }
            }
        }

        /**
         * The network check comes first and the selection check second; each failure shows a toast
         * and returns before any group is changed or any service is started.
         */
        public void onButtonDownloadClick() {
            if (!NetworkState.isConnected()) {
                Utils.showToast(R.string.no_inet);
                return;
            }

            // user should picked something
            if (!isUserPickedPacks()) {
                Utils.showToast(R.string.select_something);
                return;
            }

            // collect the groups for downloading
            List<EmojiGroup> groups = mAdapter.getGroupsToLoadHdTickets();
            logGroups(groups);
            // Keyed by each emoji's own group id, so the emojis of every my-singles group are
            // merged and one service start is made per source group after the loop.
            Map<Integer, List<Integer>> singleEmojisMap = new HashMap<Integer, List<Integer>>();
            for (EmojiGroup group : groups) {
                // Each picked group is marked as loading and its pick flag is cleared before its
                // download is dispatched.
                group.setHdStickersAreLoading(true);
                group.setLoadHdTickets(false);

                if (group.isMySingles()) {
                    addSinglesHd(singleEmojisMap, group);

                } else {
                    if (Constants.SmileysCategory.PREMIUM == group.getCategory()) { // it is premium group
                        loadPremiumGroupHdStickers(group);

                    } else { // free group
                        // A free group first has its emojis that belong to other groups queued
                        // under their own group ids, and then gets its own download, which is
                        // skipped if it was already loaded.
                        if (group.hasAdditionalEmojis()) {
                            loadAdditionalEmojisHdStickers(group);
                        }
                        loadFreeGroupHdStickers(group);
                    }
                }
            }

            // handle singles if one is present
            if (!singleEmojisMap.isEmpty()) {
                loadSingleEmojisHdStickers(singleEmojisMap);
            }

            refreshUI();
        }

        private void logGroups(List<EmojiGroup> groups) {
            for (EmojiGroup group : groups) {
                mActivity.mLogger.debug("To load : {}" , group.getName());
            }
        }

        private void loadSingleEmojisHdStickers(Map<Integer, List<Integer>> singleEmojisMap) {
            for (Integer groupId : singleEmojisMap.keySet()) {
                List<Integer> emojiServerIds = singleEmojisMap.get(groupId);
                // The lists in this map are always created as ArrayList by addEmojiServerIdToMap,
                // so the raw cast holds.
                DownloadHdStickersIntentService.startForPremiumSmileys(getActivity(), groupId, (ArrayList) emojiServerIds, true, true);
            }
        }

        private void loadAdditionalEmojisHdStickers(EmojiGroup group) {
            mActivity.mLogger.debug("Group {} is a parent one", group.getName());
            int groupId = group.getId();
            Map<Integer, List<Integer>> additionalEmojisMap = new HashMap<Integer, List<Integer>>();
            for (Emoji emoji : group.getEmojis()) {
                // add only emojis that belong to other groups
                if (emoji.getGroup().getId() != groupId && !emoji.isHdStickerLoaded()) {
                    this.addEmojiServerIdToMap(additionalEmojisMap, emoji);
                }
            }

            if (!additionalEmojisMap.isEmpty()) {
                for (Integer groupAdditionalId : additionalEmojisMap.keySet()) {
                    mActivity.mLogger.debug("Smileys from premium sub group {}", groupAdditionalId );
                    List<Integer> emojiServerIds = additionalEmojisMap.get(groupAdditionalId);
                    DownloadHdStickersIntentService.startForPremiumSmileys(getActivity(), groupAdditionalId, (ArrayList) emojiServerIds, false, true);
                }
            }
        }

        private void loadFreeGroupHdStickers(EmojiGroup group) {
            mActivity.mLogger.debug("HD stickers were loaded earlier ? {} ", group.wereHdStickersLoaded());
            // An already loaded group starts no service, though it was still marked as loading.
            if (!group.wereHdStickersLoaded()) {
                DownloadHdStickersIntentService.startForFreeGroup(getActivity(), group.getId(), group.getName(), group.getType());
            }
        }

        private void loadPremiumGroupHdStickers(EmojiGroup group) {
            mActivity.mLogger.debug("HD stickers were loaded earlier ? {} " , group.wereHdStickersLoaded());
            if (!group.wereHdStickersLoaded()) {
                DownloadHdStickersIntentService.startForPremiumGroup(getActivity(), group.getId(), group.getServerId(), group.getType());
            }
        }

        private void addSinglesHd(Map<Integer, List<Integer>> singleEmojisMap, EmojiGroup group) {
            // Remembered so the receiver can recompute this group's flags when a my_singles
            // broadcast arrives.
            mMySinglesCommon = group;
            List<Emoji> emojis = group.getEmojis();
            for (Emoji emoji : emojis) {
                if (!emoji.isHdStickerLoaded()) {
                    addEmojiServerIdToMap(singleEmojisMap, emoji);
                }
            }
        }

        /**
         * Appends the emoji's server id to the list for its own group, creating that list on first
         * use. For emojis from groups 5, 5 and 7 this gives {5: [a, b], 7: [c]}.
         */
        private void addEmojiServerIdToMap(Map<Integer, List<Integer>> singleEmojisMap, Emoji emoji) {
            if (!emoji.isHdStickerLoaded()) {
                int groupId = emoji.getGroup().getId();
                List<Integer> emojiServerIds = singleEmojisMap.get(groupId);
                if (emojiServerIds == null) {
                    emojiServerIds = new ArrayList<Integer>();
                    singleEmojisMap.put(groupId, emojiServerIds);
                }
                emojiServerIds.add(emoji.getServerID());
            }
        }

        private boolean isUserPickedPacks() {
            // The answer comes from the adapter, which holds the pick state set by list clicks.
            return mAdapter.isUserPickedPacks();
        }
    }
}
