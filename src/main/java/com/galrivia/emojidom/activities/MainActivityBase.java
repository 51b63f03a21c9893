/*
 * Base activity for the main screen. It builds a five-tab host and starts a LoadDataAsyncTask,
 * which fills the in-memory pack, favorite, recents and category data through the public setters;
 * the tab fragments read that data through the getters. User edits change the in-memory copies at
 * once, and a snapshot is handed to a single-thread executor that writes it to MediaContent. An
 * OnDataUserOwnsChanged event is posted on the default EventBus whenever data is cleared or
 * refreshed. Shop results come back through onActivityResult, which queues a tab that prepareTabs
 * applies when fragments resume.
 */
package com.galrivia.emojidom.activities;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TabHost;
import android.widget.Toast;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.google.gson.Gson;
import com.galrivia.emojidom.MyApplication;
import com.galrivia.emojidom.R;
import com.galrivia.emojidom.consts.Constants;
import com.galrivia.emojidom.database.MediaContent;
import com.galrivia.emojidom.fragments.FragmentStub;
import com.galrivia.emojidom.fragments.FragmentTabEmojisCommon;
import com.galrivia.emojidom.fragments.FragmentTabEmojisSpecial;
import com.galrivia.emojidom.fragments.FragmentsTabEmojisPhoto;
import com.galrivia.emojidom.fragments.dialogs.RateOnGooglePlayAndPlusDialogFragment;
import com.galrivia.emojidom.fragments.dialogs.RateOnGooglePlayDialogFragment;
import com.galrivia.emojidom.fragments.dialogs.RateOnGooglePlusDialogFragment;
import com.galrivia.emojidom.listeners.CoinsIabPurchaseIntentListener;
import com.galrivia.emojidom.listeners.OnEmojiListener;
import com.galrivia.emojidom.models.MediaUserOwns;
import com.galrivia.emojidom.models.PackUserOwns;
import com.galrivia.emojidom.models.structs.CategoriesDataStruct;
import com.galrivia.emojidom.models.structs.FavoriteMediaStruct;
import com.galrivia.emojidom.models.structs.RecentlyUsedMediaStruct;
import com.galrivia.emojidom.popups.PopupGetCoins;
import com.galrivia.emojidom.preferences.PacksDataUpdatePreferencesUtil;
import com.galrivia.emojidom.preferences.Preference;
import com.galrivia.emojidom.services.PackUpdatingUtils;
import com.galrivia.emojidom.tasks.LoadDataAsyncTask;
import com.galrivia.emojidom.tasks.PacksDataUpdateTriggeredInJobServiceThread;
import com.galrivia.emojidom.utils.AppInfo;
import com.galrivia.emojidom.utils.AssignMediaToContactHelper;
import com.galrivia.emojidom.utils.AsyncTask;
import com.galrivia.emojidom.utils.CategoriesDataHelper;
import com.galrivia.emojidom.utils.FabricAnalyticsHelper;
import com.galrivia.emojidom.utils.FileHelper;
import com.galrivia.emojidom.utils.GoogleAnalyticsHelper;
import com.galrivia.emojidom.utils.IabPurchasingHelper;
import com.galrivia.emojidom.utils.MediaContentHelper;
import com.galrivia.emojidom.utils.MyFragmentTabHost;
import com.galrivia.emojidom.utils.PermissionsHelper;
import com.galrivia.emojidom.utils.Utils;
import com.galrivia.emojidom.utils.network.NetworkState;
import com.galrivia.floatingicon.preferences.FloatingIconPreferences;
import com.galrivia.floatingicon.services.FloatingIconService;

import de.greenrobot.event.EventBus;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;

/**
 * Implements the emoji-press, coin-purchase and assign-to-contact callbacks that the tab fragments
 * and the coins popup call back into.
 */
public abstract class MainActivityBase extends AppCompatActivity implements OnEmojiListener,
        CoinsIabPurchaseIntentListener,
        FragmentTabEmojisCommon.OnAssignToContactIntentListener
{


    public static final String TAG = MainActivityBase.class.getSimpleName();
    /**
     * Fragment tag shared by every rating dialog, so showDialogFragment can find and replace the
     * one already on screen.
     */
    public static final String TAG_DIALOG = "dialog";

    /**
     * Tab tags are the keys passed to setCurrentTabByTag and stored in mLastTabTag and
     * mDesiredTag; the Free tag is also the fragment tag that prepareTabs looks up.
     */
    public static final String TAB_TAG_SHOP = "Premium";
    public static final String TAB_TAG_EMOJIS_PHOTO = "Mine";
    public static final String TAB_TAG_EMOJIS_SPECIAL = "Favourites";
    public static final String TAB_TAG_EMOJIS_COMMON = "Free";
    public static final String TAB_TAG_KEYBOARD = "Keyboard";

    public static int REQUEST_CODE_PLUS_ONE_BUTTON = 1010;
    private static final int REQUEST_KEY = 300;
    public static final int REQUEST_SETTINGS = 302;
    /**
     * Request code of the purchase screen started from the shop tab; onActivityResult keys the
     * post-purchase refresh on it.
     */
    public static final int REQUEST_SHOP = 303;
    private static final String FABRIC_EVENT_USER_INFO = "User information";
    private static final String FABRIC_ATTRIBUTE_DEVICE_LANGUAGE = "Device language";
    /**
     * Bundle key under which the pending contact-assignment file path survives activity
     * recreation.
     */
    private static final String FILE_PATH_TO_ASSIGN_TO_CONTACT = "file_path_to_assign_to_contact";

    /**
     * Created lazily in displayGetCoinsPopup and then reused; dismissed before a coin purchase is
     * launched.
     */
    protected PopupGetCoins mPopupGetCoins;

    private MyFragmentTabHost mTabHost;
    private MediaContent mMediaContent;
    private String mPacksDataVersion;
    /**
     * Built once by initIAB and released in onDestroy; launchIabPurchase refuses to start while it
     * is unbuilt or not ready.
     */
    private BillingClient mBillingClient;
    /**
     * Last emoji tab the user was on. The keyboard and shop tabs never overwrite it, so it is the
     * tab to fall back to when leaving either of them.
     */
    private String mLastTabTag;
    /**
     * True while the activity is recreated from saved state. It keeps the shop tab listener from
     * relaunching the purchase screen for a restored selection, and it is cleared on the next
     * resume or handled tab change.
     */
    private boolean mRestoring;

    /**
     * Set after a successful purchase; prepareTabs consumes it only once the Free tab is the
     * current tab.
     */
    private boolean mRefreshGroupsAfterPurchase;
    private RelativeLayout mMainLayout;

    //Used to keep structs to which the corresponding UserOwns objects are linked.
    //We keep structs as e.g. favorite ID's can be stored in them which we need in some cases
    private FavoriteMediaStruct[] mFavoriteMediaStructs = new FavoriteMediaStruct[0];
    /**
     * Kept parallel to mRecentlyUsedMediaUserOwnsList by index: addToRecents removes and inserts
     * at the same position in both.
     */
    private RecentlyUsedMediaStruct[] mRecentlyUsedMediaStructs = new RecentlyUsedMediaStruct[0];
    /**
     * The favorite and recents lists are replaced as whole objects by their setters, so a
     * reference taken earlier from a getter keeps pointing at the old list.
     */
    private List<MediaUserOwns> mFavoriteMediaUserOwnsList = new ArrayList<>();
    private List<MediaUserOwns> mRecentlyUsedMediaUserOwnsList = new ArrayList<>();
    /**
     * Unlike the other two lists, this instance is never replaced; setPackUserOwnsList refills it
     * in place.
     */
    private List<PackUserOwns> mPackUserOwnsList = new ArrayList<>();
    /**
     * Can be null until the loader supplies it; the category handlers below return early while it
     * is null.
     */
    private CategoriesDataStruct mCategoriesDataStruct;

    /**
     * Pack ID to focus after a purchase; 0 means none, and prepareTabs resets it to 0 once used.
     */
    private int mPackToFocusId;
    /**
     * A single thread, so background writes run one at a time in submission order and the newest
     * snapshot is written last.
     */
    private ExecutorService mExecutorService;
    private LoadDataAsyncTask mLoadDataAsyncTask;
    private IabPurchasingHelper mIabPurchasingHelper;
    /**
     * Set in onPause so onResume can tell a return to the screen from the first resume after
     * onCreate.
     */
    private boolean mWasPaused;
    /**
     * Tab to switch to on the next prepareTabs call; set in onActivityResult and cleared once
     * applied.
     */
    private String mDesiredTag;
    private AssignMediaToContactHelper mAssignMediaToContactHelper;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getLogger().debug("Task id : {}", getTaskId());

        setContentView(getLayoutResId());

        MyApplication application = MyApplication.getInstance();

        // initUI and the shop tab listener both read this flag, so it must be set before initUI
        // runs.
        mRestoring = savedInstanceState != null;
        mMediaContent = application.getMediaContent();

        trackActivityStart();

        FabricAnalyticsHelper.sendUserInfoFabricEvent();

        initUI();

        // Update checks and startup dialogs run only on a fresh start, not when the activity is
        // recreated from saved state.
        if (savedInstanceState == null) {
            triggerPacksDataUpdateIfNeeded(application);

            logUsageStatsRelatedStuff();

            //show dialogs
            if (Preference.isUserMigrated() && !Preference.isWhatsNewMessageDisplayed()) {
                // Only one of the three branches runs. The what's-new OK button and the
                // adult-plugin Later button call showDialogsIfNeeded themselves, so the welcome
                // and rating prompts follow once those dialogs close.
                showWhatsNewDialog();
            } else if (Preference.isDialogAboutAdultPluginNeeded()) {
                showAdultPluginAvailableDialog();
            } else {
                showDialogsIfNeeded();
            }
        }

        // Data is loaded on every create, restored or not; onDestroy detaches this activity from
        // the task.
        mLoadDataAsyncTask = new LoadDataAsyncTask(mMediaContent, this);
        mLoadDataAsyncTask.execute();

        // Created after the load starts; the background write helpers skip their write while this
        // field is still null.
        mExecutorService = Executors.newSingleThreadExecutor();

        mAssignMediaToContactHelper = new AssignMediaToContactHelper(this);

        // Restores the file chosen for contact assignment, so a contact picked after recreation
        // can still be applied to it.
        if (savedInstanceState != null) {
            String filePathToAssignToContact = savedInstanceState.getString(FILE_PATH_TO_ASSIGN_TO_CONTACT,"");
            if (StringUtils.isNotEmpty(filePathToAssignToContact)) {
                mAssignMediaToContactHelper.setFilePathToAssign(filePathToAssignToContact);
            }
        }

        FloatingIconService.manageIconServiceExistence(this);
    }

    private void triggerPacksDataUpdateIfNeeded(MyApplication application) {
        PacksDataUpdatePreferencesUtil packsDataUpdatePreferencesUtil = application.getPacksDataUpdatePreferencesUtil();
        // Nothing is triggered when the database is current and no pack-name refresh is needed.
        boolean isDbUpToDate = new PackUpdatingUtils(packsDataUpdatePreferencesUtil).isDbUpToDate();
        boolean packNamesUpdateNeeded = Utils.isPackNamesUpdateNeeded();

        PackUpdatingUtils.logPendingJobInfo(this);

        if (!isDbUpToDate || packNamesUpdateNeeded) {      //db is not up to date or there occurred need to refresh localized categories names
            if (packsDataUpdatePreferencesUtil.wasPacksInfoEverSynced()) { //Packs info was synced at least once before
                // After at least one earlier sync, the update runs right away on the application's
                // pack-update pool.
                application.getPacksUpdateThreadPool()
                        .submit(new PacksDataUpdateTriggeredInJobServiceThread.PacksDataUpdateRunnable(null));
            } else  if (AppInfo.hasLollipop() && !PackUpdatingUtils.isPackUpdateJobScheduled(this)) {     //schedule packs info updates if no update job is scheduled yet
                // A never-synced install gets a scheduled job on Lollipop and later, and only if
                // none is pending yet; below Lollipop nothing starts here.
                PackUpdatingUtils.scheduleNextPacksUpdate(this);
            }
        }
    }

    /**
     * Welcome check first, then the rating check; the two are independent, so both can appear on
     * the same launch.
     */
    private void showDialogsIfNeeded() {
        showWelcomeDialogIfNeeded();
        showRatingPopupIfNeeded();
    }


    /**
     * Debug logging only. Each settings query is gated to the API level that provides it, and
     * canDrawOverlays needs Marshmallow.
     */
    protected void logUsageStatsRelatedStuff() {
        if (AppInfo.hasLollipop()) {
            getLogger().debug("Floating icon setting {}", FloatingIconPreferences.isTopIconEnabled(this) ? "is enabled" : "is disabled");
            getLogger().debug("Usage stats {}", FloatingIconService.isUsageStatsNeeded(this) ? "are needed" : "are not needed");
            getLogger().debug("Usage stats {}", FloatingIconService.isFetchingUsageStatsEnabled(this) ? "are enabled" : "are not enabled");
            if (AppInfo.hasMarshmallow()) {
                getLogger().debug("The app {}", Settings.canDrawOverlays(this) ? "can draw overlays" : "can not draw overlays");
            }
        }
    }


    @Override
    protected void onStart() {
        getLogger().debug("onStart() called");

        //Check if packs data was updated in the time activity was invisible
        String newPacksDataVersion = mMediaContent.getLatestPacksDataVersion();
        // A reload needs both versions known and different, for example a held version 5 and a
        // latest version 6. If setPacksDataVersion was never called, nothing reloads here.
        boolean isPacksDataVersionUpdated = StringUtils.isNotEmpty(mPacksDataVersion)
                && StringUtils.isNotEmpty(newPacksDataVersion)
                && !mPacksDataVersion.equals(newPacksDataVersion);

        if (isPacksDataVersionUpdated) {
            getLogger().debug("onStart: new packs data available");
            // The reload starts only when the current task has finished; while a task is running,
            // this method leaves the data alone.
            boolean isLoadDataAsyncTaskFinished = (mLoadDataAsyncTask != null && mLoadDataAsyncTask.getStatus() == AsyncTask.Status.FINISHED);

            if (isLoadDataAsyncTaskFinished) {
                getLogger().debug("onStart: visible content will be refreshed with the new packs data");
                //update data and refresh visible content (e.g. emoji grid in the tab which is currently displayed, like a new icon or pack name

                //Explicitly remove packs data before reloading it
                clearPacksData();

                //Notify content observers
                getLogger().debug("post OnDataUserOwnsChanged");
                EventBus.getDefault().post(new OnDataUserOwnsChanged());

                //Reload whole packs data
                mLoadDataAsyncTask = new LoadDataAsyncTask(mMediaContent, this);

                getLogger().debug("Start LoadDataAsyncTask");
                mLoadDataAsyncTask.execute();
            }
        }

        super.onStart();
    }

    @Override
    protected void onResume() {
        getLogger().debug("Task id: {}", getTaskId());
        // Re-reads the coin balance on every resume, so a balance changed in other screens is
        // shown.
        setCoinsAmount(Utils.getCoinsAmount());

        super.onResume();

        //Refresh E.Maker group's items
        if (mWasPaused && (mLoadDataAsyncTask == null || mLoadDataAsyncTask.getStatus() == AsyncTask.Status.FINISHED) ) {
            // Runs only after a real pause and when no load is in flight, so it works on a
            // finished pack list.
            refreshEmojiMakerGroup(mPackUserOwnsList);
        }

        mWasPaused = false;
        // From here on, a shop tab selection is treated as a user action.
        mRestoring = false;
    }

    private void refreshEmojiMakerGroup(List<PackUserOwns> packUserOwnsList) {
        getLogger().debug("refreshEmojiMakerGroup() called");
        //Lets ensure storage permission is granted, and then refresh list of own E.Maker emojis
        int emojiMakerGroupPosition = getEmojiMakerGroupPosition(packUserOwnsList);

        // -1 also covers an empty pack list, such as the one clearPacksData leaves until the
        // loader refills it.
        if (emojiMakerGroupPosition == -1) {
            Utils.logDebug(TAG, "Failed to correctly complete  method:  passed 'groups' parameter is invalid");
            return;
        }

        PackUserOwns emojiMakerPackUserOwns = packUserOwnsList.get(emojiMakerGroupPosition);
        getLogger().debug("refreshEmojiMakerGroup: the group {}", emojiMakerPackUserOwns.isExpanded() ? "is expanded" : "is collapsed");


        // With read permission, the group is rebuilt from the files on disk; a null or empty file
        // array leaves the group as it was.
        if (PermissionsHelper.hasReadExternalStoragePermission(this)) {
            File[] emojiMakerFiles = FileHelper.getEmojiMakerFiles();

            if (emojiMakerFiles != null && emojiMakerFiles.length > 0) {
                refreshEMakerEmojis(emojiMakerPackUserOwns, emojiMakerFiles);
            }
        } else {
            getLogger().debug("refreshEmojiMakerGroup: no read external storage permission");

            // Without permission the files can't be read, so when the maker app is installed the
            // group is only collapsed.
            if (Utils.isEmojidomMakerInstalled(this)) {
                getLogger().debug("refreshEmojiMakerGroup: E.Maker installed, let's collapse the E.Maker group");
                //Collapse the E.Maker items
                emojiMakerPackUserOwns.setExpanded(false);
            }
        }

        //Notify content observers
        getLogger().debug("post OnDataUserOwnsChanged");
        // Posted on every path past the position check, including when nothing changed.
        EventBus.getDefault().post(new OnDataUserOwnsChanged());
    }

    private void refreshEMakerEmojis(PackUserOwns emojiMakerGroup, File[] emojiMakerFiles) {

        List<MediaUserOwns> oldEmojimakerMediaUserOwns = new ArrayList<>();
        // Copied before the clears below, because they empty the group's own lists and the
        // favorite merge still needs the old items.
        oldEmojimakerMediaUserOwns.addAll(emojiMakerGroup.getMediaUserOwns());

        //Update e.maker emojis
        emojiMakerGroup.getMediaUserOwns().clear();
        emojiMakerGroup.getGroupedMediaUserOwns().clear();

        //Sort files by modified date
        FileHelper.sortFilesByLastModifiedDate(emojiMakerFiles);

        //Create corresponding E.Maker MediaUserOwns list
        List<MediaUserOwns> emojiMakerMediaUserOwnsList = new ArrayList<>();
        // One new item per file, in sorted order; the only caller passes a non-empty array, so
        // this list ends up non-empty.
        for (File emojiFile : emojiMakerFiles) {
            emojiMakerMediaUserOwnsList.add(MediaContentHelper.createEmojimakerEmoji(emojiFile));
        }

        //Merge old items with retrieved ones
        for (MediaUserOwns oldItem : oldEmojimakerMediaUserOwns) {
            // Favorite state is carried over by file path: an old favorite at a given path marks
            // every new item with that same path as favorite.
            if (oldItem.isFavorite()) {
                for (MediaUserOwns newItem : emojiMakerMediaUserOwnsList) {
                    if (oldItem.getFilePath().equals(newItem.getFilePath())) {
                        newItem.setFavorite(true);
                    }
                }
            }
        }

        if (emojiMakerMediaUserOwnsList.size() > 0) {
            //Link new E.Maker emojis to pack and categorize them
            emojiMakerGroup.setMediaUserOwns(emojiMakerMediaUserOwnsList);
            // Called after setMediaUserOwns so the grouping works on the new items.
            emojiMakerGroup.group();
        }
    }

    /**
     * Index of the first maker pack, or -1 when there is none.
     */
    private int getEmojiMakerGroupPosition(List<PackUserOwns> packUserOwnsList) {
        for (PackUserOwns packUserOwns : packUserOwnsList) {
            if (packUserOwns.isEmojimaker()) {
                return packUserOwnsList.indexOf(packUserOwns);
            }
        }

        return -1;
    }

    @Override
    protected void onResumeFragments() {
        // Applies any tab switch and post-purchase refresh queued by onActivityResult, which runs
        // before this during resume.
        prepareTabs();

        super.onResumeFragments();
    }


    @Override
    protected void onPause() {
        getLogger().debug("onPause");

        getLogger().debug("Task id: {}", getTaskId());

        mWasPaused = true;

        super.onPause();
    }

    @Override
    protected void onStop() {

        super.onStop();
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();

        getLogger().debug("Task id: {}", getTaskId());

        if (mLoadDataAsyncTask != null) {
            mLoadDataAsyncTask.setActivity(null);   //Let the task know it doesn't have to report to this activity on finishing
            mLoadDataAsyncTask.cancel(true);
        }

        if (mExecutorService != null) {
            //Shutdown executor and its threads
            List<Runnable> pendingTasks = mExecutorService.shutdownNow();
            // shutdownNow drops writes still waiting in the queue, so those favorite, recents or
            // category snapshots are not stored; only their count is logged.
            if (pendingTasks != null && !pendingTasks.isEmpty()) {
                getLogger().warn("Cancelled {} tasks on shutting down executor service on activity destroy", pendingTasks.size());
            }
        }

        Utils.stopService(this);
        if (mBillingClient != null) {
            getLogger().debug("Attempt to release billing client");
            // Releases the connection opened by initIAB, if it ever ran.
            mBillingClient.endConnection();
        }
    }

    @Override
    public void onCoinsIabPurchaseCancel() {
    }

    @Override
    public void onCoinsIabPurchaseIntent(Constants.CoinsPack coinsPack) {
        getLogger().debug("The user intends to buy {} coins", coinsPack.coinsAmount);

        // Checked before anything else, so the coins popup stays open when there is no connection.
        if ( !NetworkState.isConnected() ) {
            Utils.showToast(R.string.no_inet);
            return;
        }

        Utils.logDebug(TAG, "onPurchaseIntent, coins pack's sku : " + coinsPack.sku);

        if (mPopupGetCoins != null) {
            // Dismissed only once the purchase is about to be launched.
            mPopupGetCoins.dismiss(false);
        }

        launchIabPurchase(IabPurchasingHelper.IabProduct.getInstanceForCoins(coinsPack),
                new IabPurchasingHelper.OnIabPurchaseFinishedListener() {
                    @Override
                    public void onIabProductPurchaseFinished(boolean wasPurchaseInfoSynchronisedWithServer) {
                        getLogger().debug("Was purchase info synchronises with server ? {}", wasPurchaseInfoSynchronisedWithServer);
                        // The balance is re-read only when the purchase reached the server;
                        // otherwise a failure toast is shown.
                        if (wasPurchaseInfoSynchronisedWithServer) {
                            setCoinsAmount(Utils.getCoinsAmount());
                        } else {
                            Utils.showToast(R.string.error_purchase_failed);
                        }
                    }
                });
    }

    /**
     * Shows a toast, not a dialog, when localized pack names need refreshing.
     */
    private void showLangChangedDialogIfNeeded() {
        if ( Utils.isPackNamesUpdateNeeded() ) {
            Utils.showToast( R.string.lang_changed );
        }
    }


    private void showWelcomeDialogIfNeeded() {
        // The flag is saved before showing, so the welcome appears once even if the dialog is lost
        // to recreation.
        if ( !Preference.isWelcomeMessageDispayed() ) {
            Preference.saveWelcomeMessageDisplayed();

            showWelcomeDialog(Utils.isAppUpdated());
        } else {
            // Returning users skip the welcome and get the same not-restored-purchase check that
            // the welcome dialog's buttons run.
            Utils.warnPurchaseNotRestoredIfNeeded();
        }
    }


    private void showRatingPopupIfNeeded() {
        // Users who bought ad removal never see rating prompts.
        if (Utils.isNoAdsPurchased()) return;

        if ( NetworkState.isConnected() ) {
            int launchCount = Preference.getLaunchCountTotal();

            //Google Play invitation on the 7th launch and every 10 launches after it, Google+ one on multiples of 10
            if ( launchCount == 7 && Preference.isRatingInvitationOnGooglePlayEnabled()) {
                displayRatingPopupGooglePlay();
            } else if ( ( launchCount - 7 ) % 10 == 0 && Preference.isRatingInvitationOnGooglePlayEnabled() ) {
                displayRatingPopupGooglePlay();
            } else if ( launchCount % 10 == 0  && Preference.isRatingInvitationOnGooglePlusEnabled()) {
                displayRatingPopupGooglePlus();
            }
        }
    }

    void initUI() {
        mMainLayout = findViewById(R.id.main);

        mTabHost = findViewById( android.R.id.tabhost );
        // setup must run before any addTab; tab contents are fragments placed in realtabcontent.
        mTabHost.setup( this, getSupportFragmentManager(), R.id.realtabcontent );

        // Tab order fixes the child indices used elsewhere: 0 keyboard, 1 favourites, 2 free, 3
        // photo, 4 shop.
        TabHost.TabSpec leftTabSpec = createTabSpec( mTabHost, TAB_TAG_KEYBOARD, getLeftTabLayoutId() );
        // The keyboard and shop tabs hold an empty stub fragment; selecting them triggers actions
        // in the listener instead.
        mTabHost.addTab( leftTabSpec, FragmentStub.class, null );

        TabHost.TabSpec tabSpecSpecial = createTabSpec( mTabHost, TAB_TAG_EMOJIS_SPECIAL, R.layout.tab_indicator_favorite );
        mTabHost.addTab( tabSpecSpecial, FragmentTabEmojisSpecial.class, null );

        TabHost.TabSpec tabSpecCommon = createTabSpec( mTabHost, TAB_TAG_EMOJIS_COMMON, R.layout.tab_indicator_emojis );
        mTabHost.addTab( tabSpecCommon, FragmentTabEmojisCommon.class, null );

        TabHost.TabSpec tabSpecPhoto = createTabSpec( mTabHost, TAB_TAG_EMOJIS_PHOTO, R.layout.tab_indicator_camera );
        mTabHost.addTab( tabSpecPhoto, FragmentsTabEmojisPhoto.class, null );

        TabHost.TabSpec tabSpecShop = createTabSpec( mTabHost, TAB_TAG_SHOP, R.layout.tab_indicator_shop);
        mTabHost.addTab( tabSpecShop, FragmentStub.class, null );

        if ( !mRestoring ) {
            mTabHost.onActivityStarted();
        }

        //set the current tab
        mTabHost.setCurrentTabByTag(TAB_TAG_EMOJIS_COMMON);

        //set the tab change event listener
        mTabHost.setOnTabChangedListener(mTabChangeListener);

        // Seeds the fallback tab with the initial Free tab. The listener was attached after that
        // selection, so the startup choice sends no analytics event.
        mLastTabTag = TAB_TAG_EMOJIS_COMMON;

        //show the current coins amount
        setCoinsAmount(Preference.getCoinsAmount());
    }

    /**
     * The second parameter becomes the tab's tag whatever tab it is for; the indicator layout is
     * inflated without a parent.
     */
    private TabHost.TabSpec createTabSpec(MyFragmentTabHost tabHost, String tagTabEmojisSpecial, int resourceId) {
        View indicatorView = getLayoutInflater().inflate( resourceId, null );
        return tabHost.newTabSpec( tagTabEmojisSpecial ).setIndicator( indicatorView );
    }

    private void showAdultPluginAvailableDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder( this );

        // Download opens the plugin's store page; only Later goes on to the welcome and rating
        // prompts.
        builder.setTitle(R.string.what_is_new_dialog_title)
                .setMessage(R.string.what_is_new_dialog_message_adult_plugin)
                .setPositiveButton(R.string.what_is_new_dialog_download, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Utils.showOchatAdultPluginInGooglePlay(MainActivityBase.this);
                    }
                })
                .setNegativeButton(R.string.what_is_new_dialog_later, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        showDialogsIfNeeded();
                    }
                }).show();

        //that's to show the dialog just once
        Preference.saveDialogAboutAdultPluginNeeded(false);
    }

    private void prepareTabs() {
        getLogger().debug("prepareTabs() called");

        String currentTabTag = mTabHost.getCurrentTabTag();

        // Returns before touching the desired tag or the refresh flag, so both are kept for the
        // next call.
        if (currentTabTag == null) {
            getLogger().error("Current tag, obtained via TabHost.getCurrentTabTag() is null");
            return;
        }

        // A desired tag is applied once and cleared. If it already equals the current tab, it is
        // not cleared and stays set for a later call.
        if (!StringUtils.isEmpty(mDesiredTag) && !currentTabTag.equals(mDesiredTag)) {
            mTabHost.setCurrentTabByTag(mDesiredTag);
            currentTabTag = mDesiredTag;
            mDesiredTag = null;
        }

        // The refresh flag waits until the Free tab is current; on any other tab it survives to
        // the next resume.
        if (mRefreshGroupsAfterPurchase && currentTabTag.equals(TAB_TAG_EMOJIS_COMMON)) {
            FragmentTabEmojisCommon tabEmojisCommonFragment = (FragmentTabEmojisCommon) getSupportFragmentManager().findFragmentByTag(TAB_TAG_EMOJIS_COMMON);
            if (tabEmojisCommonFragment != null) {
                tabEmojisCommonFragment.refreshAdapter();

                // 0 means no pack to focus; the ID is consumed so a later refresh does not scroll
                // again.
                if (mPackToFocusId != 0) {
                    tabEmojisCommonFragment.focusCategoryByPackId(mPackToFocusId);
                    mPackToFocusId = 0;
                }
            }
            // Cleared even when the fragment was not found, so that refresh is not retried.
            mRefreshGroupsAfterPurchase = false;
        }
    }

    protected View getLeftTabView() {
        // Child 0 is the keyboard tab, added first in initUI.
        return mTabHost.getTabWidget().getChildTabViewAt(0);
    }

    protected View getRightTabView() {
        // Index 4 is the shop tab, the fifth tab added in initUI; changing the tab order means
        // changing this index.
        int shopTabIndex = 4;
        return mTabHost.getTabWidget().getChildTabViewAt(shopTabIndex);
    }

    /**
     * Subclass hooks: the keyboard-tab indicator and screen layouts, logger, start tracking, coin
     * display, the flow flag sent to the purchase screen and shop log, emoji-press handling and
     * the keyboard-tab action.
     */
    protected abstract int getLeftTabLayoutId();
    protected abstract int getLayoutResId();
    protected abstract Logger getLogger();
    protected abstract void trackActivityStart();
    protected abstract void setCoinsAmount(int coinsAmount);
    public abstract boolean isMainFlow();
    protected abstract void handleEmojiItemPressed(MediaUserOwns mediaUserOwns);
    protected abstract void handleLeftTabActivate();
    /**
     * Optional hooks, empty by default; the tab listener calls them on tab switches.
     */
    protected void hideKeyboard(){};
    protected void handlePremiumTabActivating() {};

    private void showWelcomeDialog(boolean isAppUpdated) {
        String dialogTitle;
        String dialogMessage;

        // Updated installs get the update wording, new installs the plain welcome.
        if ( isAppUpdated ) {
            dialogTitle = getString( R.string.welcome_update_dialog_title );
            dialogMessage = getString( R.string.welcome_update_dialog_message );
        } else {
            dialogTitle = getString( R.string.welcome_dialog_title );
            dialogMessage = getString( R.string.welcome_dialog_message );
        }

        Drawable dialogIconDrawable = getResources().getDrawable( R.drawable.coins_action_bar_alerts );

        AlertDialog.Builder builder = new AlertDialog.Builder( this );
        builder.setTitle( dialogTitle )
                .setMessage( dialogMessage )
                .setIcon( dialogIconDrawable );

        // Cancelling and confirming both end in the same not-restored-purchase warning check.
        builder.setOnCancelListener( new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel( DialogInterface dialog ) {
                Utils.warnPurchaseNotRestoredIfNeeded();
            }
        } );

        builder.setPositiveButton( R.string.welcome_dialog_confirm,
                new DialogInterface.OnClickListener() {
                    public void onClick( DialogInterface dialog, int which ) {
                        Utils.warnPurchaseNotRestoredIfNeeded();
                    }
                } );

        AlertDialog welcomeDialog = builder.create();
        welcomeDialog.show();
    }

    private void showWhatsNewDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder( this );
        // Not cancelable, so OK is the only way out, and it always continues to the welcome and
        // rating prompts.
        builder.setTitle(R.string.what_is_new_dialog_title)
                .setMessage(R.string.what_is_new_dialog_message_migration)
                .setNegativeButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The flag is saved only from OK, so if the dialog is lost before that it
                        // shows again on the next fresh start.
                        Preference.saveWhatsNewMessageDisplayed();
                        showDialogsIfNeeded();
                    }
                })
                .setCancelable(false)
                .show();
    }

    TabHost.OnTabChangeListener mTabChangeListener = new TabHost.OnTabChangeListener() {
        public void onTabChanged( String tabTag ) {
            // The tags are distinct, so at most one branch runs per change. The keyboard tab does
            // not update mLastTabTag, so leaving it falls back to the last emoji tab.
            if ( tabTag.equals( TAB_TAG_KEYBOARD ) ) {
                getLogger().debug("The user clicked on left tab");
                handleLeftTabActivate();
                mRestoring = false;
            }
            if ( tabTag.equals( TAB_TAG_EMOJIS_PHOTO ) ) {
                mRestoring = false;

                GoogleAnalyticsHelper.trackEvent(
                        Constants.AnalyticEvents.Category.UI,
                        Constants.AnalyticEvents.Action.TAB_SELECTED,
                        "Photos tab"
                );

                hideKeyboard();
                // Each emoji tab records itself as the fallback for the keyboard and shop tabs.
                mLastTabTag = tabTag;
            }
            if ( tabTag.equals( TAB_TAG_EMOJIS_COMMON ) ) {
                mRestoring = false;

                GoogleAnalyticsHelper.trackEvent(
                        Constants.AnalyticEvents.Category.UI,
                        Constants.AnalyticEvents.Action.TAB_SELECTED,
                        "Smileys tab"
                );

                hideKeyboard();
                mLastTabTag = tabTag;
            }
            if ( tabTag.equals( TAB_TAG_EMOJIS_SPECIAL ) ) {
                mRestoring = false;

                GoogleAnalyticsHelper.trackEvent(
                        Constants.AnalyticEvents.Category.UI,
                        Constants.AnalyticEvents.Action.TAB_SELECTED,
                        "Favorites tab"
                );

                hideKeyboard();
                mLastTabTag = tabTag;
            }

            if ( tabTag.equals( TAB_TAG_SHOP ) ) {
                // A restored shop selection does nothing; only a real selection opens the purchase
                // screen.
                if (!mRestoring) {

                    // Being offline is allowed when the pack icons zip is already downloaded; only
                    // offline without it is blocked.
                    if ( !NetworkState.isConnected() && !MediaContentHelper.isPackIconsZipDownloaded()) {
                        getLogger().debug("User is about to open Collections page, but there is no internet connection and pack icons zip is not downloaded");
                        //stay on the previous tab
                        mTabHost.setCurrentTabByTag(mLastTabTag);
                        // The switch back above fires this listener again for the previous tab,
                        // which records it and logs its analytics event.
                        Utils.showToast( R.string.no_inet, Toast.LENGTH_LONG );
                    }
                    else {

                        Utils.logShopEvent(isMainFlow());
                        hideKeyboard();

                        Intent intent = new Intent( MainActivityBase.this, ActivityPurchase.class );
                        intent.putExtra( "main_flow", isMainFlow() );
                        // The shop tab stays selected while the purchase screen is open;
                        // onActivityResult queues the switch back.
                        startActivityForResult( intent, REQUEST_SHOP );
                        GoogleAnalyticsHelper.trackEvent(
                                Constants.AnalyticEvents.Category.UI,
                                Constants.AnalyticEvents.Action.TAB_SELECTED,
                                "Shop tab"
                        );

                        handlePremiumTabActivating();
                    }

                }
                // Cleared on both outcomes, so only the first shop selection after a restore is
                // skipped.
                mRestoring = false;
            }
        }
    };

    /**
     * Returns to the last emoji tab; the keyboard and shop tabs are never stored there.
     */
    protected void activatePreviousTab() {
        mTabHost.setCurrentTabByTag(mLastTabTag);
    }

    protected void displayGetCoinsPopup() {
        getLogger().debug("Show get coins dialog");
        // Connects billing before the popup opens, so a pack picked in it can be bought once the
        // connection is ready.
        initIAB();

        if( mPopupGetCoins == null ) {
            mPopupGetCoins = new PopupGetCoins( this );
        }

        mPopupGetCoins.show( getRootView() );
    }

    protected void initIAB() {
        // Built once per activity; later calls reuse the same client and connection.
        if ( mBillingClient == null ) {
            mBillingClient = BillingClient.newBuilder( this )
                    .enablePendingPurchases()
                    .setListener( new PurchasesUpdatedListener() {
                        @Override
                        public void onPurchasesUpdated( @NonNull BillingResult billingResult, @Nullable List<Purchase> purchases ) {
                            getLogger().debug( "Purchases updated, got "
                                    + ( purchases == null ? 0 : purchases.size() ) + " purchases" );
                            logResult( billingResult, purchases );

                            if ( mIabPurchasingHelper != null ) {
                                // Results go to the helper created by the latest
                                // launchIabPurchase; with no helper they are only logged.
                                mIabPurchasingHelper.onIabPurchaseFinished( billingResult, purchases );
                            } else {
                                getLogger().debug("No IabPurchasingHelper object exists");
                            }
                        }

                        private void logResult( BillingResult billingResult, List<Purchase> purchases ) {
                            if ( billingResult == null ) {
                                getLogger().debug( "onPurchasesUpdated: billing result is null" );
                            } else {
                                getLogger().debug( "onPurchasesUpdated: " + billingResult.getResponseCode()
                                        + " " + billingResult.getDebugMessage() );
                            }

                            if ( purchases == null ) {
                                getLogger().debug( "onPurchasesUpdated: purchases list is null" );
                            } else {
                                getLogger().debug( "onPurchasesUpdated: purchases list size is "
                                        + purchases.size() );
                            }
                        }
                    } ).build();

            //Now, start connection to Google's Billing servers
            //Once done, you can query the specifics of products you're selling and perform other setup operations.
            mBillingClient.startConnection( new BillingClientStateListener() {
                @Override
                public void onBillingSetupFinished( @NonNull BillingResult billingResult ) {
                    // Only logs the result; launchIabPurchase checks isReady itself instead of
                    // relying on this callback.
                    getLogger().debug( "onBillingSetupFinished() called" );
                    getLogger().debug( "Billing result : "
                            + ( billingResult != null ? billingResult.getResponseCode()
                            + " " + billingResult.getDebugMessage() : "null" ) );
                }

                @Override
                public void onBillingServiceDisconnected() {
                    // Only logs; launchIabPurchase sees the lost connection through isReady.
                    getLogger().debug( "onBillingServiceDisconnected() called" );

                }
            } );
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        getLogger().debug("onActivityResult() called with: " + "requestCode = [" + requestCode + "]");

        //set previous tab by default
        mDesiredTag = mLastTabTag;

        // Any result, including a cancelled shop visit or a contact pick, returns to the last
        // emoji tab through prepareTabs; a successful shop result overrides that with Free.
        if (requestCode == REQUEST_SHOP) {
            if (resultCode == RESULT_OK) {
                //update coins amount
                setCoinsAmount(Preference.getCoinsAmount());

                mDesiredTag = TAB_TAG_EMOJIS_COMMON;
                // The purchase screen returns the type as an enum constant name, which valueOf
                // converts.
                String purchaseTypeName = data.getStringExtra("purchase_type");
                Constants.PurchaseType purchaseType = Constants.PurchaseType.valueOf(purchaseTypeName);
                // Refresh is skipped only for an ad-removal purchase when ad removal already
                // counts as bought; every other successful type reloads the data.
                if (!(Constants.PurchaseType.NO_ADS == purchaseType && Utils.isNoAdsPurchased())) {
                    //purchase was successful and it is not a no-ads purchase that is already in effect
                    mRefreshGroupsAfterPurchase = true;
                    // 0 when the extra is absent, which prepareTabs treats as no pack to focus.
                    mPackToFocusId = data.getIntExtra("group_to_open_id", 0);

                    getLogger().debug("onActivityResult: purchase was successful, pack to focus has ID {}", mPackToFocusId);

                    refreshMediaUserOwns(mPackToFocusId);
                }
            }
        }

        //request code of the contact picker
        if (resultCode == RESULT_OK && requestCode == AssignMediaToContactHelper.PICK_CONTACT_REQUEST) {
            // The picked contact's URI goes to the helper, which still holds the file path,
            // possibly the one restored in onCreate.
            mAssignMediaToContactHelper.updateContactPhoto(data.getData());
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        if (mAssignMediaToContactHelper != null) {
            // Forwarded so the helper can continue an assignment that was waiting for a permission
            // result.
            mAssignMediaToContactHelper.handleRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    private void refreshMediaUserOwns(int packToFocusId) {
        //Clear user owns data to reload it
        clearPacksData();

        //Notify content observers
        getLogger().debug("post OnDataUserOwnsChanged");
        EventBus.getDefault().post(new OnDataUserOwnsChanged());

        // Starts a load with the pack ID as its parameter only when none is running; a running
        // task is left as it is.
        if (mLoadDataAsyncTask == null || mLoadDataAsyncTask.getStatus() == AsyncTask.Status.FINISHED) {
            mLoadDataAsyncTask = new LoadDataAsyncTask(mMediaContent, this);
            mLoadDataAsyncTask.execute(new Integer[] {packToFocusId});
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        if (mAssignMediaToContactHelper != null) {
            // Saved whenever the helper exists; onCreate restores it only when it is non-empty.
            outState.putString(FILE_PATH_TO_ASSIGN_TO_CONTACT, mAssignMediaToContactHelper.getFilePathToAssign());
        }
        super.onSaveInstanceState(outState);
    }

    private void clearPacksData() {
        getLogger().debug("clearPacksData() called");
        // The setters ignore null, so the categories struct and the favorite and recents struct
        // arrays keep their values; only the three lists are replaced with empty ones.
        setCategoriesDataStruct(null);
        setPackUserOwnsList(new ArrayList<PackUserOwns>());
        setFavoriteMediaData(null, new ArrayList<MediaUserOwns>());
        setRecentlyUsedMediaData(null, new ArrayList<MediaUserOwns>());
    }

    @Override
    public void onEmojiItemPressed(MediaUserOwns mediaUserOwns) {
        // Only regular and maker media enter the recents, but every pressed item still reaches the
        // subclass handler.
        if (Constants.SmileysCategory.REGULAR_MEDIA == mediaUserOwns.getCategory() || Constants.SmileysCategory.EMOJIMAKER_MEDIA == mediaUserOwns.getCategory()) {
            addToRecents(mediaUserOwns);
        }
        handleEmojiItemPressed(mediaUserOwns);
    }

    private void addToRecents(MediaUserOwns mediaUserOwns) {

        if (mRecentlyUsedMediaStructs == null) {
            return;
        }

        RecentlyUsedMediaStruct recentlyUsedMediaStruct = findRecentlyUsedMediaStruct(mediaUserOwns);
        // An unknown item gets a fresh struct; a known one is taken out of both containers at its
        // index so it can move to the front.
        if (recentlyUsedMediaStruct == null) {
            recentlyUsedMediaStruct = MediaContentHelper.createRecentlyUsedMediaStruct(mediaUserOwns);
        } else {
            int mediaStructIndex = ArrayUtils.indexOf(mRecentlyUsedMediaStructs, recentlyUsedMediaStruct);
            if (mediaStructIndex >= 0) {
                mRecentlyUsedMediaStructs = ArrayUtils.remove(mRecentlyUsedMediaStructs, mediaStructIndex);
                // Example: recents [A,B,C] with B pressed. Index 1 is removed from the array and
                // the list, giving [A,C], then both get B at index 0, giving [B,A,C].
                if (mediaStructIndex < mRecentlyUsedMediaUserOwnsList.size()) {
                    mRecentlyUsedMediaUserOwnsList.remove(mediaStructIndex);
                }
            }
        }

        //add in beginning
        mRecentlyUsedMediaStructs = ArrayUtils.add(mRecentlyUsedMediaStructs, 0, recentlyUsedMediaStruct);
        // ArrayUtils.add returned a new array, so the snapshot passed to the background write is
        // not changed by later edits.
        mRecentlyUsedMediaUserOwnsList.add(0, mediaUserOwns);

        //Update info in a background thread
        updateRecentsMediaStructInBackground(mRecentlyUsedMediaStructs);
    }

    @Nullable
    private RecentlyUsedMediaStruct findRecentlyUsedMediaStruct(MediaUserOwns mediaUserOwns) {
        if (mRecentlyUsedMediaStructs == null) {
            return null;
        }

        RecentlyUsedMediaStruct result = null;

        for (RecentlyUsedMediaStruct mediaStruct: mRecentlyUsedMediaStructs) {
            if (mediaStruct.mCategory == mediaUserOwns.getCategory()) {
                if (mediaUserOwns.getCategory() == Constants.SmileysCategory.REGULAR_MEDIA
                        &&  mediaStruct.mID == mediaUserOwns.getId() ) {

                    result = mediaStruct;
                    break;
                } else if (mediaUserOwns.getCategory() == Constants.SmileysCategory.EMOJIMAKER_MEDIA
                        && mediaStruct.mImagePath.equals(mediaUserOwns.getFilePath())) {

                    result = mediaStruct;
                    break;
                }
            }
        }

        return result;
    }

    protected View getRootView() {
        return mMainLayout;
    }

    protected void displayRatingPopupGooglePlay() {
        DialogFragment rateOnGooglePlayDialogFragment = new RateOnGooglePlayDialogFragment();
        showDialogFragment(rateOnGooglePlayDialogFragment);
    }

    protected void displayRatingPopupGooglePlus() {
        DialogFragment rateOnGooglePlusDialogFragment = new RateOnGooglePlusDialogFragment();
        showDialogFragment(rateOnGooglePlusDialogFragment);
    }

    public void displayRatingPopupGooglePlayAndPlus() {
        DialogFragment rateOnGooglePlayAndPlusDialogFragment = new RateOnGooglePlayAndPlusDialogFragment();
        showDialogFragment(rateOnGooglePlayAndPlusDialogFragment);
    }

    /**
     * Any dialog already tagged TAG_DIALOG is removed in the same transaction; show commits it and
     * puts the change on the back stack.
     */
    private void showDialogFragment(DialogFragment rateOnGooglePlusDialogFragment) {
        //Replace a previously shown dialog, if any
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        Fragment prev = getSupportFragmentManager().findFragmentByTag(TAG_DIALOG);
        if (prev != null) {
            transaction.remove(prev);
        }
        transaction.addToBackStack(null);
        rateOnGooglePlusDialogFragment.show(transaction, TAG_DIALOG);
    }

    /**
     * Returns the live list, so in-place edits are seen by readers, but a setter call swaps the
     * favorite and recents lists for new objects.
     */
    public List<MediaUserOwns> getFavoritesMediaUserOwnsList() {
        return mFavoriteMediaUserOwnsList;
    }

    public List<MediaUserOwns> getRecentlyUsedMediaUserOwnsList() {
        return mRecentlyUsedMediaUserOwnsList;
    }

    public List<PackUserOwns> getPackUserOwnsList() {
        return mPackUserOwnsList;
    }

    public boolean addToFavorites(MediaUserOwns mediaUserOwns) {
        //Check if the item is already in favorites
        if (mediaUserOwns.isFavorite()) {
            Utils.showToast(R.string.already_in_favourites);
            return false;
        }

        //Create the favorite struct
        FavoriteMediaStruct favoriteMediaStruct = MediaContentHelper.createFavoriteMediaStruct(mediaUserOwns);
        // A null struct means creation failed; nothing changes and a retry toast is shown.
        if (favoriteMediaStruct != null) {

            //Make sure array exists and is not null
            if (mFavoriteMediaStructs == null) {
                mFavoriteMediaStructs = new FavoriteMediaStruct[0];
            }

            //Add the item
            mFavoriteMediaStructs = ArrayUtils.add(mFavoriteMediaStructs, 0, favoriteMediaStruct);

            // The contains check keeps the item from appearing twice when it is already listed
            // without its favorite flag.
            if (!mFavoriteMediaUserOwnsList.contains(mediaUserOwns)) {
                mFavoriteMediaUserOwnsList.add(0, mediaUserOwns); //Add to beginning
            }

            //Update info in a background thread
            updateFavoriteMediaStructsInBackground(mFavoriteMediaStructs);

            //Mark the item as favorite
            mediaUserOwns.setFavorite(true);
            // true only when the struct was stored and the item flagged.
            return true;
        } else {
            Utils.showToast(R.string.try_later);
            return false;
        }
    }

    public boolean removeFromFavorites(MediaUserOwns mediaUserOwns) {
        //Check if the item is in favorites
        if (!mediaUserOwns.isFavorite()) {
            return false;
        }

        if (mFavoriteMediaStructs == null) {
            return false;
        }

        //Look if struct exist
        FavoriteMediaStruct favoriteMediaStruct = null;
        // Same matching rules as findRecentlyUsedMediaStruct: numeric ID for regular media, image
        // path for maker media.
        for (FavoriteMediaStruct mediaStruct: mFavoriteMediaStructs) {
            if (mediaStruct.mCategory == mediaUserOwns.getCategory()) {
                if ((mediaStruct.mCategory == Constants.SmileysCategory.REGULAR_MEDIA
                        &&  mediaStruct.mID == mediaUserOwns.getId() )
                    || (mediaStruct.mCategory == Constants.SmileysCategory.EMOJIMAKER_MEDIA
                        && mediaStruct.mImagePath.equals(mediaUserOwns.getFilePath()))) {

                    favoriteMediaStruct = mediaStruct;
                    break;
                }
            }
        }

        if (favoriteMediaStruct != null) /* IS favorite */ {
            //remove the item
            mFavoriteMediaStructs = ArrayUtils.removeElement(mFavoriteMediaStructs, favoriteMediaStruct);

            //Update info in a background thread
            updateFavoriteMediaStructsInBackground(mFavoriteMediaStructs);

            //Unmark the item as favorite
            mediaUserOwns.setFavorite(false);
        }

        //Remove from favorites list in any case
        mFavoriteMediaUserOwnsList.remove(mediaUserOwns);
        // true only when a stored struct was found and removed; the list removal above happens
        // either way.
        return favoriteMediaStruct != null;
    }

    /**
     * Refills the held list in place and ignores null. Passing the held list itself would empty
     * it, because clear runs before addAll.
     */
    public void setPackUserOwnsList(List<PackUserOwns> packUserOwnsList) {
        if (packUserOwnsList != null) {
            mPackUserOwnsList.clear();
            mPackUserOwnsList.addAll(packUserOwnsList);
        }
    }

    /**
     * Each argument replaces its field only when non-null, so a caller can update one part and
     * pass null for the other.
     */
    public void setFavoriteMediaData(FavoriteMediaStruct[] favoriteMediaStructs, List<MediaUserOwns> mediaUserOwnsList) {
        if (favoriteMediaStructs != null) {
            mFavoriteMediaStructs = favoriteMediaStructs;
        }

        if (mediaUserOwnsList != null) {
            mFavoriteMediaUserOwnsList = mediaUserOwnsList;
        }
    }

    public void setRecentlyUsedMediaData(RecentlyUsedMediaStruct[] recentlyUsedMediaStructs, List<MediaUserOwns> mediaUserOwnsList) {
        if (recentlyUsedMediaStructs != null) {
            mRecentlyUsedMediaStructs = recentlyUsedMediaStructs;
        }

        if (mediaUserOwnsList != null) {
            mRecentlyUsedMediaUserOwnsList = mediaUserOwnsList;
        }
    }

    /**
     * null is ignored and the current struct is kept.
     */
    public void setCategoriesDataStruct(CategoriesDataStruct categoriesDataStruct) {
        if (categoriesDataStruct != null) {
            mCategoriesDataStruct = categoriesDataStruct;
        }
    }

    /**
     * onStart compares this value with the latest stored version to decide whether to reload.
     */
    public void setPacksDataVersion(String version) {
        mPacksDataVersion = version;
    }

    /**
     * Queues a write of the given snapshot on the executor; skipped while the executor does not
     * exist.
     */
    private void updateFavoriteMediaStructsInBackground(final FavoriteMediaStruct[] favoriteMediaStructs) {

        if (mExecutorService == null) {
            return;
        }

        mExecutorService.execute(new Runnable() {
            @Override
            public void run() {
                MyApplication.getInstance().getMediaContent().updateFavoriteMediaStructs(favoriteMediaStructs);
            }
        });
    }

    private void updateRecentsMediaStructInBackground(final RecentlyUsedMediaStruct[] recentlyUsedMediaStructs) {

        if (mExecutorService == null) {
            return;
        }

        mExecutorService.execute(new Runnable() {
            @Override
            public void run() {
                MyApplication.getInstance().getMediaContent().updateRecentlyUsedMediaStructs(recentlyUsedMediaStructs);
            }
        });
    }

    /**
     * Passes the live categories struct, which later handlers keep editing in place, unlike the
     * copied favorite and recents arrays.
     */
    private void updateCategoriesDataStructInBackground(final CategoriesDataStruct categoriesDataStruct) {

        if (mExecutorService == null) {
            return;
        }

        mExecutorService.execute(new Runnable() {
            @Override
            public void run() {
                MyApplication.getInstance().getMediaContent().updateCategoriesDataStruct(categoriesDataStruct);
            }
        });
    }

    /**
     * Both failure branches show the same toast. A purchase starts only with the services flag set
     * and a built, ready client, and each purchase gets a new helper, which the purchases listener
     * in initIAB then reports to.
     */
    protected void launchIabPurchase(IabPurchasingHelper.IabProduct iabProduct, IabPurchasingHelper.OnIabPurchaseFinishedListener onIabPurchaseFinishedListener) {
        if ( !Preference.isGooglePlayServiceAvailable()) {
            Utils.showToast(R.string.check_google_play_version);
        } else if ( mBillingClient == null || !mBillingClient.isReady() ) {
            //something is wrong with market/play
            Utils.showToast(R.string.check_google_play_version);
        } else {
            mIabPurchasingHelper = new IabPurchasingHelper(this, mBillingClient);
            mIabPurchasingHelper.startPurchase(iabProduct, onIabPurchaseFinishedListener);
        }
    }

    @Override
    public void onAssignToContactRequest(String filePath) {
        // Hands the file path to the helper, which onSaveInstanceState later reads back.
        mAssignMediaToContactHelper.handleOnAssignRequest(filePath);
    }

    /**
     * Only the first category with the given ID is looked at, and it is persisted only when its
     * expanded state actually changes.
     */
    public void onCategoryStateChange(int mediaCategory, boolean isExpanded) {
        if (mCategoriesDataStruct == null) {
            getLogger().debug("onCategoryStateChange: categories data struct is null");
            return;
        }

        for (CategoriesDataStruct.CategoryStruct categoryStruct : mCategoriesDataStruct.collections) {
            if (categoryStruct.cID != mediaCategory) {
                continue;
            }

            if (categoryStruct.expanded != isExpanded) {
                categoryStruct.expanded = isExpanded;
                updateCategoriesDataStructInBackground(mCategoriesDataStruct);
            }
            break;
        }
    }

    /**
     * Both positions go unchanged to CategoriesDataHelper.moveVisibleCategory. Its result replaces
     * the array, is persisted, and then sets the pack list order.
     */
    public void onReorderCategories(int visibleFrom, int visibleTo) {
        getLogger().debug("onReorderCategories() called with: from = [" + visibleFrom + "], to = [" + visibleTo + "]");

        //Update categories data
        if (mCategoriesDataStruct == null) {
            getLogger().debug("onReorderCategories: categories data is null");
            return;
        }

        mCategoriesDataStruct.collections = (new CategoriesDataHelper()).moveVisibleCategory(mCategoriesDataStruct.collections, visibleFrom, visibleTo);
        updateCategoriesDataStructInBackground(mCategoriesDataStruct);

        //Update packs user owns list
        reorderPacksUserOwns(mPackUserOwnsList, mCategoriesDataStruct.collections);
    }

    /**
     * Rebuilds the pack list in category order. It skips hidden categories and those whose
     * sourceCollection matches no pack's server ID, and packs not matched by any visible category
     * drop out. Example: categories with sources 10, 20 (hidden) and 30, with packs of server IDs
     * 30 and 10, give [10, 30].
     */
    private void reorderPacksUserOwns(List<PackUserOwns> packUserOwnsList, CategoriesDataStruct.CategoryStruct[] categories) {
        if (packUserOwnsList == null || categories == null) {
            return;
        }

        List<PackUserOwns> packsList = new ArrayList<>();
        for (CategoriesDataStruct.CategoryStruct category : categories) {
            if (category != null && !category.hidden) {
                PackUserOwns packUserOwns = findPackUserOwns(packUserOwnsList, category.sourceCollection);
                if (packUserOwns != null) {
                    packsList.add(packUserOwns);
                }
            }
        }

        //Just for debugging
        List<String> packsInfoList = new ArrayList<>();
        for (PackUserOwns pack : packsList) {
            packsInfoList.add(pack.getName() + "(" + pack.getId() + ")");
        }

        getLogger().debug("reorderPacksUserOwns: " + new Gson().toJson(packsInfoList));

        // packsList is a new list, so the in-place clear in setPackUserOwnsList does not empty it.
        setPackUserOwnsList(packsList);
    }

    /**
     * First pack whose server ID matches, or null.
     */
    private PackUserOwns findPackUserOwns(List<PackUserOwns> packUserOwnsList, int serverId) {
        PackUserOwns result = null;

        for (PackUserOwns pack : packUserOwnsList) {
            if (pack.getServerId() == serverId) {
                result = pack;
                break;
            }
        }

        return result;
    }

    /**
     * EventBus payload telling observers the pack data changed. Every post in this class uses the
     * no-argument form, so the pack ID they carry is -1.
     */
    public static class OnDataUserOwnsChanged {
        private final Integer mPackToFocusId;

        public OnDataUserOwnsChanged() {
            this(-1);
        }

        public OnDataUserOwnsChanged(Integer packToFocusId) {
            mPackToFocusId = packToFocusId;
        }

        public Integer getPackToFocusId() {
            return mPackToFocusId;
        }
    }

    public void onHideMedia(int categoryId, int mediaId) {
        if (mCategoriesDataStruct == null) {
            getLogger().debug("onHideMedia: categories data struct is null");
            return;
        }

        if (PackUserOwns.EMOJIDOM_MAKER_PACK_ID == categoryId) {
            //Media of the E.Maker category (ID -5) are not tracked in categories data
        } else {
            getLogger().debug("Media {} was hidden in category {}", mediaId, categoryId);

            // Every category with the given ID is updated, since the loop does not stop at the
            // first match.
            for (CategoriesDataStruct.CategoryStruct categoryStruct : mCategoriesDataStruct.collections) {
                if (categoryStruct.cID != categoryId) {
                    continue;
                }

                int[] hiddenMediaIds = categoryStruct.hiddenMediaIDs;
                if (hiddenMediaIds == null) {
                    hiddenMediaIds = new int[0];
                }

                // Media that are already hidden return without persisting anything.
                if (ArrayUtils.contains(hiddenMediaIds, mediaId)) {
                    return; //Media is already marked as hidden
                }

                categoryStruct.hiddenMediaIDs = ArrayUtils.add(hiddenMediaIds, mediaId);

                //Check if the whole category is hidden
                boolean isEmpty = categoryStruct.mIDs != null
                        && categoryStruct.hiddenMediaIDs != null
                        && categoryStruct.mIDs.length == categoryStruct.hiddenMediaIDs.length
                        && categoryStruct.cID != PackUserOwns.EMOJIDOM_MAKER_PACK_ID ;

                // Example: a category with three mIDs and two hidden IDs becomes hidden when a
                // third ID is added, since 3 equals 3.
                if (isEmpty) {
                    categoryStruct.hidden = true;
                    getLogger().debug("Empty category {} was marked as hidden", categoryStruct.name + "(" + categoryStruct.cID + ")");
                }
            }
            // Persisted once after the loop, covering all matching categories.
            updateCategoriesDataStructInBackground(mCategoriesDataStruct);
        }
    }

    public void onHideCategory(int categoryID) {
        getLogger().debug("onHideCategory() called with: categoryId = [" + categoryID + "]");

        if (PackUserOwns.EMOJIDOM_MAKER_PACK_ID == categoryID) {
            //The E.Maker category (ID -5) can't be hidden
        } else {
            //Update categories data struct
            if (mCategoriesDataStruct == null) {
                getLogger().debug("onHideCategory: categories data struct is null");
                return;
            }

            // All categories with this ID are marked hidden.
            for (CategoriesDataStruct.CategoryStruct categoryStruct : mCategoriesDataStruct.collections) {
                if (categoryStruct.cID == categoryID) {
                    categoryStruct.hidden = true;
                    getLogger().debug("Category {} was hidden ({})", categoryID, categoryStruct.name);
                }
            }

            //Update UI
            if (mPackUserOwnsList != null) {
                PackUserOwns hiddenGroup = null;
                for (PackUserOwns packUserOwns : mPackUserOwnsList) {
                    // The pack list is matched by pack getId here, while reorderPacksUserOwns
                    // matches categories by server ID.
                    if (packUserOwns.getId() == categoryID) {
                        hiddenGroup = packUserOwns;
                        break;
                    }
                }

                if (hiddenGroup != null) {
                    // Removes the first matching pack in place, so the list returned by
                    // getPackUserOwnsList reflects it.
                    mPackUserOwnsList.remove(hiddenGroup);
                }
            }

            updateCategoriesDataStructInBackground(mCategoriesDataStruct);
        }
    }

}
