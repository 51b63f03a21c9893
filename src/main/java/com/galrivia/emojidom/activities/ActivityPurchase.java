/*
 * Runs the collections screen in two views that swap visibility. One is the packs grid fragment;
 * the other is the details of one pack, set in mShownPack, with its buyable emojis. Coin purchases
 * of a whole pack or of chosen emojis go through PurchaseFlowHelper, which calls back for a wait
 * screen, a lack of coins, and the outcome. A lack of coins opens the get-coins popup. A Play
 * Billing purchase of coins from that popup resumes the pending coin purchase, and a failed or
 * impossible one cancels it. Search text changes are posted on EventBus as filter events, and
 * image download events refresh the details grid.
 */
package com.galrivia.emojidom.activities;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.galrivia.emojidom.MyApplication;
import com.galrivia.emojidom.R;
import com.galrivia.emojidom.adapters.EmojiPurchaseAdapter;
import com.galrivia.emojidom.consts.Constants;
import com.galrivia.emojidom.database.MediaContent;
import com.galrivia.emojidom.events.FilterStateChangeEvent;
import com.galrivia.emojidom.fragments.FragmentPurchase;
import com.galrivia.emojidom.listeners.CoinsIabPurchaseIntentListener;
import com.galrivia.emojidom.models.PurchaseForCoinsIntent;
import com.galrivia.emojidom.models.structs.CategoriesDataStruct;
import com.galrivia.emojidom.models.structs.PackIconsDataStruct;
import com.galrivia.emojidom.models.structs.PacksDataStruct;
import com.galrivia.emojidom.popups.PopupGetCoins;
import com.galrivia.emojidom.preferences.Preference;
import com.galrivia.emojidom.tasks.DownloadMediaImageRunnable;
import com.galrivia.emojidom.utils.ActionBarHelper;
import com.galrivia.emojidom.utils.FileHelper;
import com.galrivia.emojidom.utils.IabPurchasingHelper;
import com.galrivia.emojidom.utils.LogUtils;
import com.galrivia.emojidom.utils.MediaContentHelper;
import com.galrivia.emojidom.utils.PurchaseFlowHelper;
import com.galrivia.emojidom.utils.Utils;
import com.galrivia.emojidom.utils.network.NetworkState;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.ArrayUtils;
import org.slf4j.Logger;

/**
 * The collections page: the packs grid ({@link FragmentPurchase}) and the details of a pack, whose whole pack or
 * chosen emojis are bought for coins. Answers the main activity with the type of a successful purchase.
 */
public class ActivityPurchase extends AppCompatActivity implements PurchaseFlowHelper.OnPurchaseEventsListener,
        CoinsIabPurchaseIntentListener, FragmentPurchase.CollectionsFilterCallback {

    private final Logger mLogger = LogUtils.getLogger(ActivityPurchase.class.getSimpleName());

    private ActionBarHelper mActionBarHelper;
    /**
     * Drives coin purchases and reports back through the OnPurchaseEventsListener methods of this
     * activity.
     */
    private PurchaseFlowHelper mPurchaseFlowHelper;
    /**
     * Created and connected in initIAB, and its connection is ended in onDestroy.
     */
    private BillingClient mBillingClient;
    /**
     * Replaced for each Play Billing purchase; the billing client's listener forwards purchase
     * updates to the latest one.
     */
    private IabPurchasingHelper mIabPurchasingHelper;
    /**
     * Created on first use in showGetCoinsPopup.
     */
    private PopupGetCoins mPopupGetCoins;
    /**
     * Created on first use and reused for later show and hide requests.
     */
    private ProgressDialog mWaitDialog;

    /**
     * True while the search text is not empty; SearchTextWatcher keeps it current and reads its
     * old value to choose the event action.
     */
    private boolean mFilterActive;
    private EditText mSearchText;
    private View mPacksView;
    private View mPackDetailsView;
    private TextView mPackDetailsName;
    private GridView mPackDetailsGrid;
    private Button mBuySelectedButton;
    private EmojiPurchaseAdapter mEmojiPurchaseAdapter;
    /**
     * The pack whose details are shown. showPackDetails sets it and onBackPressed clears it, and
     * while it is null the back button leaves the activity.
     */
    private PacksDataStruct.PackStruct mShownPack;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_purchase);

        mActionBarHelper = new ActionBarHelper(this, getSupportActionBar());
        // Tapping the coins in the action bar opens the get-coins popup without a message.
        mActionBarHelper.init(true, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showGetCoinsPopup(false, 0);
            }
        });
        mActionBarHelper.enableHomeAsUp(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Goes through onBackPressed, so Up from the pack details returns to the grid
                // first.
                onBackPressed();
            }
        });

        mPurchaseFlowHelper = new PurchaseFlowHelper(this);
        initIAB();

        mSearchText = (EditText) findViewById(R.id.searchText);
        mSearchText.addTextChangedListener(new SearchTextWatcher());
        mPacksView = findViewById(R.id.packsView);
        mPackDetailsView = findViewById(R.id.packDetails);
        mPackDetailsName = (TextView) findViewById(R.id.packDetailsName);
        mPackDetailsGrid = (GridView) findViewById(R.id.packDetailsGrid);
        mPackDetailsGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                mEmojiPurchaseAdapter.handleOnItemClick(position, view);
                // A click may toggle an emoji's selection, which changes the count and price on
                // the button.
                refreshBuySelectedButton();
            }
        });
        findViewById(R.id.buttonBuyPack).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The whole pack at packPrice; mShownPack is set whenever this button's details
                // view is visible.
                mPurchaseFlowHelper.launch(PurchaseForCoinsIntent.getInstanceForPack(mShownPack.packID,
                        mShownPack.packPrice));
            }
        });
        mBuySelectedButton = (Button) findViewById(R.id.buttonBuySelected);
        mBuySelectedButton.setOnClickListener(new BuySelectedOnClickListener());

        // Only on a fresh start; after recreation the fragment manager restores the fragment, and
        // adding it again would duplicate it.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.purchaseFragmentContainer, new FragmentPurchase())
                    .commit();

            // Extras that open a pack's details directly; with no ID, -1 is used and
            // showPackDetails logs that no pack was found.
            if (getIntent().getBooleanExtra("show_pack_by_server_id", false)) {
                showPackDetails(getIntent().getIntExtra("pack_server_id", -1));
            }
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Events are received only between onStart and onStop; EventBus calls the
        // onEventMainThread method on the main thread.
        EventBus.getDefault().register(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The balance can change on other screens, so it is reread each time the activity returns
        // to the front.
        mActionBarHelper.refreshCoinsAmount();
    }

    @Override
    protected void onStop() {
        EventBus.getDefault().unregister(this);
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mBillingClient != null) {
            mBillingClient.endConnection();
        }
    }

    @Override
    public void onBackPressed() {
        // Back from the pack details returns to the packs grid.
        if (mShownPack != null) {
            // back from the pack details to the packs grid
            mShownPack = null;
            mPackDetailsView.setVisibility(View.GONE);
            mPacksView.setVisibility(View.VISIBLE);
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Returns an empty list when the packs data is not valid. Otherwise it keeps each pack that is
     * purchasable and, unless adult media is available, not adult. Each kept pack is paired with
     * the absolute path of its icon file for the chosen icon size.
     */
    public List<Pack> getPacks() {
        List<Pack> packs = new ArrayList<>();
        MediaContent mediaContent = MyApplication.getInstance().getMediaContent();
        PacksDataStruct packsData = mediaContent.getPacksData();
        if (!MediaContentHelper.isValid(packsData, mLogger)) {
            return packs;
        }

        PackIconsDataStruct packIcons = MediaContentHelper.getPackIconsDataStruct(packsData,
                getResources().getDimensionPixelSize(R.dimen.desirablePackIconDimens));
        CategoriesDataStruct categoriesData = mediaContent.getCategoriesDataStruct();
        boolean adultMediaAvailable = Utils.isAdultMediaContentAvailable();
        for (PacksDataStruct.PackStruct pack : packsData.packs) {
            if ((adultMediaAvailable || !pack.adult) && Utils.canPackBePurchased(pack, categoriesData)) {
                packs.add(new Pack(pack, FileHelper.getPackIconFile(pack.packID, packIcons).getAbsolutePath()));
            }
        }
        return packs;
    }

    public void onPackClick(Pack pack) {
        showPackDetails(pack.getPackID());
    }

    /**
     * Shows the emojis of the pack that can still be bought, and fetches the images not stored yet.
     */
    private void showPackDetails(int packId) {
        PacksDataStruct packsData = MyApplication.getInstance().getMediaContent().getPacksData();
        // A pack ID that isn't found, or missing packs data, leaves mShownPack null and the
        // current view unchanged.
        mShownPack = packsData != null ? MediaContentHelper.findPackById(packsData.packs, packId) : null;
        if (mShownPack == null) {
            mLogger.warn("No pack with ID {} to show", packId);
            return;
        }
        mLogger.debug("Show details of pack {}", packId);
        // Counted on every details opening that finds its pack.
        Preference.incrementPackDetailsOpenCount();

        CategoriesDataStruct categoriesData = MyApplication.getInstance().getMediaContent().getCategoriesDataStruct();
        List<PacksDataStruct.MediaStruct> mediaToBuy = new ArrayList<>();
        // Keeps only the pack's emojis that can still be purchased.
        for (PacksDataStruct.MediaStruct media : MediaContentHelper.getMediaStructsByPackId(packsData, packId)) {
            if (Utils.canMediaBePurchased(media, categoriesData)) {
                mediaToBuy.add(media);
            }
        }
        PacksDataStruct.MediaTypeStruct emojiType = MediaContentHelper.findEmojiMediaTypeStruct(packsData);
        // The bucket is computed even when no emoji media type is found; the adapter uses it to
        // pick image files.
        int bucket = MediaContentHelper.getBucket(emojiType);
        mEmojiPurchaseAdapter = new EmojiPurchaseAdapter(this, mediaToBuy, bucket);
        mPackDetailsGrid.setAdapter(mEmojiPurchaseAdapter);
        // Downloads start only when the emoji type is known, and only for images not yet stored;
        // each finished download triggers onEventMainThread.
        if (emojiType != null) {
            MyApplication.getInstance().getImageDownloadManager().downloadMediaForPack(packId, bucket,
                    emojiType.baseDir, MediaContentHelper.getMediaStructsWithoutDownloadedImages(mediaToBuy, bucket));
        }

        mPackDetailsName.setText(mShownPack.name);
        ((Button) findViewById(R.id.buttonBuyPack)).setText(getString(R.string.buy_pack, mShownPack.packPrice));
        // Needs the new adapter, so it must run after mEmojiPurchaseAdapter is replaced.
        refreshBuySelectedButton();
        mPacksView.setVisibility(View.GONE);
        mPackDetailsView.setVisibility(View.VISIBLE);
    }

    private void refreshBuySelectedButton() {
        // Example: 3 emojis checked at a singlePrice of 5 give a label with 3 and 15 coins; before
        // choice mode is on, the label asks the user to choose emojis.
        if (mEmojiPurchaseAdapter.isChoiceModeEnable()) {
            int checked = mEmojiPurchaseAdapter.getCheckedItemsAmount();
            mBuySelectedButton.setText(getString(R.string.buy_selected_emojis, checked,
                    checked * mShownPack.singlePrice));
        } else {
            mBuySelectedButton.setText(R.string.choose_emojis);
        }
    }

    public void onEventMainThread(DownloadMediaImageRunnable.MediaImageSuccessfulDownloadedEvent event) {
        // Only refreshes the grid for downloads of the pack now shown; events for other packs or
        // with no details open are ignored.
        if (mEmojiPurchaseAdapter != null && mShownPack != null && mShownPack.packID == event.getPackId()) {
            mEmojiPurchaseAdapter.notifyDataSetChanged();
        }
    }

    private class BuySelectedOnClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            // The first tap only turns choice mode on; later taps buy the checked emojis.
            if (!mEmojiPurchaseAdapter.isChoiceModeEnable()) {
                mEmojiPurchaseAdapter.setChoiceModeEnable(true);
                refreshBuySelectedButton();
                return;
            }
            List<PacksDataStruct.MediaStruct> checkedItems = mEmojiPurchaseAdapter.getCheckedItems();
            // With nothing checked, the tap does nothing.
            if (checkedItems.isEmpty()) {
                return;
            }
            int[] emojiIds = new int[0];
            for (PacksDataStruct.MediaStruct media : checkedItems) {
                // ArrayUtils.add returns a new, longer array each time; example: checked IDs 7 and
                // 9 give [7, 9] and a price of 2 times singlePrice.
                emojiIds = ArrayUtils.add(emojiIds, media.mID);
            }
            mPurchaseFlowHelper.launch(PurchaseForCoinsIntent.getInstanceForMedia(emojiIds, mShownPack.packID,
                    emojiIds.length * mShownPack.singlePrice));
        }
    }

    @Override
    public void onShowWaitScreenRequest(boolean show) {
        // The dialog can't be cancelled by the user, so only a request with show false hides it.
        if (mWaitDialog == null) {
            mWaitDialog = new ProgressDialog(this);
            mWaitDialog.setCancelable(false);
            mWaitDialog.setMessage(getString(R.string.loading));
        }
        if (show) {
            mWaitDialog.show();
        } else {
            mWaitDialog.dismiss();
        }
    }

    @Override
    public void onCoinsAbsence(int bannedAmount) {
        // Opens the popup with its message and the coin amount given by the purchase flow.
        showGetCoinsPopup(true, bannedAmount);
    }

    @Override
    public void onPurchaseFinished(boolean success, Constants.PurchaseType type, int packId) {
        mLogger.debug("Purchase of pack {} finished, success: {}", packId, success);
        if (success) {
            Intent data = new Intent();
            // The result carries the enum name of the purchase type and the pack to open.
            data.putExtra("purchase_type", type.name());
            data.putExtra("group_to_open_id", packId);
            setResult(RESULT_OK, data);
            finish();
        } else {
            // On failure the activity stays open with a toast.
            Utils.showToast(R.string.error_purchase_failed);
        }
    }

    @Override
    public void onPurchaseCancel() {
        // Both of these callbacks only log; the screen stays as it is.
        mLogger.debug("The purchase was cancelled");
    }

    @Override
    public void onPriceChanged() {
        mLogger.debug("The price has changed");
    }

    private void showGetCoinsPopup(boolean showMessage, int coinsAmount) {
        if (mPopupGetCoins == null) {
            mPopupGetCoins = new PopupGetCoins(this);
        }
        mPopupGetCoins.show(findViewById(android.R.id.content), showMessage, coinsAmount);
    }

    @Override
    public void onCoinsIabPurchaseIntent(Constants.CoinsPack coinsPack) {
        mLogger.debug("The user intends to buy {} coins", coinsPack.coinsAmount);
        if (!NetworkState.isConnected()) {
            Utils.showToast(R.string.no_inet);
            return;
        }
        // Hides the popup before the Play Billing flow starts.
        mPopupGetCoins.dismiss(false);

        launchIabPurchase(IabPurchasingHelper.IabProduct.getInstanceForCoins(coinsPack),
                new IabPurchasingHelper.OnIabPurchaseFinishedListener() {
                    @Override
                    public void onIabProductPurchaseFinished(boolean success) {
                        if (success) {
                            // The purchased coins change the balance, so it is reread before the
                            // coin purchase goes on.
                            mActionBarHelper.refreshCoinsAmount();
                            // the purchase for coins that lacked them goes on
                            mPurchaseFlowHelper.resume();
                        } else {
                            Utils.showToast(R.string.error_purchase_failed);
                            mPurchaseFlowHelper.cancel();
                        }
                    }
                });
    }

    @Override
    public void onCoinsIabPurchaseCancel() {
        mPurchaseFlowHelper.cancel();
    }

    /**
     * Finishes the activity with a NO_ADS result and a RefreshUiRequestEvent when the purchase
     * succeeds; on failure it only shows a toast.
     */
    public void purchaseNoads() {
        launchIabPurchase(IabPurchasingHelper.IabProduct.getInstanceForNoads(),
                new IabPurchasingHelper.OnIabPurchaseFinishedListener() {
                    @Override
                    public void onIabProductPurchaseFinished(boolean success) {
                        if (success) {
                            setResult(RESULT_OK, new Intent().putExtra("purchase_type",
                                    Constants.PurchaseType.NO_ADS.name()));
                            EventBus.getDefault().post(new RefreshUiRequestEvent());
                            finish();
                        } else {
                            Utils.showToast(R.string.error_purchase_failed);
                        }
                    }
                });
    }

    private void launchIabPurchase(IabPurchasingHelper.IabProduct product,
                                   IabPurchasingHelper.OnIabPurchaseFinishedListener listener) {
        // Unavailable Play services or a billing client whose connection isn't set up yet both end
        // in the toast, with no purchase started.
        if (!Preference.isGooglePlayServiceAvailable() || !mBillingClient.isReady()) {
            Utils.showToast(R.string.check_google_play_version);
            // a purchase for coins waiting for them can't go on
            mPurchaseFlowHelper.cancel();
        } else {
            // A new helper for each purchase, so purchase updates from the client reach the one
            // that started it.
            mIabPurchasingHelper = new IabPurchasingHelper(this, mBillingClient);
            mIabPurchasingHelper.startPurchase(product, listener);
        }
    }

    private void initIAB() {
        mBillingClient = BillingClient.newBuilder(this)
                .enablePendingPurchases()
                .setListener(new PurchasesUpdatedListener() {
                    @Override
                    public void onPurchasesUpdated(@NonNull BillingResult billingResult,
                                                   @Nullable List<Purchase> purchases) {
                        // Updates that come before any purchase has started are ignored.
                        if (mIabPurchasingHelper != null) {
                            mIabPurchasingHelper.onIabPurchaseFinished(billingResult, purchases);
                        }
                    }
                }).build();
        // The connection is set up asynchronously; until onBillingSetupFinished reports success,
        // isReady is false and launchIabPurchase refuses to buy.
        mBillingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(@NonNull BillingResult billingResult) {
                mLogger.debug("Billing setup finished: {}", billingResult.getResponseCode());
            }

            @Override
            public void onBillingServiceDisconnected() {
                mLogger.debug("Billing service disconnected");
            }
        });
    }

    @Override
    public boolean isFilterActive() {
        return mFilterActive;
    }

    @Override
    public String getCollectionsFilterText() {
        return mSearchText.getText().toString();
    }

    /**
     * Tells the packs grid when the search starts, changes and ends.
     */
    private class SearchTextWatcher implements TextWatcher {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            FilterStateChangeEvent.FilterActions action;
            if (s.length() == 0) {
                action = FilterStateChangeEvent.FilterActions.DEACTIVATED;
            } else if (mFilterActive) {
                action = FilterStateChangeEvent.FilterActions.FILTER_TEXT_CHANGED;
            } else {
                action = FilterStateChangeEvent.FilterActions.ACTIVATED;
            }
            // Updated only after the action is chosen, because the choice depends on the previous
            // value.
            mFilterActive = s.length() > 0;
            FilterStateChangeEvent event = new FilterStateChangeEvent(action);
            event.setSearchText(s.toString());
            EventBus.getDefault().post(event);
        }
    }

    /**
     * Posted with no data after a no-ads purchase, as a request to refresh the UI.
     */
    public static class RefreshUiRequestEvent {
    }

    /**
     * Wraps a pack's data and icon path as one item of the packs grid.
     */
    public static class Pack {
        private final PacksDataStruct.PackStruct mPack;
        private final String mIconPath;
        /**
         * False unless setDummy sets it; the shown code never reads or sets it beyond these
         * accessors.
         */
        private boolean mDummy;

        public Pack(PacksDataStruct.PackStruct pack, String iconPath) {
            mPack = pack;
            mIconPath = iconPath;
        }

        public void setDummy(boolean dummy) {
            mDummy = dummy;
        }

        public boolean isDummy() {
            return mDummy;
        }

        public String getPackIconPath() {
            return mIconPath;
        }

        public int getPackID() {
            return mPack.packID;
        }

        public boolean isNew() {
            return mPack.isNew;
        }

        public String getPackName() {
            return mPack.name;
        }
    }
}
