/*
 * Shows one emoji type's groups in an expandable, drag-reorderable list inside a view pager, and
 * keeps the global data store in step with what the user does there. Groups are loaded from
 * mGlobalData in onCreate and reloaded on a GroupsLoadedEvent or when
 * MyApplication.sCategoryToRefresh names this type. Each group is regrouped through the shared
 * LinkedPremiumGroupFinder before GroupsAdapter displays it. Expand and collapse callbacks write
 * to the store only between onResume and onPause, gated by groupsCollapsingRestored. A long press
 * opens a dialog that adds an emoji to favourites, hides it, or hands it to the host activity for
 * use as a contact photo.
 */
package com.galrivia.emojidom.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.media.MediaScannerConnection;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.TextView;
import android.widget.Toast;

import com.galrivia.emojidom.MyApplication;
import com.galrivia.emojidom.R;
import com.galrivia.emojidom.activities.ActivityHdSettings;
import com.galrivia.emojidom.activities.ActivityPurchase;
import com.galrivia.emojidom.activities.MainActivityBase;
import com.galrivia.emojidom.adapters.GroupsAdapter;
import com.galrivia.emojidom.consts.Constants;
import com.galrivia.emojidom.models.Emoji;
import com.galrivia.emojidom.models.EmojiGroup;
import com.galrivia.emojidom.preferences.Preference;
import com.galrivia.emojidom.tasks.InitAppDataTask;
import com.galrivia.emojidom.utils.ContactsPhotoUpdateHelper;
import com.galrivia.emojidom.utils.FileHelper;
import com.galrivia.emojidom.utils.LinkedPremiumGroupFinder;
import com.galrivia.emojidom.utils.MyFont;
import com.galrivia.emojidom.utils.Utils;
import com.galrivia.emojidom.views.TouchInterceptor;

import de.greenrobot.event.EventBus;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.LoggerFactory;

public class FragmentViewPagerEmojisCommon extends FragmentViewPagerEmojisBase implements
        ExpandableListView.OnGroupCollapseListener, ExpandableListView.OnGroupExpandListener {

    /**
     * Dialog choice indexes; they match the order of the items array built in onEmojiLongClick,
     * because setSingleChoiceItems reports the position of the chosen row.
     */
    private static final int DIALOG_ITEM_ADD_TO_FAVOURITES = 0;
    private static final int DIALOG_ITEM_REMOVE = 1;
    private static final int DIALOG_ITEM_ASSIGN_TO_CONTACT = 2;
    public static final String TAG = FragmentViewPagerEmojisCommon.class.getSimpleName();

    /**
     * Moves the dragged group to its drop slot by shifting the groups in between one step toward
     * the gap. Example with [A,B,C,D], from=1, to=3: direction is 1, slot 1 gets C, slot 2 gets D,
     * then slot 3 gets B, giving [A,C,D,B]. The new order is saved, and groups whose id is in
     * getLastExpanded are expanded again. A drop needs setLastExpanded to have been called,
     * because the list is read without a null check.
     */
    private TouchInterceptor.DropListener mDropListener = new TouchInterceptor.DropListener() {
        @Override
        public void drop(int from, int to) {
            int direction = from < to ? 1 : -1;
            int groupSize = mGroups.size();
            // clamp drop target that lies beyond the last group
            if ((to > groupSize - 1) && (direction == 1)) {
                to = groupSize - 1;
            } if ((to > groupSize - 1) && (direction == -1)) {
                to = 0;
            }

            // The moved element is held aside first, because the shifting loop overwrites its
            // slot.
            EmojiGroup elem = mGroups.get(from);
            for (int i = from; i != to; i += direction) {
                mGroups.set(i, mGroups.get(i + direction));
            }
            mGroups.set(to, elem);
            mGlobalData.updateGroupPositions(mGroups);
            for (int i = 0; i < groupSize; i++){
                if(getLastExpanded().contains(String.valueOf(mGroups.get(i).getId()))){
                    emojiGrid.expandGroup(i);
                }
            }
            mEmojiAdapter.notifyDataSetChanged();
        }
    };

    /**
     * Ids of expanded groups
     */
    private ArrayList<String> mLastExpanded;
    /**
     * Same list instance that GroupsAdapter was built with, so refreshes clear and refill it in
     * place rather than replace it.
     */
    private ArrayList<EmojiGroup> mGroups;
    private GroupsAdapter mEmojiAdapter;
    /**
     * Index of the option currently chosen in the long-press dialog, read when OK is pressed.
     */
    private int mCategory = 0;
    public TouchInterceptor emojiGrid;
    private FooterWrapper mFooterWrapper;
    private ViewGroup mDownloadHdStickersView;
    /**
     * Flat list position of the first visible row, saved in onDestroyView and restored in
     * onViewStateRestored together with mShiftFromTop.
     */
    private int mSelectedGroupPos = 0;
    /**
     * Pixel offset of the first visible row's top edge, used so the scroll position comes back
     * exactly and not just to the row.
     */
    private int mShiftFromTop;
    private Constants.SmileysType mType;
    private boolean mMainFlow;
    private LinkedPremiumGroupFinder mLinkedPremiumGroupFinder;

    /**
     * Set to {@code true} after all elements' expandnig states were restored<br>
     * to prevent groups database expanded flags from being spammed with `collapsed` values
     * by callbacks from {@link #emojiGrid}
     */
    private boolean groupsCollapsingRestored = false;
    /**
     * Host activity cast in onAttach; receives the contact photo helper built when the user picks
     * the assign option.
     */
    private FragmentTabEmojisBase.OnAssignToContactIntentListener mAssignToContactIntentListener;

    @Override
    public void onAttach(Activity activity) {
        // Logger is created before super.onAttach so the base class and every later callback can
        // log.
        mLogger = LoggerFactory.getLogger(FragmentViewPagerEmojisCommon.TAG);
        mLogger.debug("onAttach, {}", getTypeName());
        super.onAttach(activity);

        try {
            // The host activity must implement the listener, or attaching fails here with a
            // message that names the activity.
            mAssignToContactIntentListener = (FragmentTabEmojisBase.OnAssignToContactIntentListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnAssignToContactIntentListener");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The finder is shared by every group.group call and by the adapter, so all regrouping
        // uses the same instance.
        mLinkedPremiumGroupFinder = new LinkedPremiumGroupFinder();
        mMainFlow = ((MainActivityBase)getActivity()).isMainFlow();
        mType = Constants.SmileysType.findByName(getTypeName());
        mLogger.debug("onCreate, {}", getTypeName());
        mGroups = new ArrayList<>();
        //get list of EmojiGroups for this type
        mGroups.addAll(mGlobalData.getGroupsForType(mType));
        //group different EmojiGroups in order to set Grid view
        for (EmojiGroup group : mGroups){
            group.group(mLinkedPremiumGroupFinder);
        }
        // Groups were just read fresh, so a pending refresh request for this type is already
        // served and is cleared.
        if (MyApplication.sCategoryToRefresh == mType) {
            MyApplication.sCategoryToRefresh = null;
        }
        logGroups(mGroups, mType);
        mEmojiAdapter = new GroupsAdapter(FragmentViewPagerEmojisCommon.this, mGroups, mLinkedPremiumGroupFinder);
        mEmojiAdapter.setImageResizer(mImageResizer);
        mSelectedGroupPos = 0;
        // Registration is undone in onDestroy, so events reach this fragment for its whole life,
        // even while it has no view.
        EventBus.getDefault().register(FragmentViewPagerEmojisCommon.this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        mLogger.debug("onCreateView, {}", getTypeName());
        View rootView = inflater.inflate(R.layout.fragment_groups_smiles, container, false);
        emojiGrid = (TouchInterceptor)rootView.findViewById(R.id.groupsListView);

        // The footer is added before setAdapter is called on the grid, in the order list views
        // require for footers.
        mFooterWrapper = new FooterWrapper(inflater, emojiGrid, mType);
        mFooterWrapper.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mLogger.debug("The user is about to load basic packs for {} type", mType);
                ((FragmentTabEmojisCommon)getParentFragment()).loadBasicPack(mType, false, false);
            }
        });

        mDownloadHdStickersView = (ViewGroup)rootView.findViewById(R.id.fragment_groups_download_hd_view);
        Button downloadHdStickersButton = (Button) mDownloadHdStickersView.findViewById(R.id.download_hd_stickers_button);
        Typeface fontRobotoBlack = MyFont.get(Constants.TextTypeFaces.ROBOTO_BLACK.fileName);
        downloadHdStickersButton.setTypeface(fontRobotoBlack);
        downloadHdStickersButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent startHdSettingsPageIntent = new Intent(getActivity(), ActivityHdSettings.class);
                startActivity(startHdSettingsPageIntent);
            }
        });

        showHeaderIfNeeded();

        View progressBar =rootView.findViewById(R.id.progressBar);
        // The progress bar is the grid's empty view, so it shows until the adapter has groups.
        emojiGrid.setEmptyView(progressBar);

        emojiGrid.setAdapter(mEmojiAdapter);
        emojiGrid.setGroupIndicator(null);
        emojiGrid.setOnGroupExpandListener(this);
        emojiGrid.setOnGroupCollapseListener(this);
        emojiGrid.setOnScrollListener(new ListScrollListener());
        emojiGrid.setDropListener(mDropListener);

        return rootView;
    }

    /**
     * EventBus delivers this on the main thread. Events for other types are ignored because each
     * pager page holds one type.
     */
    public void onEventMainThread(InitAppDataTask.GroupsLoadedEvent event) {
        if (mType == event.getSmileyType()) {
            mLogger.debug("Caught GroupsLoadedEvent event, type = {}", mType);
            refreshAdapter();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        mLogger.debug("onResume, {}", getTypeName());
        // Only the common tab holds the group of user-made emojis, so only it rescans those files.
        if (mType == Constants.SmileysType.COMMON) {
            //Refresh groups with in-app made sigles collections
            refreshEmojiMakerGroup(mGroups);
        }

        //Drop mark as new for some groups
        Calendar calendar = Calendar.getInstance();
        Date now = calendar.getTime();
        // Groups whose "new" deadline has passed lose the mark both in memory and in the store.
        for (EmojiGroup group : mGroups) {
            if (group.getMarkedAsNewTillDate() != null && now.after(group.getMarkedAsNewTillDate())) {
                group.dropNewMark();
                mGlobalData.dropNewMark(group);
            }
        }

        // Only hides the HD header once everything is downloaded; it never shows it again, which
        // showHeaderIfNeeded handles.
        hideHeaderIfNeeded();

        mFooterWrapper.refresh();

        // Reloads only when a refresh was requested for this type while the page was away, then
        // clears the request.
        if (MyApplication.sCategoryToRefresh == mType) {
            refreshGroupsFromCache();
            MyApplication.sCategoryToRefresh = null;
        }
        mEmojiAdapter.notifyDataSetChanged();

        // Zero from the parent means there is no group to jump to.
        int groupId = getGroupIdToBeSelected();
        if (groupId != 0) {
            focusGroup(groupId);
        }

        /**
         * We need some on/off switch to prevent unncessary db writes because
         * {@link android.widget.ExpandableListView.OnGroupCollapseListener} is spammed
         * with group epxanding states before they are restored from groups itself
         */
        groupsCollapsingRestored = true;
    }

    @Override
    public void onPause() {
        mLogger.debug("onPause, {}", getTypeName());
        // Turned off before pausing so that collapse callbacks fired during teardown do not
        // overwrite the saved states.
        groupsCollapsingRestored = false;
        super.onPause();
    }

    @Override
    public void onDestroyView() {
        mLogger.debug("onDestroyView, {}", getTypeName());
        // The scroll position is saved before the view is unbound and emojiGrid is dropped, while
        // the grid still exists.
        mSelectedGroupPos = emojiGrid.getFirstVisiblePosition();
        View v = emojiGrid.getChildAt(0);
        mShiftFromTop = (v == null) ? 0 : v.getTop();

        Utils.unbindDrawables(getView());
        // Set to null so later calls, such as refreshAdapter from an event or dragItem, can tell
        // that no view exists.
        emojiGrid = null;
        super.onDestroyView();
    }

    /**
     * Reloads the groups, updates header and footer, redraws, and reapplies each group's saved
     * expanded flag when a view exists.
     */
    public void refreshAdapter() {
        refreshGroupsFromCache();
        showHeaderIfNeeded();
        mFooterWrapper.refresh();
        mEmojiAdapter.notifyDataSetChanged();
        // The event can arrive after onDestroyView, when there is no grid to expand groups in.
        if(emojiGrid!=null)
        restoreExpandedStates();
        if (MyApplication.sCategoryToRefresh == mType) {
            MyApplication.sCategoryToRefresh = null;
        }
    }

    /**
     * Clears and refills mGroups in place from mGlobalData and regroups each group, so the adapter
     * sees the new data without being rebuilt.
     */
    private void refreshGroupsFromCache() {
        mGroups.clear();
        mGroups.addAll(mGlobalData.getGroupsForType(mType));
        for (EmojiGroup group : mGroups){
            //Need to refresh child emojis
            group.group(mLinkedPremiumGroupFinder);
        }
        mLogger.debug("Groups were reloaded");
        logGroups(mGroups, mType);
    }

    /**
     * Finds group position by its {@code id} and focuses {@link #emojiGrid} on it
     */
    public void focusGroup(int groupToFocusId) {
        int groupPosition = getGroupPositionById(groupToFocusId);
        emojiGrid.setSelectedGroup(groupPosition);
        emojiGrid.smoothScrollToPosition(
                mEmojiAdapter.getLastItemInGroupPosition(groupPosition));
    }

    /**
     * Returns the index of the first group with that id, or 0 if none matches or the id is -1.
     * Each group passed over is regrouped along the way.
     */
    private int getGroupPositionById(int groupToFocusId) {
        for(EmojiGroup group: mGroups){
            group.group(mLinkedPremiumGroupFinder);
            if(groupToFocusId!=-1){
                if(group.getId()==groupToFocusId){
                    return mGroups.indexOf(group);
                }
            }
        }
        return 0;
    }

    /**
     * The HD sticker header shows only outside the main flow and while some group or single still
     * lacks HD stickers.
     */
    private void showHeaderIfNeeded() {
        if(!mMainFlow && !isAllHdStickersDownloaded()){
            mDownloadHdStickersView.setVisibility(View.VISIBLE);
        } else {
            mDownloadHdStickersView.setVisibility(View.GONE);
        }
    }

    private void hideHeaderIfNeeded() {
        if(null != mDownloadHdStickersView && isAllHdStickersDownloaded()){
            mDownloadHdStickersView.setVisibility(View.GONE);
        }
    }

    /**
     * Replaces the contents of the emoji maker group with one Emoji per user-made file, newest
     * order decided by FileHelper. Without such files, or without such a group, the group is left
     * untouched. The adapter is also told whether the emoji maker app is installed.
     */
    private void refreshEmojiMakerGroup(ArrayList<EmojiGroup> groups) {
        if (groups == null || groups.size() == 0){
            refreshAdapter();
        }
        // The installed flag is passed to the adapter on every resume, since the app can be
        // installed or removed while the page is away.
        boolean emojidomMakerInstalled = Utils.isEmojidomMakerInstalled(getActivity());
        mEmojiAdapter.setEmojidomMakerInstalled(emojidomMakerInstalled);
        int index = -1;
        File[] userEmojis = FileHelper.getEmojiMakerFiles();

        if (null != userEmojis && userEmojis.length > 0) {
            index = getEmojiMakerGroupPosition(groups);

            if (-1 == index) {
                Utils.logDebug(TAG, "Failed to correctly complete  method:  passed 'groups' parameter is invalid");
            } else {
                EmojiGroup group = groups.get(index);
                // Both the plain and grouped lists are cleared so no stale entries remain once the
                // files are read again.
                group.getEmojis().clear();
                group.getGroupedEmojis().clear();

                userEmojis = sortEmojisByDate(userEmojis);

                List<Emoji> customUserEmojis = new ArrayList<>();
                for (File userEmoji : userEmojis) {
                    Emoji emojiItem = createUserEmoji(userEmoji);
                    customUserEmojis.add(emojiItem);
                }

                // The rebuilt list is set and regrouped only when at least one file produced an
                // emoji.
                if (customUserEmojis.size() > 0) {
                    group.setEmojis(customUserEmojis);
                    group.group(mLinkedPremiumGroupFinder);
                }
            }
        }
    }

    /**
     * Returns the index of the first group flagged as emoji maker, or -1 when there is none.
     */
    private int getEmojiMakerGroupPosition(ArrayList<EmojiGroup> groups) {
        int index;
        for (EmojiGroup group : groups) {
            if(group.isEmojimaker()){
                return groups.indexOf(group);
            }
        }
        index = -1;
        return index;
    }

    /**
     * Builds an in-memory emoji from a file. All such emojis share the fixed id -10 and price 0,
     * and take their creation date from the file's last modified time.
     */
    private Emoji createUserEmoji(File userEmoji) {
        Emoji emojiItem = new Emoji();
        emojiItem.setCategory(Constants.SmileysCategory.EMOJIMAKER);
        emojiItem.setId(-10);
        Date creationDate = new Date(userEmoji.lastModified());
        emojiItem.setCreationDate(creationDate);
        emojiItem.setFilePath(userEmoji.getAbsolutePath());
        emojiItem.setName(userEmoji.getName());
        emojiItem.setPrice(0);
        return emojiItem;
    }

    /** Sorts emojis by last modified date */
    private File[] sortEmojisByDate(File[] userEmojies) {
        FileHelper.sortFilesByLastModifiedDate(userEmojies);
        return userEmojies;
    }

    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        mLogger.debug("onViewStateRestored, {}", getTypeName());
        super.onViewStateRestored(savedInstanceState);
        // Runs after onCreateView, so emojiGrid exists. The saved expanded flags and the scroll
        // position from onDestroyView are applied to the new view.
        restoreExpandedStates();
        emojiGrid.setSelectionFromTop(mSelectedGroupPos, mShiftFromTop);
    }

    /**
     * Returns true when no group still needs HD stickers, including when there are no groups at
     * all. Singles groups are checked emoji by emoji, other groups by their flag, and emoji maker
     * groups are skipped.
     */
    private boolean isAllHdStickersDownloaded() {
        for(EmojiGroup group: mGroups){
            if(group.isMySingles()){
                // This is Singles Pack, we have to check every emoji one by one
                for(Emoji emoji: group.getEmojis()){
                    if(!emoji.isHdStickerLoaded()){
                        //we found emoji without HD sticker => it's false
                        return false;
                    }
                }
            } else {
                // this is other group, just check the flag
                if(!group.wereHdStickersLoaded() && !group.isEmojimaker()){
                    //we found group without HD stickers => it's false
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Sets each row's expanded state from its group's flag. Expand and collapse here fire the
     * listeners, whose writes are blocked by groupsCollapsingRestored when this runs before
     * onResume.
     */
    private void restoreExpandedStates() {
        int groupsAmount = mGroups.size();
        for (int i = 0; i < groupsAmount; i++) {
            if(mGroups.get(i).isExpanded()) {
                emojiGrid.expandGroup(i);
            } else {
                emojiGrid.collapseGroup(i);
            }
        }
    }

    /**
     * Opens a single-choice dialog whose OK button acts on the chosen option. groupPos selects the
     * group; childPos and innerChildPos locate the emoji inside the group's grouped rows.
     */
    public void onEmojiLongClick(final Emoji emoji, final int groupPos,
                                 final int childPos, final int innerChildPos) {
        // Reset to the first option because the dialog opens with item 0 checked, and mCategory
        // changes only when the user taps another item.
        mCategory = DIALOG_ITEM_ADD_TO_FAVOURITES;
        final CharSequence[] items = {
                getString(R.string.add_to_favourites),
                getString(R.string.remove_from_mine),
                getString(R.string.assign_to_cotact)};

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setCancelable(false);
        builder.setIcon(0);
        builder.setPositiveButton(getString(R.string.request_new_dialog_ok),
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (mCategory) {
                            case DIALOG_ITEM_ADD_TO_FAVOURITES: {
                                // add to favourite
                                setFavorite(emoji);
                                break;
                            }
                            case DIALOG_ITEM_REMOVE: {
                                // remove from my singles group
                                EmojiGroup group = mGroups.get(groupPos);
                                hideEmoji(emoji, childPos, innerChildPos, group);
                                // Once the group has no emojis left it is deleted from the store
                                // and the list, but the emoji maker group is kept even when empty.
                                if (group.getEmojis().isEmpty()&&!group.isEmojimaker()) {
                                    // not delete group "emoji maker"
                                    removeGroup(groupPos, group);
                                }
                                mEmojiAdapter.notifyDataSetChanged();
                                break;
                            }
                            case DIALOG_ITEM_ASSIGN_TO_CONTACT: {
                                assignToContact(emoji);
                                break;
                            }
                            default:
                                break;
                        }
                    }

                    // Deletes the group from the store before removing it by position from the
                    // shown list.
                    private void removeGroup(int groupPos, EmojiGroup emojiGroup) {
                        mGlobalData.deleteEmojiGroup(emojiGroup);
                        mGroups.remove(groupPos);
                    }

                    // Removes the emoji from its grouped row, marks it hidden in the store and in
                    // memory, and regroups so the rows close up. For emoji maker groups the image
                    // file is also dropped from the gallery index and deleted.
                    private void hideEmoji(Emoji emoji, int childPos, int innerChildPos, EmojiGroup emojiGroup) {
                        emojiGroup.getGroupedEmojis().get(childPos).remove(innerChildPos);
                        mGlobalData.hideEmoji(emoji);
                        emoji.setHided(true);

                        if (emojiGroup.isEmojimaker()){
                            File file = FileHelper.getEmakerFile(emoji.getName());
                            if(file.exists()){
                                removeImageFromGallery(file);
                                file.delete();
                            }
                        }

                        emojiGroup.group(mLinkedPremiumGroupFinder);
                    }

                    // An emoji that is already a favourite only produces a toast. Otherwise the
                    // flag is set in memory, in the database and in the global favourite state,
                    // and the list is redrawn.
                    private void setFavorite(Emoji emoji) {
                        if (emoji.isFavorite()) {
                            Toast.makeText(getActivity(),
                                    R.string.already_in_favourites,
                                    Toast.LENGTH_SHORT).show();
                        }else {
                            emoji.setFavorite(true);
                            mGlobalData.updateEmojiFavoriteStateDb(emoji);
                            mGlobalData.updateFavoriteState(emoji, true);
                            mEmojiAdapter.notifyDataSetChanged();
                        }
                    }

                    // File-based emojis are passed by path and built-in ones by drawable id.
                    // StringUtils.isEmpty treats null and "" alike, so both go the drawable route.
                    private void assignToContact(Emoji emoji) {
                        ContactsPhotoUpdateHelper contactsUpdater;

                        String filePath = emoji.getFilePath();
                        if (!StringUtils.isEmpty(filePath)) {
                            contactsUpdater = new ContactsPhotoUpdateHelper(filePath);
                        } else {
                            int drawableId = emoji.getDrawableId();
                            contactsUpdater = new ContactsPhotoUpdateHelper(drawableId);
                        }
                        mAssignToContactIntentListener
                                .onAssignToContactIntent(contactsUpdater);
                    }
                });
        builder.setNegativeButton(getString(R.string.request_new_dialog_cancel),
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
        builder.setSingleChoiceItems(items, 0, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int item) {
                mCategory = item;
            }
        });
        builder.create().show();
    }

    /**
     * Asks the media scanner to rescan the file's path so the gallery index follows the change. A
     * null MIME type lets the scanner work the type out itself.
     */
    private void removeImageFromGallery(File file) {
        MediaScannerConnection.scanFile(getActivity(),
                new String[]{file.getAbsolutePath()},
                new String[]{null},
                null);
    }

    /**
     * Opens the purchase screen with extras that tell it to show the pack with this server id.
     */
    public void onPlusIconClick(int premiumGroupServerId) {
        Intent intent = new Intent(getActivity(), ActivityPurchase.class);
        intent.putExtra("show_pack_by_server_id", true);
        intent.putExtra("pack_server_id", premiumGroupServerId);
        startActivity(intent);
    }

    /**
     * Holds the list footer for the Asian and Black tabs that offers the basic pack download. The
     * footer is built only if it is needed when the page is created. Once it is removed it is
     * never added back.
     */
    private static class FooterWrapper {
        private ViewGroup mDownloadBasicCollectionButton;
        private ViewGroup mFooterView;
        private final TouchInterceptor mEmojiGrid;
        private final Constants.SmileysType mType;
        private View mFooterProgressBar;

        public FooterWrapper(LayoutInflater inflater, TouchInterceptor emojiGrid, Constants.SmileysType type) {
            mEmojiGrid = emojiGrid;
            mType = type;
            init(inflater);
        }

        private void init(LayoutInflater inflater) {
            // When no footer is needed, all view fields stay null, so refresh and
            // setOnClickListener do nothing.
            if (isFooterNeeded()) {
                mFooterView = (ViewGroup) inflater.inflate(R.layout.list_item_asian_black_emojis_footer, null);
                mEmojiGrid.addFooterView(mFooterView);

                TextView firstLineTextView = (TextView) mFooterView.findViewById(R.id.footer_first_line_text);
                Typeface fontRobotoBlack = MyFont.get(Constants.TextTypeFaces.ROBOTO_BLACK.fileName);
                firstLineTextView.setTypeface(fontRobotoBlack);

                TextView secondLineTextView = (TextView) mFooterView.findViewById(R.id.footer_second_line_text);
                Typeface fontRobotoRegular = MyFont.get(Constants.TextTypeFaces.ROBOTO_REGULAR.fileName);
                secondLineTextView.setTypeface(fontRobotoRegular);

                mDownloadBasicCollectionButton = (ViewGroup) mFooterView.findViewById(R.id.download_basic_collection_rl);
                mFooterProgressBar = mFooterView.findViewById(R.id.progressBar);
            }
        }

        /**
         * Removes the footer for good once it is no longer needed. Otherwise it swaps the download
         * button and the progress bar depending on whether a download is running.
         */
        public void refresh() {
            if (mFooterView != null) {
                if (!isFooterNeeded()) {
                    mEmojiGrid.removeFooterView(mFooterView);
                    mFooterView = null;
                } else {
                    mDownloadBasicCollectionButton.setVisibility(Preference.isBasicSmileysPackDownloading(mType)? View.GONE: View.VISIBLE);
                    mFooterProgressBar.setVisibility(Preference.isBasicSmileysPackDownloading(mType)? View.VISIBLE: View.GONE);
                }
            }
        }

        /**
         * A footer is needed on the Asian or Black tab while the basic pack is downloading or not
         * yet downloaded.
         */
        private boolean isFooterNeeded() {
            return isAsianOrBlackTab() && (Preference.isBasicSmileysPackDownloading(mType) || !Preference.isBasicSmileysPackDownloaded(mType));
        }

        private boolean isAsianOrBlackTab() {
            return mType == Constants.SmileysType.ASIAN || mType == Constants.SmileysType.BLACK;
        }

        public void setOnClickListener(View.OnClickListener onClickListener) {
            if (mDownloadBasicCollectionButton != null) {
                mDownloadBasicCollectionButton.setOnClickListener(onClickListener);
            }
        }
    }

    @Override
    public void onGroupExpand(int groupPosition) {
        setGroupExpanded(groupPosition, true);
    }

    @Override
    public void onGroupCollapse(int groupPosition) {
        // Skipped until states are restored, so collapses fired while the view is being built
        // neither change the saved flags nor start the new mark.
        if (groupsCollapsingRestored) {
            setGroupExpanded(groupPosition, false);
                EmojiGroup group = mEmojiAdapter.getGroup(groupPosition);
            Calendar calendar = Calendar.getInstance();
            // The first real collapse of a group marks it new for 7 days: TimeUnit turns 7 days
            // into 168 hours, which are added to the current time and saved. onResume drops the
            // mark after that moment.
            if (group.getMarkedAsNewTillDate() == null) {
                calendar.add(Calendar.HOUR, (int) TimeUnit.DAYS.toHours(7));
                group.setMarkedAsNewTillDate(calendar.getTime());
                mGlobalData.updateGroupMarkedAsNewTillDate(group);
            }
        }
    }

    /**
     * For private use in {@link #onGroupCollapse(int)} and {@link #onGroupExpand(int)};
     * does nothing until groups collapsing states are restored
     */
    private void setGroupExpanded(int groupPosition, boolean expanded) {
        if (groupsCollapsingRestored) {
            EmojiGroup group = mEmojiAdapter.getGroup(groupPosition);
            if (group.isExpanded() != expanded) {
                group.setExpanded(expanded);
                mGlobalData.updateGroupExpanded(group.getId(), expanded);
            }
        }
    }

    /**
     * Passes the drag button's position and size to the grid, and does nothing while no view
     * exists.
     */
    public void dragItem(int x, int y, int h, int w) {
        if (emojiGrid != null) {
            emojiGrid.setButtonDimen(x, y, h, w);
        }
    }

    /**
     * Ids of groups, as strings, that the drop listener expands again after a reorder.
     */
    public ArrayList<String> getLastExpanded() {
        return mLastExpanded;
    }

    public void setLastExpanded(ArrayList<String> lastExpanded) {
        mLastExpanded = lastExpanded;
    }

    @Override
    public void onDestroy() {
        mLogger.debug("onDestroy, {}", getTypeName());
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        mLogger.debug("onActivityCreated, {}", getTypeName());
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        mLogger.debug("onActivityResult, {}", getTypeName());
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onDetach() {
        mLogger.debug("onDetach, {}", getTypeName());
        super.onDetach();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        mLogger.debug("onSaveInstanceState, {}", getTypeName());
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        mLogger.debug("onViewCreated, {}", getTypeName());
        super.onViewCreated(view, savedInstanceState);
    }

    /**
     * Writes a debug line listing every group name of the type, each followed by a comma.
     */
    private void logGroups(ArrayList<EmojiGroup> groups, Constants.SmileysType type) {
        StringBuilder sb = new StringBuilder("Group names for " + type.typeName + " type : ");
        for (EmojiGroup group : groups) {
            sb.append(group.getName()).append(", ");
        }
        mLogger.debug(sb.toString());
    }

    /**
     * Asks the parent tab fragment which group id this type should focus; onResume treats 0 as
     * none.
     */
    public int getGroupIdToBeSelected() {
        return ((FragmentTabEmojisCommon)getParentFragment()).getGroupIdToBeSelected(mType);        
    }

}
