/*
 * Runs the main compose screen: an editor where text and emoji images are mixed, with the images
 * tracked as a list of SpanImage positions that a TextWatcher keeps aligned with every edit and
 * persists to Preference, along with the typed text and the last copied text and images. onCreate
 * loads the stored state and disables the editor. The first onResume, or a later one after the
 * smiley size or span alignment changed, rebuilds the spans through RestoreTypedContentTask;
 * otherwise onResume just re-enables the editor. While a restore runs or the editor is disabled,
 * text-watcher updates and emoji presses are skipped. Sharing works across the lifecycle:
 * shareImage starts the external activity and sets a flag, and the next onResume cancels the share
 * task, bumps the share count and may show a rating or nag dialog. Also drives one-time onboarding
 * overlays for the Premium tab and the floating-icon menu item.
 */
package com.galrivia.emojidom.activities;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.Spannable;
import android.text.TextWatcher;
import android.view.ActionMode;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.getkeepsafe.taptargetview.TapTarget;
import com.getkeepsafe.taptargetview.TapTargetView;
import com.github.amlcurran.showcaseview.OnShowcaseEventListener;
import com.github.amlcurran.showcaseview.ShowcaseView;
import com.github.amlcurran.showcaseview.targets.ViewTarget;
import com.galrivia.emojidom.R;
import com.galrivia.emojidom.consts.Constants;
import com.galrivia.emojidom.models.MediaUserOwns;
import com.galrivia.emojidom.models.SpanImage;
import com.galrivia.emojidom.preferences.AppSettings;
import com.galrivia.emojidom.preferences.Preference;
import com.galrivia.emojidom.tasks.RestoreTypedContentTask;
import com.galrivia.emojidom.tasks.ShareMessageTask;
import com.galrivia.emojidom.utils.ActionBarHelper;
import com.galrivia.emojidom.utils.AppInfo;
import com.galrivia.emojidom.utils.GoogleAnalyticsHelper;
import com.galrivia.emojidom.utils.IabPurchasingHelper;
import com.galrivia.emojidom.utils.LogUtils;
import com.galrivia.emojidom.utils.MyFont;
import com.galrivia.emojidom.utils.OptionsItemSelectedHandler;
import com.galrivia.emojidom.utils.SpanHelper;
import com.galrivia.emojidom.utils.Utils;
import com.galrivia.emojidom.utils.network.NetworkState;
import com.galrivia.floatingicon.activities.FloatingIconActivity;
import com.galrivia.floatingicon.preferences.FloatingIconPreferences;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;

/**
 * Implements ShareMessageTask.ImageSharingRequest so a share task can hand its finished intent
 * back through shareImage.
 */
public class MainActivityMainFlow extends MainActivityBase implements ShareMessageTask.ImageSharingRequest {

    public static final String TAG = "MainActivityMainFlow";
    public static final String LAUNCHED_VIA_NOTIFICATION = "launched_via_notification";
    public static final String ACTIVITY_WAS_PAUSED_TO_SHARE_IMAGE_KEY = "activity_was_paused_to_share_image_key";
    protected final Logger mLogger = LogUtils.getLogger(TAG);
    /**
     * Set true in onStart and false only in onDestroy, so it stays true while the activity is
     * stopped but not yet destroyed.
     */
    public static boolean sIsRunning;
    public static final int ACTION_ITEM_COPY_ID = android.R.id.copy;
    public static final int ACTION_ITEM_CUT_ID = android.R.id.cut;
    /**
     * Converted with TimeUnit before posting, so 2 becomes a 2000 ms delay before the
     * floating-icon overlay appears.
     */
    private static final int DELAY_TO_SHOW_FLOATING_ICON_IN_SECONDS = 2;

    private ActionBarHelper mActionBarHelper;
    private ShowcaseView mShowcaseView;
    private TapTargetView mTapTargetView;
    private Handler mHandlerForShowingFloatingIconEducationalOverlay;
    private Runnable mRunnableForFloatingIconEducationalOverlay;
    private RestoreTypedContentTask mRestoreTypedContentTask;
    /**
     * Start positions of image spans in the editor text; replaced from Preference in onCreate,
     * then changed by the text watcher, emoji presses and pastes, and saved back after each
     * change.
     */
    private List<SpanImage> mSpanImages = new ArrayList<>();
    /**
     * Images inside the last copy or cut selection, with positions rebased so 0 is the selection
     * start; pasting adds the paste offset back.
     */
    private List<SpanImage> mCopiedSpanImages = new ArrayList<>();
    private SpanHelper mSpanHelper;

    /**
     * Smiley size factor the current spans were built with; onResume compares it with the setting
     * to decide whether spans must be rebuilt.
     */
    private float mLastSmileySizeFactor;
    private EditText mMessageEdit;
    /**
     * Plain text of the last copy or cut; a paste restores images only when the inserted text
     * equals this string exactly.
     */
    private String mCopiedText;

    /**
     * True only between onCreate and the first onResume, which forces one restore of the typed
     * content after creation.
     */
    private boolean mLaunched = false;
    /**
     * Checked in onResume to redraw the Premium showcase; showPremiumShowcaseView clears it each
     * time it builds a showcase.
     */
    private boolean mShowcaseRedrawNeeded;
    /**
     * Set by shareImage once the share intent is started, saved across recreation in
     * onSaveInstanceState and consumed by the next onResume.
     */
    private boolean mActivityWasPausedToShareImage = false;
    /**
     * Share task handed in through setShareTask; finishShareTask cancels and clears it on activity
     * result, on return from sharing and in onDestroy.
     */
    private ShareMessageTask mShareTask;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        mLogger.debug("Inside onCreate() method");
        super.onCreate(savedInstanceState);

        initActionBar();
        mLaunched = true;

        // Persisted state is loaded before the watcher is attached, so the restore task started in
        // onResume gets the saved image list.
        mLastSmileySizeFactor = AppSettings.getSmileySizeFactor();
        mSpanHelper = new SpanHelper();
        mSpanImages = Preference.getTypedImages();
        mCopiedSpanImages = Preference.getCopiedImages();
        mCopiedText = Preference.getCopiedText();

        mMessageEdit = (EditText) findViewById(R.id.editMessage);
        // Stays disabled until onResume either starts a restore or enables it;
        // isTypedContentRestoring treats a disabled editor as restoring, so edits and emoji
        // presses are ignored until then.
        mMessageEdit.setEnabled(false);
        mMessageEdit.addTextChangedListener(new myTextWatcher());

        if (AppInfo.hasHoneycomb()) {
            // Installs the copy/cut hook that captures the selected text and images; ActionMode
            // callbacks need API 11.
            setCustomSelectionCallback();
        }

        hideKeyboard();

        if (isPremiumShowcaseNeeded()) {
            showPremiumShowcaseView();
        }

        if (Utils.isBannerNeededForMainFlow()) {
            prepareBanner();
        }

        // restore the sharing flag from the saved state
        if (savedInstanceState != null) {
            // The flag is restored only on recreation, so a share started before the activity was
            // destroyed is still handled by onResume.
            mActivityWasPausedToShareImage = savedInstanceState.getBoolean(ACTIVITY_WAS_PAUSED_TO_SHARE_IMAGE_KEY, false);
        }

        // deal with situations when activity is started via notification
        if (savedInstanceState == null && getIntent().getBooleanExtra(LAUNCHED_VIA_NOTIFICATION, false)) {
            mLogger.debug("Activity was started by a notification about new emoji");
            if (mTabChangeListener != null) {
                mTabChangeListener.onTabChanged("Premium");
            }
        }
    }

    /**
     * Layouts without the banner view have no banner_main_flow, so the method returns before
     * wiring anything.
     */
    private void prepareBanner() {
        View banner = findViewById(R.id.banner_main_flow);
        if (banner == null) {
            return;
        }

        banner.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Utils.showEmojidomGifAnimatedInGooglePlay(MainActivityMainFlow.this);
            }
        });

        banner.findViewById(R.id.closeButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mLogger.debug("Custom banner was dismissed");
                // The dismissal is stored in Preference before the banner is hidden for the
                // current screen.
                Preference.dismissBannerForMainFlow();

                // hide custom banner
                if (banner != null) {
                    banner.setVisibility(View.GONE);
                }
            }
        });

        // set images for custom banner
        ((ImageView) banner.findViewById(R.id.bannerImage)).setImageResource(R.drawable.animated_logo);
        ((TextView) banner.findViewById(R.id.bannerText)).setTypeface(MyFont.get(Constants.TextTypeFaces.ROBOTO_MEDIUM.fileName));
    }

    /**
     *
     * @return true if Showcase View for Premium Tab needs to be displayed
     */
    private boolean isPremiumShowcaseNeeded() {
        // Uses equality with the launch constant, so it is true only while the stored count is
        // exactly that value, and then only for users not migrated or who have already seen the
        // what's-new message.
        return Preference.getLaunchCountMainFlow() == Constants.LAUNCH_AMOUNT_TO_SHOW_PREMIUM_SHOWCASE && ( ( !Preference.isUserMigrated() ) || Preference.isWhatsNewMessageDisplayed() );
    }

    /**
     * set custom selection for MessageEdit
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    private void setCustomSelectionCallback() {
        final MyActionModeCallback actionModeCallback = new MyActionModeCallback();
        mMessageEdit.setCustomSelectionActionModeCallback(actionModeCallback);
    }

    @Override
    protected int getLayoutResId() {
        // The banner layout wins over the no-ads layout because it is checked first; the plain
        // layout is the fallback.
        if (Utils.isBannerNeededForMainFlow()) {
            return R.layout.activity_main_with_banner;
        }

        if (Utils.isNoAdsPurchased()) {
            return R.layout.activity_main_no_ads;
        }
        return R.layout.activity_main;
    }

    @Override
    protected void trackActivityStart() {
        // Track an event in Google Analytics
        GoogleAnalyticsHelper.trackEvent(Constants.AnalyticEvents.Category.UI, Constants.AnalyticEvents.Action.APP_LAUNCHED, "Main flow");
    }

    @Override
    protected Logger getLogger() {
        return mLogger;
    }

    @Override
    protected void onStart() {
        super.onStart();

        sIsRunning = true;
        mLogger.debug("{} started", MainActivityMainFlow.class.getSimpleName());
    }

    private void initActionBar() {
        mActionBarHelper = new ActionBarHelper(this, getSupportActionBar());
        mActionBarHelper.init(true, new PlusButtonOnClickListener());
        // Sets the initial coin count; onResume and setCoinsAmount refresh it later through the
        // helper.
        mActionBarHelper.setCoinsAmount(Utils.getCoinsAmount());
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main_menu, menu);

        MenuItem menuItem = menu.findItem(R.id.menu_floating_icon);
        if (menuItem != null) {
            // A custom action view replaces the plain icon so onPrepareOptionsMenu can attach
            // click handlers and the tap-target overlay to a real View.
            menuItem.setActionView(R.layout.floating_icon_menu_item_layout);
        }

        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        // Runs every time the menu is prepared, so the overlay check and listener setup repeat on
        // each preparation.
        MenuItem menuItem = menu.findItem(R.id.menu_floating_icon);
        if (menuItem != null) {
            View view = menuItem.getActionView();
            if (view != null) {
                showEducationalOverlayForTopIconIfNeeded(view);
                setupFloatingIconMenuItem(view);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Show educational overlay for Floating Icon if needed
     * @param floatingIconMenuItemView view to attach OverlayView to
     */
    private void showEducationalOverlayForTopIconIfNeeded(final View floatingIconMenuItemView) {
        // The stored flag is cleared right after the overlay is first shown, so this returns false
        // from then on.
        boolean isOverlayNeeded = FloatingIconPreferences.isEducationalOverlayNeeded(this);

        if (!isOverlayNeeded) {
            mLogger.debug("Educational overlay for Floating Icon is not needed");

            // overlay is not needed anymore, so a visible mTapTargetView needs to be hidden
            if (mTapTargetView != null && mTapTargetView.isVisible()) {
                mLogger.debug("Accessibility service was enabled, mTapTargetView should be hidden");
                mTapTargetView.dismiss(true);
            }
            return;
        }

        // show the overlay with a delay
        if (mHandlerForShowingFloatingIconEducationalOverlay == null) {
            // Bound to the main looper so the delayed runnable creates the overlay on the UI
            // thread.
            mHandlerForShowingFloatingIconEducationalOverlay = new Handler(Looper.getMainLooper());
        }

        // The same cached Runnable is posted each time, which lets onPause cancel it with
        // removeCallbacks.
        mHandlerForShowingFloatingIconEducationalOverlay.postDelayed(getRunnableForFloatingIconEducationalOverlay(floatingIconMenuItemView), TimeUnit.SECONDS.toMillis(DELAY_TO_SHOW_FLOATING_ICON_IN_SECONDS));
    }

    /**
     * Overlay to introduce new feature (Floating Icon)
     * @param floatingIconMenuItemView view the overlay points to
     */
    private void showTapTargetViewForFloatingIcon(final View floatingIconMenuItemView) {
        // The overlay highlights the menu item's view with title and description; tapping the
        // target opens FloatingIconActivity, and cancelable(true) lets a tap outside close it.
        mTapTargetView = TapTargetView.showFor(this, TapTarget.forView(floatingIconMenuItemView, getString(R.string.floating_icon), getString(R.string.floating_icon_description))
                        .cancelable(true)
                        .drawShadow(true)
                        .descriptionTextAlpha(0.9f)
                        .tintTarget(true)
                        .targetCircleColor(android.R.color.white)
                        .outerCircleColor(R.color.azure),
                new TapTargetView.Listener() {
                    @Override
                    public void onTargetClick(TapTargetView view) {
                        super.onTargetClick(view);
                        mLogger.debug("Floating icon menu item clicked");
                        Intent intent = new Intent(MainActivityMainFlow.this, FloatingIconActivity.class);
                        startActivity(intent);
                    }
                });
        // Cleared right after showing, whether or not the user taps the target, so the overlay is
        // shown once.
        FloatingIconPreferences.saveEducationalOverlayNeeded(this, false);
    }

    private Runnable getRunnableForFloatingIconEducationalOverlay(final View floatingIconMenuItemView) {
        // Built once and reused; it keeps the view passed on the first call, even if later calls
        // pass another view.
        if (mRunnableForFloatingIconEducationalOverlay == null) {
            mRunnableForFloatingIconEducationalOverlay = new Runnable() {
                @Override
                public void run() {
                    showTapTargetViewForFloatingIcon(floatingIconMenuItemView);
                }
            };
        }

        return mRunnableForFloatingIconEducationalOverlay;
    }

    private void setupFloatingIconMenuItem(View floatingIconMenuItemView) {
        // A tap always opens FloatingIconActivity, separate from the one-time overlay's target
        // tap.
        floatingIconMenuItemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent floatingIconActivityIntent = new Intent(MainActivityMainFlow.this, FloatingIconActivity.class);
                startActivity(floatingIconActivityIntent);
            }
        });

        floatingIconMenuItemView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                displayToastWithButtonLabel(v.getHeight());
                // Returning false reports the long click as not consumed after the toast is shown.
                return false;
            }

            private void displayToastWithButtonLabel(int xOffset) {
                Toast toast = Toast.makeText(getApplicationContext(), getString(R.string.floating_icon), Toast.LENGTH_SHORT);
                // The view height passed in is used as the vertical offset from the screen centre;
                // for a 1920 px screen and a 112 px item the toast is placed at y = -960 + 112 =
                // -848, near the top edge.
                toast.setGravity(Gravity.CENTER, 0, -Utils.getScreenHeight(MainActivityMainFlow.this)/2 + xOffset);

                // ToDo: set white background for toast?
                toast.show();
            }
        });
    }

    /**
     * Handles the action bar plus button by logging the click for the main flow and opening the
     * get-coins popup.
     */
    class PlusButtonOnClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            Utils.logPlusButtonClick(mLogger, isMainFlow());
            displayGetCoinsPopup();
        }
    }

    /**
     * Runs asynchronously over the editor, span helper and mSpanImages; until the task reaches
     * FINISHED, isTypedContentRestoring returns true.
     */
    private void restoreTypedContent() {
        mLogger.debug("Start to restore typed content");
        mRestoreTypedContentTask = new RestoreTypedContentTask(mMessageEdit, mSpanHelper, mSpanImages);
        mRestoreTypedContentTask.execute();
    }

    @Override
    protected void onResume() {
        mLogger.debug("onResume");

        // Font, colour and size are reapplied on every resume so changes made in the settings take
        // effect on return.
        if (mMessageEdit != null) {
            mMessageEdit.setTypeface(MyFont.get(AppSettings.getFontType()));
            mMessageEdit.setTextColor(getResources().getColor(AppSettings.getTextColor()));
            mMessageEdit.setTextSize(AppSettings.getTextSize());
        }

        // The first resume after creation always restores; later resumes restore only when the
        // smiley size factor changed or the span alignment is no longer appropriate, and otherwise
        // just re-enable the editor.
        if (mLaunched) {
            mLaunched = false;
            mLastSmileySizeFactor = AppSettings.getSmileySizeFactor();
            mSpanHelper.setFactor(mLastSmileySizeFactor);
            mSpanHelper.setAppropriateSpanAlign();
            restoreTypedContent();
        } else if (wasSmileySizeFactorChanged() || ( ! mSpanHelper.isSpanAlignAppropriate())) {
            mLastSmileySizeFactor = AppSettings.getSmileySizeFactor();
            mSpanHelper.setFactor(mLastSmileySizeFactor);
            mSpanHelper.setAppropriateSpanAlign();
            restoreTypedContent();
        } else {
            mMessageEdit.setEnabled(true);
        }

        // refresh coins amount in the action bar
        refreshCoinsAmount();

        // display showcase if needed
        if (mShowcaseRedrawNeeded) {
            mLogger.debug("Showcase view needs to be redrawn");
            mShowcaseRedrawNeeded = false;
            showPremiumShowcaseView();
        }

        // Once usage stats access and overlay drawing are both allowed, a still-visible
        // floating-icon overlay is dismissed.
        if (com.galrivia.floatingicon.utils.Utils.isUsageStatsEnabled(this) && com.galrivia.floatingicon.utils.Utils.canDrawOverlays(this)
                && mTapTargetView != null && mTapTargetView.isVisible()) {
            mTapTargetView.dismiss(true);
        }

        // True only when returning from a share intent started by shareImage; cleared first so the
        // stats run once per share.
        if (mActivityWasPausedToShareImage) {
            mActivityWasPausedToShareImage = false;

            // cancel the share task
            finishShareTask();

            // update stats about how many times user shared image
            onGettingBackAfterSharingImage();
        }

        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();

        // prevent showing TapTargetOverlay for Floating Icon while activity is paused
        if (mHandlerForShowingFloatingIconEducationalOverlay != null && mRunnableForFloatingIconEducationalOverlay != null) {
            mHandlerForShowingFloatingIconEducationalOverlay.removeCallbacks(mRunnableForFloatingIconEducationalOverlay);
        }
    }

    private boolean wasSmileySizeFactorChanged() {
        // Exact float comparison, so any change to the setting, however small, triggers a rebuild
        // of the spans.
        return AppSettings.getSmileySizeFactor() != mLastSmileySizeFactor;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        mLogger.debug("onActivityResult({}, {}, {})", requestCode, resultCode, data);

        // Any activity result, for any request code, cancels and drops the current share task.
        finishShareTask();
    }

    /**
     * Logs number of share operation and displays Nag Screen or Rating Invitation if it needs to be
     */
    private void onGettingBackAfterSharingImage() {
        // The count is incremented first, so the rating and nag checks below test the new value.
        Preference.setShareCount(Preference.getShareCount() + 1);
        mLogger.debug("Share count: {}", Preference.getShareCount());

        // display rating invitation if it's appropriate
        displayRatingInvitationIfNeeded();

        // display NagScreen if it's appropriate
        displayNagScreenIfNeeded();
    }

    @Override
    protected void onSaveInstanceState(Bundle bundle) {

        // Saved so that a share which led to the activity being recreated is still counted in
        // onResume.
        bundle.putBoolean(ACTIVITY_WAS_PAUSED_TO_SHARE_IMAGE_KEY, mActivityWasPausedToShareImage);

        super.onSaveInstanceState(bundle);
    }

    /**
     * Stored so that onActivityResult, the return from sharing or onDestroy can cancel it, and so
     * the options handler receives it.
     */
    public void setShareTask(ShareMessageTask shareTask) {
        mShareTask = shareTask;
    }

    private void finishShareTask() {
        if (mShareTask != null) {
            // cancel(true) lets a running task be interrupted; the reference is cleared so later
            // calls do nothing.
            mShareTask.cancel(true);
            mShareTask = null;
        }
    }

    /**
     * True while a restore task exists and has not finished, or while the editor is disabled;
     * before the first task is created the disabled editor alone makes this true.
     */
    private boolean isTypedContentRestoring() {
        return (mRestoreTypedContentTask != null && mRestoreTypedContentTask.getStatus() != AsyncTask.Status.FINISHED)
                || !mMessageEdit.isEnabled();
    }

    @Override
    public void shareImage(Intent mediaData) {
        startActivity(mediaData);

        mActivityWasPausedToShareImage = true;
    }

    @Override
    protected int getLeftTabLayoutId() {
        return R.layout.tab_indicator_keyboard;
    }

    @Override
    public boolean isMainFlow() {
        return true;
    }

    private void displayRatingInvitationIfNeeded() {
        // Only when the invitation is enabled and the share count is a multiple of 15, i.e. at
        // shares 15, 30, 45 and so on.
        if (Preference.isRatingInvitationOnGooglePlayEnabled() && (Preference.getShareCount() % 15) == 0) {
            displayRatingPopup();
        }
    }

    /**
     * No nag once no-ads is bought. Up to the FOURTH count a nag shows only where findByCount
     * matches exactly; after that one shows every FIFTH.count shares, e.g. with FOURTH at 40 and
     * FIFTH at 10, at 50, 60, 70.
     */
    private void displayNagScreenIfNeeded() {
        if (Utils.isNoAdsPurchased()) {
            return;
        }

        int shareCount = Preference.getShareCount();
        if (shareCount > Constants.NagScreens.FOURTH.count) {
            // deal with all further Nag Screens
            if ((shareCount - Constants.NagScreens.FOURTH.count) % Constants.NagScreens.FIFTH.count == 0) {
                displayNagScreen(Constants.NagScreens.FIFTH);
            }
        } else {
            // it's one of the first four Nag Screens
            Constants.NagScreens nagScreen = Constants.NagScreens.findByCount(shareCount);
            // FIFTH is skipped here so a count that happens to match it below the FOURTH threshold
            // does not trigger the repeating nag early.
            if (nagScreen != null && nagScreen != Constants.NagScreens.FIFTH) {
                displayNagScreen(nagScreen);
            }
        }
    }

    private void displayNagScreen(Constants.NagScreens nagScreen) {
        // When offline the share count is stepped back by one, so the next share reaches the same
        // count again and the dialog gets another chance.
        if (!NetworkState.isConnected()) {
            // nag screen should be displayed but can't be due to the Internet connection problems
            // retain parameters to display it further
            Preference.setShareCount(Preference.getShareCount() - 1);
            Utils.logDebug(TAG, "Nag screen should be displayed, due to Internet connection problem it won't");
            return;
        }

        // In-app billing is set up before the dialog so the positive button can start the no-ads
        // purchase.
        initIAB();
        AlertDialog.Builder nagScreenBuilder = new AlertDialog.Builder(this);
        // Not cancelable, so the user must press a button; the negative button just closes the
        // dialog, and the positive one checks the connection again before purchasing.
        nagScreenBuilder.setMessage(nagScreen.messageResId).setTitle(R.string.nag_screen_title).setCancelable(false)
                .setPositiveButton(R.string.nag_screen_ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        if (!NetworkState.isConnected()) {
                            Utils.showToast(R.string.no_inet);
                        } else {
                            launchNoadsPurchase();
                        }
                    }
                })
                .setNegativeButton(R.string.nag_screen_cancel, null);

        nagScreenBuilder.create().show();
    }

    /**
     * Launch NoAds in-app item purchase
     */
    private void launchNoadsPurchase() {
        // The listener only reports failure; when the purchase info was not synchronised with the
        // server an error toast is shown.
        launchIabPurchase(IabPurchasingHelper.IabProduct.getInstanceForNoads(), new IabPurchasingHelper.OnIabPurchaseFinishedListener() {
            @Override
            public void onIabProductPurchaseFinished(boolean isSynchronised) {
                mLogger.debug("Was purchase info synchronises with server ? {}", isSynchronised);

                if (!isSynchronised) {
                    Utils.showToast(R.string.error_purchase_failed);
                }
            }
        });
    }

    @Override
    protected void handlePremiumTabActivating() {
        // Remove showcase
        dismissPremiumShowcaseView();
    }

    /**
     * Hides any earlier showcase first so at most one is built from here, then targets the right
     * tab view with half-size scaling and a click listener that hides it.
     */
    public void showPremiumShowcaseView() {
        mLogger.debug("Display showcase");

        // Remove previous showcase view in case if it wasn't dismissed
        dismissPremiumShowcaseView();

        mShowcaseRedrawNeeded = false;
        // create ViewTarget for Premium Tab
        ViewTarget viewTarget = new ViewTarget(getRightTabView());
        mShowcaseView = new ShowcaseView.Builder(this)
                .setTarget(viewTarget)
                .setStyle(R.style.ShowcaseView)
                .setScaleMultiplier(0.5f)
                .setTextPositionRelativelyToShowcaseDrawable(ShowcaseView.TextPositionRelativelyToShowcase.ALIGN_LEFT)
                .setContentTitle(getString(R.string.more_smileys))
                .setShowcaseEventListener(new MyOnShowcaseEventListener())
                .setOnClickListener(new OnShowcaseClickListener())
                .build();

        mShowcaseView.setShouldCentreText(true);
    }

    private class MyOnShowcaseEventListener implements OnShowcaseEventListener {

        @Override
        public void onShowcaseViewHide(ShowcaseView showcaseView) {
            mLogger.debug("onShowcaseViewHide");
        }

        @Override
        public void onShowcaseViewDidHide(ShowcaseView showcaseView) {
            mLogger.debug("onShowcaseViewDidHide");
        }

        @Override
        public void onShowcaseViewShow(ShowcaseView showcaseView) {
            mLogger.debug("onShowcaseViewShow");
        }
    }

    private class OnShowcaseClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            mLogger.debug("OK button for showcase was clicked");

            dismissPremiumShowcaseView();
        }
    }

    /**
     * Only hides the view; the reference is kept, so later calls hide the same instance again.
     */
    private void dismissPremiumShowcaseView() {
        if (mShowcaseView != null) {
            mShowcaseView.hide();
        }
    }

    private void displayRatingPopup() {
        if (!NetworkState.isConnected()) {
            // rating popup should be displayed but can't be due to the Internet connection problems
            // retain parameters to display it further
            Preference.setShareCount(Preference.getShareCount() - 1);
            Utils.logDebug(TAG, "Rating popup should be displayed but due to Internet connection problem it won't");
            return;
        }

        displayRatingPopupGooglePlay();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The shared handler gets the editor, restore state, image list and share task; if it
        // returns false the item falls through to the superclass.
        return OptionsItemSelectedHandler.handle(
                item.getItemId(), this, mMessageEdit, isTypedContentRestoring(), mSpanImages, mShareTask)
                || super.onOptionsItemSelected(item);
    }

    /**
     * onCreateActionMode returns true so the selection menu appears; onActionItemClicked records
     * copy and cut, then returns false so the system still performs the copy or cut itself.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    private class MyActionModeCallback implements ActionMode.Callback {

        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            return true;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            return false;
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {

            if (item.getItemId() == ACTION_ITEM_COPY_ID || item.getItemId() == ACTION_ITEM_CUT_ID) {
                // Get selection bounds
                final int selectionStartPosition = Math.min(mMessageEdit.getSelectionStart(), mMessageEdit.getSelectionEnd());
                final int selectionEndPosition = Math.max(mMessageEdit.getSelectionStart(), mMessageEdit.getSelectionEnd());

                mCopiedText = mMessageEdit.getText().toString().substring(selectionStartPosition, selectionEndPosition);
                // Text and images are both persisted, so a paste after a restart can still bring
                // back the images.
                Preference.saveCopiedText(mCopiedText);

                mCopiedSpanImages = getCopiedSpanImages(selectionStartPosition, selectionEndPosition);
                Preference.saveCopiedImages(mCopiedSpanImages);
            }

            return false;
        }

        /**
         * Clones images whose start lies in [startPosition, endPosition) and rebases them; for a
         * selection 5 to 12, an image at 8 is stored at 3 and one at 12 is left out.
         */
        private List<SpanImage> getCopiedSpanImages(int startPosition, int endPosition) {
            List<SpanImage> copiedSpanImages = new ArrayList<>();
            for (SpanImage mSpanImage : mSpanImages) {
                final int spanImagePosition = mSpanImage.getStartPosition();
                if (spanImagePosition >= startPosition && spanImagePosition < endPosition){
                    SpanImage spanImage = SpanImage.clone(mSpanImage);
                    spanImage.setStartPosition(mSpanImage.getStartPosition() - startPosition);
                    copiedSpanImages.add(spanImage);
                }
            }

            return copiedSpanImages;
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {
        }
    }

    /**
     * Android calls beforeTextChanged, then onTextChanged, then afterTextChanged for each edit;
     * the watcher takes the inserted length from the first and the replaced length from the
     * second, and applies the net change to the image positions in the third.
     */
    private class myTextWatcher implements TextWatcher {

        int mBefore = 0;
        int mAfter = 0;
        int mStart = 0;

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            mStart = start;
            mBefore = before;
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count,
                                      int after) {
            mAfter = after;
        }

        @Override
        public void afterTextChanged(Editable s) {
            // Skipped while restoring so the text rebuilt by the restore task does not move or
            // save image positions.
            if (isTypedContentRestoring()) {
                return;
            }

            // Net length change: typing one character at 4 gives 1 - 0 = 1 and moves images at 4
            // or later by one; deleting 3 characters at 4 gives -3, removes images in [4, 7) and
            // moves those at 7 or later back by 3.
            int shift = mAfter-mBefore;
            if (shift > 0) {
                shiftSpanImagesPositions(mStart, shift);
            } else if (shift <0) {
                int end = mStart + Math.abs(shift);
                clearSpanImages(mStart, end);
                shiftSpanImagesPositions(end, shift);
                Preference.saveTypedImages(mSpanImages);
            }

            // paste
            if (mAfter > 1) {
                int start = mStart;
                int end = mStart+mAfter;
                String afterPaste = s.toString().substring(start, end);

                // Copied images at 0 and 3 pasted at 10 become 10 and 13; clones are used so the
                // stored copy keeps its rebased positions for later pastes.
                if (afterPaste.equals(mCopiedText)) {
                    // images were pasted
                    for (SpanImage spanImage : mCopiedSpanImages) {
                        spanImage = SpanImage.clone(spanImage);
                        spanImage.setStartPosition(spanImage.getStartPosition() + start);

                        Drawable drawable = mSpanHelper.getDrawable(spanImage);
                        mSpanHelper.createSpan(s, drawable, spanImage.getStartPosition(), spanImage.getCategory());
                        mSpanImages.add(spanImage);
                    }

                    Preference.saveTypedImages(mSpanImages);
                }
            }

            // save typed text to restore it later
            Preference.saveTypedText(s.toString());
        }
    }

    /**
     * Moves every image at or after startShifting by shift, which may be negative, then persists
     * the whole list.
     */
    private void shiftSpanImagesPositions(final int startShifting, int shift) {
        for (SpanImage spanImage : mSpanImages) {
            final int position = spanImage.getStartPosition();
            if (position >= startShifting) {
                // update start position for this span image
                spanImage.setStartPosition(position + shift);
            }
        }

        Preference.saveTypedImages(mSpanImages);
    }

    private void clearSpanImages(int startClearing, int endClearing) {
        // Iterates from the end so removing by index does not skip the element that moves into the
        // freed slot.
        for (int index = mSpanImages.size() - 1; index >= 0; index--) {
            int position = mSpanImages.get(index).getStartPosition();
            if (position >= startClearing && position < endClearing) {
                mSpanImages.remove(index);
            }
        }
    }

    @Override
    protected void onDestroy() {
        mLogger.debug("onDestroy");

        // The share task is cancelled before the running flag is cleared and the superclass tears
        // down.
        finishShareTask();
        sIsRunning = false;

        super.onDestroy();
        mLogger.debug("MainActivityMainFlow destroyed");
    }

    @Override
    protected void handleLeftTabActivate() {
        // Opening the keyboard tab focuses the editor and asks for the soft keyboard with
        // SHOW_IMPLICIT.
        mMessageEdit.requestFocus();

        InputMethodManager imm = (InputMethodManager) getSystemService(
                Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.showSoftInput(mMessageEdit, InputMethodManager.SHOW_IMPLICIT);
        } else {
            mLogger.warn("handleLeftTabActivate: input method manager is null");
        }
    }

    @Override
    protected void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager) getSystemService(
                Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.hideSoftInputFromWindow(mMessageEdit.getWindowToken(), 0);
        } else {
            mLogger.warn("handleLeftTabActivate: input method manager is null");
        }
    }

    @Override
    protected void handleEmojiItemPressed(MediaUserOwns mediaUserOwns) {
        // Emoji presses during a restore are dropped so the image list is not changed while spans
        // are rebuilt.
        if (isTypedContentRestoring()) {
            // ToDo: handle user click gracefully (disable for user)
            return;
        }

        // process pressing of the smiley on keyboard
        SpanImage spanImage = new SpanImage(mediaUserOwns);
        Drawable drawable = mSpanHelper.getDrawable(spanImage);

        // Without a drawable nothing is inserted and the image list is unchanged.
        if (drawable == null) {
            mLogger.debug("handleEmojiItemPressed: can't retrieve drawable for media {}, {}", mediaUserOwns.getId(), mediaUserOwns.getFilePath());
            return;
        }

        Spannable spannable = mSpanHelper.createImageSpan(drawable, spanImage.getCategory());

        // The caret is read before addSpan changes the text, so it marks where the new image
        // starts.
        int start = mMessageEdit.getSelectionStart();
        if (Constants.SmileysCategory.PHOTO_MEDIA == spanImage.getCategory()) {
            // photo media is placed one position further
            start++;
        }

        boolean nextLine = Constants.SmileysCategory.PHOTO_MEDIA == spanImage.getCategory();
        mSpanHelper.addSpan(mMessageEdit, spannable, nextLine);

        // keep track of typed images in SharedPreferences
        spanImage.setStartPosition(start);

        // The image joins the list only after addSpan, so any text-watcher shift caused by that
        // insertion applies only to images already in the list.
        mSpanImages.add(spanImage);
        Preference.saveTypedImages(mSpanImages);
    }

    @Override
    protected void setCoinsAmount(int coinsAmount) {
        // action bar helper may not be initialized
        if (mActionBarHelper != null) {
            mActionBarHelper.refreshCoinsAmount();
        }
    }

    private void refreshCoinsAmount() {
        if (mActionBarHelper != null) {
            mActionBarHelper.refreshCoinsAmount();
        }
    }
}
