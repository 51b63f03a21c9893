/*
 * Shows the user's owned emoji packs as an expandable list whose groups can be reordered by
 * dragging, and keeps each pack's expanded flag and order in sync with the host MainActivityBase.
 * Pack data is copied from the activity's cache into mPacksUserOwnsList, the same list object the
 * GroupsAdapter holds. The copy is made whenever an OnDataUserOwnsChanged event arrives or when
 * adult-content visibility has changed by onStart. Long-clicks open dialogs that favourite, hide,
 * delete or assign an emoji to a contact, or hide a whole pack, and each change is reported back
 * to the activity. Expand and collapse callbacks only update pack state between onResume and
 * onPause. A requested pack id is held until both the view and the list exist, and that pack is
 * then scrolled into view.
 */
package com.galrivia.emojidom.fragments;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaScannerConnection;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.design.widget.Snackbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.TextView;

import com.galrivia.emojidom.R;
import com.galrivia.emojidom.activities.ActivityPurchase;
import com.galrivia.emojidom.activities.MainActivityBase;
import com.galrivia.emojidom.adapters.GroupsAdapter;
import com.galrivia.emojidom.consts.Constants;
import com.galrivia.emojidom.models.MediaUserOwns;
import com.galrivia.emojidom.models.PackUserOwns;
import com.galrivia.emojidom.preferences.Preference;
import com.galrivia.emojidom.utils.LogUtils;
import com.galrivia.emojidom.utils.MyFont;
import com.galrivia.emojidom.utils.PermissionsHelper;
import com.galrivia.emojidom.utils.SnackbarHelper;
import com.galrivia.emojidom.utils.Utils;
import com.galrivia.emojidom.views.TouchInterceptor;

import de.greenrobot.event.EventBus;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

/**
 * The host activity must be a MainActivityBase and must implement OnAssignToContactIntentListener.
 * Both are cast without checks, except the listener cast in onAttach.
 */
public class FragmentTabEmojisCommon extends FragmentEmojisUserOwnsBase implements ExpandableListView.OnGroupCollapseListener, ExpandableListView.OnGroupExpandListener {

    /**
     * These are indices into the single-choice list built in onEmojiLongClick. Their order must
     * match that items array, because the chosen index is stored straight into mCategory.
     */
    private static final int DIALOG_ITEM_ADD_TO_FAVOURITES = 0;
    private static final int DIALOG_ITEM_REMOVE = 1;
    private static final int DIALOG_ITEM_ASSIGN_TO_CONTACT = 2;
    public static final String TAG = "FragmentTabEmojisCommon";
    /**
     * Request code matched in onRequestPermissionsResult and reused by the re-ask action of the
     * denial snackbar.
     */
    private static final int PERMISSIONS_REQUEST_READ_EXTERNAL_STORAGE = 3;
    /**
     * Holds the option selected in the emoji long-click dialog. It is reset to add-to-favourites
     * each time the dialog opens and is read when OK is pressed.
     */
    private int mCategory = 0;

    private GroupsAdapter mEmojiAdapter;
    /**
     * First visible position and its top offset, saved in onDestroyView and applied in
     * onViewStateRestored so a rebuilt view returns to the same scroll spot.
     */
    private int mSelectedGroupPos = 0;
    private int mShiftFromTop;
    /**
     * Ids of packs, as strings, that drop re-expands after a reorder. Its only assignment here is
     * setLastExpanded.
     */
    private ArrayList<String> mLastExpanded;

    /**
     * True only between onResume and onPause. While it is false, expand and collapse callbacks
     * change neither pack state nor the activity.
     */
    private boolean groupsCollapsingRestored = false;
    private Snackbar mPermissionDeniedSnackbar;
    private boolean mMainFlow;

    /**
     * The adapter holds this same instance, so the list is only changed in place (clear, addAll,
     * set, remove) and never replaced.
     */
    private ArrayList<PackUserOwns> mPacksUserOwnsList;

    /**
     * Set in onCreateView and cleared in onDestroyView. refreshAdapter, onGroupTitleClick,
     * dragItem and focusCategoryByPackId check it for null before use.
     */
    public TouchInterceptor emojiGrid;

    /**
     * Server id of a pack waiting to be focused, where 0 means none. It is kept until
     * tryToFocusNeededCategory passes it on.
     */
    private int mPackIdToFocusCategory = 0;

    private OnAssignToContactIntentListener mAssignToContactIntentListener;

    /**
     * Receives the file path of the emoji chosen for contact assignment.
     */
    public interface OnAssignToContactIntentListener {
        void onAssignToContactRequest(String filePath);
    }

    /**
     * The adult visibility last applied to the packs' plus icons, compared in onStart to catch a
     * change made while the fragment was stopped.
     */
    private boolean mAdultContentAvailableOnCollectionsPage = Utils.isAdultMediaContentAvailable();

    @Override
    public void onAttach(Activity activity) {

        mLogger = LogUtils.getLogger(TAG);
        mLogger.debug("onAttach");
        mLogger.debug("onAttach: adult content {} available", mAdultContentAvailableOnCollectionsPage ? "is" : "is not");

        super.onAttach(activity);

        // Fails at attach time when the host lacks the listener, rethrowing with the activity's
        // name in the message.
        try {
            mAssignToContactIntentListener = (OnAssignToContactIntentListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement OnAssignToContactIntentListener");
        }
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Host flow flag; outside the main flow onCreateView may show the banner.
        mMainFlow = ((MainActivityBase) getActivity()).isMainFlow();

        mLogger.debug("onCreate");

        // Starts empty and is filled from the activity's cache by refreshAdapter.
        mPacksUserOwnsList = new ArrayList<PackUserOwns>();
        logGroups(mPacksUserOwnsList);

        mEmojiAdapter = new GroupsAdapter(this, mPacksUserOwnsList);
        mEmojiAdapter.setImageResizer(mImageResizer);

        boolean imInstalled = Utils.isEmojidomMakerInstalled(getActivity());
        mEmojiAdapter.setEmojidomMakerInstalled(imInstalled);

        mSelectedGroupPos = 0;

        // Paired with unregister in onDestroy, so onEvent receives events for the whole created
        // lifetime.
        EventBus.getDefault().register(this);
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        mLogger.debug("onCreateView");

        View view = inflater.inflate(R.layout.fragment_groups_smiles, container, false);
        emojiGrid = (TouchInterceptor) view.findViewById(R.id.groupsListView);

        if (!mMainFlow && Utils.isBannerNeededForIMFlow()) {
            prepareBanner(view);
        }

        // The progress bar stands in while the list has no groups, such as before the first
        // refresh.
        View emptyView = view.findViewById(R.id.progressBar);
        emojiGrid.setEmptyView(emptyView);

        emojiGrid.setAdapter(mEmojiAdapter);
        // A null indicator removes the default expand arrow from group rows.
        emojiGrid.setGroupIndicator(null);

        emojiGrid.setOnGroupExpandListener(this);
        emojiGrid.setOnGroupCollapseListener(this);

        emojiGrid.setOnScrollListener(new ListScrollListener());

        emojiGrid.setDropListener(mDropListener);

        return view;
    }

    @Override
    public void onStart() {
        super.onStart();

        // Visibility may change while stopped. The packs are then reloaded so plus icons follow
        // the new value.
        boolean currentAdultVisibility = Utils.isAdultMediaContentAvailable();
        if (currentAdultVisibility != mAdultContentAvailableOnCollectionsPage) {
            mLogger.debug("onStart: adult content visibility is changed, current value is " + currentAdultVisibility);
            mAdultContentAvailableOnCollectionsPage = currentAdultVisibility;
            refreshAdapter();
        }
    }

    /**
     * Shows the banner when the layout contains it. Tapping it opens the store page, and the close
     * button records the dismissal in preferences before hiding the banner.
     */
    private void prepareBanner(View container) {

        final View bannerView = container.findViewById(R.id.banner_im_flow);
        // Layouts without the banner view skip it.
        if (bannerView == null) return;

        bannerView.setVisibility(View.VISIBLE);
        bannerView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Utils.showEmojidomGifAnimatedInGooglePlay(FragmentTabEmojisCommon.this.getActivity());
            }
        });
        bannerView.findViewById(R.id.closeButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                mLogger.debug("Custom banner was dismissed");

                Preference.dismissBannerForIMFlow();

                if (bannerView != null) bannerView.setVisibility(View.GONE);
            }
        });

        ((ImageView) bannerView.findViewById(R.id.bannerImage)).setImageResource(R.drawable.animated_logo);
        ((TextView) bannerView.findViewById(R.id.bannerText)).setTypeface(MyFont.get(Constants.TextTypeFaces.ROBOTO_MEDIUM.fileName));
    }

    @Override
    public void onResume() {
        super.onResume();

        mLogger.debug("onResume");

        // Focus is tried here because a request may have arrived while no view existed.
        hideHeaderIfNeeded();
        tryToFocusNeededCategory();

        // Enabled last, so restoring expanded groups in onViewStateRestored earlier does not
        // report those calls back.
        groupsCollapsingRestored = true;
    }

    /**
     * Needs both a pending id and a loaded list. If the list is still empty the id stays pending
     * for the next refresh.
     */
    private void tryToFocusNeededCategory() {

        if (mPackIdToFocusCategory == 0) return;

        if (mPacksUserOwnsList == null || mPacksUserOwnsList.isEmpty()) return;

        focusCategoryByPackId(mPackIdToFocusCategory);

        mPackIdToFocusCategory = 0;
    }

    /**
     * EventBus handler. The event's pack id, or -1 for none, becomes the focus target after
     * reloading.
     */
    public void onEvent(MainActivityBase.OnDataUserOwnsChanged event) {
        mLogger.debug("onEvent(OnDataUserOwnsChanged)");
        refreshAdapter(event.getPackToFocusId());
    }

    @Override
    public void onPause() {

        mLogger.debug("onPause");

        // Cleared before super.onPause so collapses during teardown are not persisted.
        groupsCollapsingRestored = false;
        super.onPause();
    }

    @Override
    public void onDestroyView() {

        mLogger.debug("onDestroyView");

        // Saved before the drawables are unbound. With no child rows v is null and the offset is
        // 0.
        mSelectedGroupPos = emojiGrid.getFirstVisiblePosition();
        View v = emojiGrid.getChildAt(0);
        mShiftFromTop = (v == null) ? 0 : v.getTop();
        Utils.unbindDrawables(getView());

        emojiGrid = null;

        super.onDestroyView();
    }


    /**
     * -1 means no new focus target, so any pending id is kept.
     */
    public void refreshAdapter() {
        refreshAdapter(-1);
    }

    /**
     * Reloads packs from the activity, refreshes the maker-installed flag and notifies the
     * adapter. When the view exists it also reapplies each pack's expanded flag and tries the
     * pending focus. Otherwise the id waits for onResume.
     */
    public void refreshAdapter(int packToFocusId) {

        mLogger.debug("refreshAdapter() called with: " + "packToFocusId = [" + packToFocusId + "]");

        if (packToFocusId != -1) mPackIdToFocusCategory = packToFocusId;

        refreshGroupsFromCache();
        showHeaderIfNeeded();

        boolean imInstalled = Utils.isEmojidomMakerInstalled(getContext());
        mEmojiAdapter.setEmojidomMakerInstalled(imInstalled);
        mEmojiAdapter.notifyDataSetChanged();

        if (emojiGrid != null) {
            restoreExpandedStates();
            tryToFocusNeededCategory();
        }
    }

    private void refreshGroupsFromCache() {
        // The host activity's cached pack list is the source of truth.
        refreshGroupsFromCache(((MainActivityBase) getActivity()).getPackUserOwnsList());
    }

    private void refreshGroupsFromCache(List<PackUserOwns> packs) {

        // clear and addAll keep the adapter's reference valid.
        mPacksUserOwnsList.clear();
        mPacksUserOwnsList.addAll(packs);
        // Plus icons are recomputed on every reload because the copied packs may not match the
        // current adult setting.
        handlePlusIconsVisibility(mAdultContentAvailableOnCollectionsPage);
        mLogger.debug("Groups were reloaded");
        logGroups(mPacksUserOwnsList);
    }

    private void handlePlusIconsVisibility(boolean adultMediaContentAvailable) {

        mLogger.debug("handlePlusIconsVisibility() called with: " + "adultMediaContentAvailable = [" + adultMediaContentAvailable + "]");

        for (PackUserOwns pack : mPacksUserOwnsList) {
            pack.handlePlusIconExistence(adultMediaContentAvailable);
        }
    }

    private void hideHeaderIfNeeded() {
    }

    private void showHeaderIfNeeded() {
    }

    /**
     * Returns the index of the first pack whose server id equals packId. It returns -1 when packId
     * is -1 or nothing matches; for example, ids [5, 9, 2] with packId 9 give 1.
     */
    private int getCategoryPositionByPackId(int packId) {

        int position = -1;

        if (packId == -1) return position;

        for (PackUserOwns pack : mPacksUserOwnsList) {

            if (pack.getServerId() == packId) {

                position = mPacksUserOwnsList.indexOf(pack);
                break;
            }
        }

        return position;
    }

    /**
     * Restore expanded states and focus at the end of restoring
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {

        mLogger.debug("onViewStateRestored");

        super.onViewStateRestored(savedInstanceState);

        // Groups are expanded before scrolling so the saved position refers to the same row layout
        // as when it was recorded.
        restoreExpandedStates();

        emojiGrid.setSelectionFromTop(mSelectedGroupPos, mShiftFromTop);
    }

    /**
     * Drives the list from each pack's flag. Any resulting callbacks find the flag already equal,
     * so setGroupExpanded reports nothing.
     */
    private void restoreExpandedStates() {

        int size = mPacksUserOwnsList.size();
        for (int i = 0; i < size; i++) {
            PackUserOwns pack = mPacksUserOwnsList.get(i);
            if (pack.isExpanded()) {
                emojiGrid.expandGroup(i);
            } else {
                emojiGrid.collapseGroup(i);
            }
        }
    }

    /**
     * Offers favourite, remove or assign-to-contact for one emoji. The action runs only when OK is
     * pressed, using the last selected option.
     */
    public void onEmojiLongClick(final MediaUserOwns emoji, final PackUserOwns packUserOwns) {

        // Reset because the dialog preselects index 0 and a previous dialog may have left another
        // value.
        mCategory = DIALOG_ITEM_ADD_TO_FAVOURITES;

        CharSequence[] items = new CharSequence[]{
                getString(R.string.add_to_favourites),
                getString(R.string.remove_from_mine),
                getString(R.string.assign_to_cotact)};

        android.app.AlertDialog.Builder dialogBuilder = new android.app.AlertDialog.Builder(getActivity());

        // Not cancelable, so only OK or Cancel closes it.
        dialogBuilder.setCancelable(false);
        dialogBuilder.setIcon(0);
        dialogBuilder.setPositiveButton(getString(R.string.request_new_dialog_ok),
                                        new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (mCategory) {
                    case DIALOG_ITEM_ADD_TO_FAVOURITES:
                        setFavorite(emoji);
                        break;

                    case DIALOG_ITEM_REMOVE:

                        hideEmoji(emoji, packUserOwns);

                        // A pack left with no visible media is removed from the list, except the
                        // maker pack, which always stays.
                        if (!packUserOwns.hasVisibleMedia() && !packUserOwns.isEmojimaker())
                            mPacksUserOwnsList.remove(packUserOwns);

                        mEmojiAdapter.notifyDataSetChanged();
                        break;

                    case DIALOG_ITEM_ASSIGN_TO_CONTACT:
                        assignToContact(emoji);
                        break;

                    default:
                        break;
                }
            }

            // Removes the emoji from its pack, regroups it and re-adds a plus icon if needed. A
            // maker emoji's file is deleted from disk after a media rescan request; other emojis
            // are reported to the activity by pack id and server id.
            private void hideEmoji(MediaUserOwns emoji, PackUserOwns packUserOwns) {
                if (emoji == null || packUserOwns == null) return;

                packUserOwns.getMediaUserOwns().remove(emoji);
                packUserOwns.group();
                packUserOwns.addPlusIconIfNeeded(mAdultContentAvailableOnCollectionsPage);

                if (packUserOwns.isEmojimaker()) {
                    File emojiFile = new File(emoji.getFilePath());
                    if (emojiFile.exists()) {
                        removeImageFromGallery(emojiFile);
                        emojiFile.delete();
                    }
                } else {
                    Activity parentActivity = getActivity();
                    if (parentActivity != null && parentActivity instanceof MainActivityBase) {
                        ((MainActivityBase) parentActivity).onHideMedia(packUserOwns.getId(), emoji.getServerID());
                    }
                }
            }

            private void setFavorite(MediaUserOwns emoji) {

                MainActivityBase parent = (MainActivityBase) getActivity();
                // addToFavorites tells whether the emoji was newly added, and only then is the
                // list redrawn.
                boolean newFavorite = parent.addToFavorites(emoji);
                if (newFavorite) mEmojiAdapter.notifyDataSetChanged();
            }

            private void assignToContact(MediaUserOwns emoji) {
                if (emoji == null) return;
                String filePath = emoji.getFilePath();
                mLogger.debug("assignToContact() called with: " + filePath);
                // With a null or empty path the listener is not called, and a try-later toast is
                // shown.
                if (!StringUtils.isEmpty(filePath)) {
                    mAssignToContactIntentListener.onAssignToContactRequest(filePath);
                } else {
                    mLogger.debug("No path to file in emoji {}", emoji.getId());
                    Utils.showToast(R.string.try_later);
                }
            }
        });
        dialogBuilder.setNegativeButton(getString(R.string.request_new_dialog_cancel),
                                        new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                dialog.dismiss();
                                            }
                                        });
        // Selection only records the index; nothing happens until OK.
        dialogBuilder.setSingleChoiceItems(items, 0, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                mCategory = which;
            }
        });

        android.app.AlertDialog dialog = dialogBuilder.create();
        dialog.show();

    }

    /**
     * Offers to hide a whole pack. The maker pack is excluded, so long-clicking its title does
     * nothing.
     */
    public void onGroupTitleLongClick(final PackUserOwns packUserOwns) {

        if (packUserOwns.isEmojimaker()) return;

        android.app.AlertDialog.Builder dialogBuilder = new android.app.AlertDialog.Builder(getActivity());

        dialogBuilder.setMessage(R.string.remove_from_mine);
        dialogBuilder.setCancelable(false);
        dialogBuilder.setIcon(0);
        dialogBuilder.setPositiveButton(getString(R.string.request_new_dialog_ok),
                                        new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                                                // The pack leaves the local list first and the
                                                // activity is then told to hide it by id.
                                                if (!packUserOwns.isEmojimaker())
                                                    mPacksUserOwnsList.remove(packUserOwns);

                                                mEmojiAdapter.notifyDataSetChanged();

                                                Activity parentActivity = getActivity();
                                                if (parentActivity != null && parentActivity instanceof MainActivityBase) {
                                                    ((MainActivityBase) parentActivity).onHideCategory(packUserOwns.getId());
                                                }
            }
        });

        // A null listener makes Cancel simply dismiss the dialog.
        dialogBuilder.setNegativeButton(getString(R.string.request_new_dialog_cancel), null);

        AlertDialog dialog = dialogBuilder.create();
        dialog.show();
    }

    /**
     * Toggles the group at this position; skipped while no view exists.
     */
    public void onGroupTitleClick(int groupValue) {

        if (emojiGrid == null) return;

        if (emojiGrid.isGroupExpanded(groupValue)) {
            emojiGrid.collapseGroup(groupValue);
        } else {
            emojiGrid.expandGroup(groupValue);
        }
    }

    /**
     * Asks the media scanner to rescan the path. A null MIME type entry leaves the type to the
     * scanner.
     */
    private void removeImageFromGallery(File file) {
        String[] paths = {file.getAbsolutePath()};
        MediaScannerConnection.scanFile(getActivity(),
                paths,
                new String[]{null},
                null);
    }

    /**
     * Opens the purchase screen on the given pack. It is started from the activity, so the result
     * goes to the activity under REQUEST_SHOP.
     */
    public void onPlusIconClick(int packServerId) {

        Intent intent = new Intent(getActivity(), ActivityPurchase.class);
        intent.putExtra("show_pack_by_server_id", true);
        intent.putExtra("pack_server_id", packServerId);
        getActivity().startActivityForResult(intent, MainActivityBase.REQUEST_SHOP);
    }

    /**
     * called on expanding category. For first expanding same method is called in onViewStateRestored
     */
    @Override
    public void onGroupExpand(int groupPosition) {

        // Expanding the maker pack while the maker app is installed asks for storage read
        // permission if it is missing. The expansion is still recorded either way.
        if (mEmojiAdapter.getGroup(groupPosition).isEmojimaker() && Utils.isEmojidomMakerInstalled(getActivity())) {
            if (!PermissionsHelper.hasReadExternalStoragePermission(getActivity())) {
                mLogger.debug("onGroupExpand: can't read them from the external storage, let's ask for the permission");
                requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, PERMISSIONS_REQUEST_READ_EXTERNAL_STORAGE);
            }
        }

        setGroupExpanded(groupPosition, true);
    }

    /**
     * called on collapsing category. Called on onViewStateRestored
     */
    @Override
    public void onGroupCollapse(int groupPosition) {

        // Collapses outside the resume window, such as during view restoration, are ignored.
        if (!groupsCollapsingRestored)
            return;

        setGroupExpanded(groupPosition, false);
    }

    /**
     * Reports only real changes. A call whose value equals the pack's current flag does nothing,
     * and nothing is recorded outside the resume window.
     */
    private void setGroupExpanded(int groupPosition, boolean expanded) {

        if (!groupsCollapsingRestored) return;

        PackUserOwns pack = mEmojiAdapter.getGroup(groupPosition);

        if (pack.isExpanded() != expanded) {

            mLogger.debug("Category was {}", expanded ? "expanded" : "collapsed");

            pack.setExpanded(expanded);

            Activity parentActivity = getActivity();
            if (parentActivity != null && parentActivity instanceof MainActivityBase) {
                ((MainActivityBase) parentActivity).onCategoryStateChange(pack.getId(), expanded);
            }
        }

    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {

        mLogger.debug("onActivityCreated");
        super.onActivityCreated(savedInstanceState);
    }

    /**
     * Drops an earlier denial snackbar so two never stack.
     */
    private void dismissPermissionDeniedSnackbar() {

        if (mPermissionDeniedSnackbar == null) return;

        if (mPermissionDeniedSnackbar.isShownOrQueued()) {
            mPermissionDeniedSnackbar.dismiss();
        }
    }

    /**
     * The snackbar is anchored on the list. Its OK action asks again for the first permission with
     * the same request code.
     */
    private void showStoragePermissionDeniedSnackbar(final String[] permission, final int permissionCode) {
        mPermissionDeniedSnackbar = SnackbarHelper.makeSnackbar(
                emojiGrid,
                R.string.storage_permission_denied,
                SnackbarHelper.MED_SNACK);
        mPermissionDeniedSnackbar.setAction(android.R.string.ok, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                PermissionsHelper.askPermissionOnceMore(FragmentTabEmojisCommon.this, permission[0], permissionCode);
            }
        });
        mPermissionDeniedSnackbar.show();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String permissions[], @NonNull int[] grantResults) {

        // Only the storage request is handled here. A grant needs no action, and a denial shows
        // the explanatory snackbar.
        if (requestCode == PERMISSIONS_REQUEST_READ_EXTERNAL_STORAGE) {

            if (PermissionsHelper.isGranted(grantResults)) {

                mLogger.debug("Read external storage permission was granted.");

            } else {
                mLogger.debug("Read external storage permission was not granted, let's show explanatory snackbar");
                dismissPermissionDeniedSnackbar();
                showStoragePermissionDeniedSnackbar(permissions, requestCode);
            }
        }

        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        mLogger.debug("onActivityResult");
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Forwards drag-handle geometry to the list when it exists.
     */
    public void dragItem(int dragImageViewTop, int dragTouchViewTop, int dragTouchViewBottom, int dragTouchViewHeight) {
        if (emojiGrid != null) {
            emojiGrid.setButtonDimen(dragImageViewTop, dragTouchViewTop, dragTouchViewBottom, dragTouchViewHeight);
        }
    }

    public ArrayList<String> getLastExpanded() {
        return mLastExpanded;
    }

    public void setLastExpanded(ArrayList<String> lastExpanded) {
        mLastExpanded = lastExpanded;
    }

    @Override
    public void onDestroy() {

        mLogger.debug("onDestroy");

        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    @Override
    public void onDetach() {
        mLogger.debug("onDetach");
        super.onDetach();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        mLogger.debug("onSaveInstanceState");
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        mLogger.debug("onViewCreated");
        super.onViewCreated(view, savedInstanceState);
    }

    /**
     * Logs every pack name, each followed by a comma separator.
     */
    private void logGroups(ArrayList<PackUserOwns> groups) {

        StringBuilder stringBuilder = new StringBuilder("Group names : ");

        for (PackUserOwns group : groups) {

            stringBuilder.append(group.getName());
            stringBuilder.append(", ");
        }

        mLogger.debug(stringBuilder.toString());
    }

    /**
     * Without a view the id is stored for later. Otherwise the group is selected and the list
     * smooth-scrolls to its last row; unknown ids and positions beyond the list's count are
     * ignored.
     */
    public void focusCategoryByPackId(int packId) {

        if (emojiGrid == null) {
            mPackIdToFocusCategory = packId;
            return;
        }

        int categoryPosition = getCategoryPositionByPackId(packId);
        if (categoryPosition == -1 || emojiGrid.getCount() <= categoryPosition) return;
        emojiGrid.setSelectedGroup(categoryPosition);
        int lastItemInGroupPosition = mEmojiAdapter.getLastItemInGroupPosition(categoryPosition);
        emojiGrid.smoothScrollToPosition(lastItemInGroupPosition);
    }

    /**
     * Moves the pack at from to index to by shifting the packs in between one step. For [A,B,C,D],
     * from=1 and to=3 uses step 1 and gives [A,C,D,B], while from=3 and to=1 uses step -1 and
     * gives [A,D,B,C].
     */
    private TouchInterceptor.DropListener mDropListener = new TouchInterceptor.DropListener() {
        @Override
        public void drop(int from, int to) {

            mLogger.debug("drop() called with: " + "from = [" + from + "], to = [" + to + "]");

            boolean backward = from < to;
            int step = backward ? 1 : -1;
            int packsCount = mPacksUserOwnsList.size();

            // A target past the end is clamped to the last index when moving down the list, or to
            // 0 otherwise.
            if (to > packsCount - 1 && backward) {
                to = packsCount - 1;
            }

            if (to > packsCount - 1 && !backward) {
                to = 0;
            }

            PackUserOwns temp = mPacksUserOwnsList.get(from);

            int i = from;
            while (i != to) {
                mPacksUserOwnsList.set(i, mPacksUserOwnsList.get(i + step));
                i += step;
            }

            mPacksUserOwnsList.set(to, temp);

            // Re-expands packs whose id is in getLastExpanded, so setLastExpanded must have been
            // called before any drop.
            for (int j = 0; j < packsCount; j++) {
                if (getLastExpanded().contains(String.valueOf(mPacksUserOwnsList.get(j).getId())))
                    emojiGrid.expandGroup(j);
            }

            mEmojiAdapter.notifyDataSetChanged();

            Activity parentActivity = getActivity();
            // The activity receives the clamped target index, matching the order now held in the
            // list.
            if (parentActivity != null && parentActivity instanceof MainActivityBase) {
                ((MainActivityBase) parentActivity).onReorderCategories(from, to);
            }
        }
    };

}
