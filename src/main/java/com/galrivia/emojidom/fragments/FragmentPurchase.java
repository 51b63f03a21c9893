/*
 * Shows the pack catalog in a grid whose cell width is computed from the screen width, with at
 * most one top banner chosen from preferences: a custom promotional banner, a no-ads purchase
 * banner, or none. Pack data comes from the host ActivityPurchase, and pack clicks and no-ads
 * purchases go back to it. EventBus events, delivered between onStart and onStop, trigger
 * refreshes, icon-download updates and filter changes, and filter changes also hide or restore the
 * banner. The no-ads banner is given a blank first row of dummy packs, and a scroll listener
 * slides it away and back with an animation. A shared in-progress flag keeps these animations from
 * overlapping. mBannersState is recomputed on start, on refresh and on banner dismissal, and most
 * other methods branch on it.
 */
package com.galrivia.emojidom.fragments;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.annotation.TargetApi;
import android.app.Activity;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.Filter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.galrivia.emojidom.R;
import com.galrivia.emojidom.activities.ActivityPurchase;
import com.galrivia.emojidom.adapters.ProductAdapter;
import com.galrivia.emojidom.consts.Constants;
import com.galrivia.emojidom.events.FilterStateChangeEvent;
import com.galrivia.emojidom.models.structs.PacksDataStruct;
import com.galrivia.emojidom.preferences.Preference;
import com.galrivia.emojidom.tasks.DownloadPackIconRunnable;
import com.galrivia.emojidom.utils.AppInfo;
import com.galrivia.emojidom.utils.LogUtils;
import com.galrivia.emojidom.utils.MyFont;
import com.galrivia.emojidom.utils.Utils;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;

public class FragmentPurchase extends Fragment {

    private final Logger mLogger = LogUtils.getLogger(FragmentPurchase.class
            .getSimpleName());
    // UI
    private GridView mListProducts;
    /**
     * Full-page message shown when there are no packs and no filter is narrowing the list.
     */
    private RelativeLayout mEmptyView;
    /**
     * Shown instead of mEmptyView when the filtered list has no matches.
     */
    private View mNoFilteredPacksView;
    /**
     * A custom banner shown on the collections page.
     */
    @Nullable
    private View mCustomBanner;
    /**
     * A banner that informs a user about the ability to purchase an ad removal.
     */
    @Nullable
    private RelativeLayout mNoAdsLayout;
    /**
     * Set by the animation listeners while a header animation runs; showNoAdsHeaderWithAnimation
     * ignores requests until it is cleared, so a burst of scroll events cannot stack animations.
     */
    private boolean mIsAnimationInProgress;
    /**
     * Milliseconds, shared by the property animator and the pre-Honeycomb translate animation.
     */
    private final int mAnimationDuration = 200;
    /**
     * Price of "no ads" request is displayed on purchase button.
     */
    @Nullable
    private Button mPurchaseNoadsButton;
    // Extra
    private ProductAdapter mProductAdapter; // Adapter for pack list

    // Dynamic variables
    public BannersState mBannersState = BannersState.NO_BANNER;
    /**
     * Direction of the last pre-Honeycomb header animation. It starts true because the header
     * starts shown, and a request in the same direction is dropped.
     */
    boolean previousShow = true;

    public FragmentPurchase() {
    }

    /**
     * Inflate the view for the fragment based on layout XML
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_purchase, container,
                false);
        initUI(view);
        return view;
    }

    /**
     * Order matters: the banner state is set before getPacks runs for the adapter, because
     * getPacks inserts the dummy row only in the no-ads state.
     */
    private void initUI(final View view) {
        mBannersState = getCurrentBannersState();
        if (BannersState.CUSTOM_BANNER == mBannersState) {
            prepareCustomBanner(view);
            // The no-ads banner is prepared even while the custom banner is shown, because
            // dismissing the custom banner can switch the state to no-ads and show it without
            // inflating again.
            prepareNoAdsBanner(view);
            showCustomBanner();
        } else if (BannersState.NO_ADS_BANNER == mBannersState) {
            prepareNoAdsBanner(view);
            showNoAdsBanner();
        }

        float desiredCellDim = getResources().getDimension(
                R.dimen.purchaseGridDimens);
        float desiredCellMargin = getResources().getDimension(
                R.dimen.desirablePackIconPadding);

        int screenWidth = Utils.getScreenWidth(getActivity());
        // Fits cells of the desired size, each with one margin, into the width left after one
        // leading margin. For example, a 1080 px screen with 300 px cells and 20 px margins gives
        // round(1060 / 320) = round(3.31) = 3 columns.
        int columnsNumber = Math.round((screenWidth - desiredCellMargin)
                / (desiredCellDim + desiredCellMargin));
        // Spreads the width left after columns + 1 margins evenly across the columns. In the same
        // example, (1080 - 4 * 20) / 3 = 333 px per cell, so cells stretch slightly rather than
        // leave an uneven gap.
        int desirableCellWidth = (int) ((screenWidth - (columnsNumber + 1.0)
                * desiredCellMargin) / columnsNumber);

        // Prepare pack list adapter
        mProductAdapter = new ProductAdapter(getContext(), getPacks(),
                desirableCellWidth, new Filter.FilterListener() {
            @Override
            public void onFilterComplete(final int count) {
                // A filter pass can empty or refill the list, so the two empty-state views are
                // re-evaluated from the adapter after each pass.
                updateEmptyViewVisibility();
            }
        });
        final Activity activity = getActivity();
        // When the host activity reports filter state, an already active filter is applied to the
        // new adapter before the grid shows any items.
        if (activity instanceof CollectionsFilterCallback) {
            final CollectionsFilterCallback callback = (CollectionsFilterCallback) activity;
            final String filterText = callback.getCollectionsFilterText();
            final boolean isFilterActive = callback.isFilterActive();
            if (isFilterActive) {
                mProductAdapter.enableFilter(filterText);
            }
        }

        mListProducts = (GridView) view
                .findViewById(R.id.listInAppProducts);
        mListProducts.setAdapter(mProductAdapter);
        mListProducts.setCacheColorHint(0);
        mListProducts.setOnItemClickListener(mProductsOnItemClickListener);
        // Attached whenever some banner exists, although onScroll only acts in the no-ads state.
        if (BannersState.NO_ADS_BANNER == mBannersState
                || BannersState.CUSTOM_BANNER == mBannersState) {
            mListProducts.setOnScrollListener(productsOnScrollListener);
        }

        // Fix gaps between columns and have even spacing in fixed width mode
        mListProducts.setColumnWidth(desirableCellWidth);
        // Uses the same margin between rows that the column math reserves between columns.
        mListProducts.setVerticalSpacing((int) desiredCellMargin);

        // Apply margins around the grid programmatically
        final RelativeLayout.LayoutParams rllp = (RelativeLayout.LayoutParams) mListProducts
                .getLayoutParams();
        // Half a margin on each side, plus a full margin at top and bottom, frames the grid.
        rllp.leftMargin = (int) (desiredCellMargin / 2);
        rllp.rightMargin = (int) desiredCellMargin / 2;
        rllp.topMargin = (int) desiredCellMargin;
        rllp.bottomMargin = (int) desiredCellMargin;

        mEmptyView = (RelativeLayout) view.findViewById(R.id.emptyView);
        final TextView emptyViewText = (TextView) view
                .findViewById(R.id.emptyViewText);
        emptyViewText.setTypeface(MyFont.get(Constants.TextTypeFaces.ROBOTO_BLACK.
                fileName));
        // Both empty-state views start hidden; updateEmptyViewVisibility decides their visibility
        // later, from the adapter's state.
        mEmptyView.setVisibility(View.GONE);

        mNoFilteredPacksView = view.findViewById(R.id.noFilteredPacksView);
        mNoFilteredPacksView.setVisibility(View.GONE);
    }

    public enum BannersState {
        NO_ADS_BANNER, CUSTOM_BANNER, NO_BANNER
    }

    /**
     * Priority order: the custom banner wins when it is needed and the adult variant is not;
     * otherwise the no-ads banner shows until no-ads is purchased; otherwise there is none. It
     * reads only the Utils checks, so calling it again after a preference change picks up the new
     * state.
     */
    @NonNull
    private BannersState getCurrentBannersState() {
        BannersState result;
        if (Utils.isBannerNeededForCollectionsPage()
                && !Utils.isAdultBannerNeededForCollectionsPage()) {
            result = BannersState.CUSTOM_BANNER;
        } else if (!Utils.isNoAdsPurchased()) {
            result = BannersState.NO_ADS_BANNER;
        } else {
            result = BannersState.NO_BANNER;
        }

        mLogger.debug("getCurrentBannersState() returned: " + result);
        return result;
    }

    /**
     * Finds the no-ads views, labels the button with the current price, and routes button clicks
     * to the activity's purchase flow.
     */
    private void prepareNoAdsBanner(final View view) {
        mLogger.debug("prepareNoAdsBanner() called");

        mNoAdsLayout = (RelativeLayout) view
                .findViewById(R.id.noAdsLayout);
        final TextView noAdsTextView = (TextView) view
                .findViewById(R.id.noAdsText);
        noAdsTextView.setTypeface(MyFont.get(Constants.TextTypeFaces.ROBOTO_BLACK.fileName));
        mPurchaseNoadsButton = (Button) view
                .findViewById(R.id.buttonNoAds);
        mPurchaseNoadsButton.setText(Utils.getNoadsPrice());
        mPurchaseNoadsButton
                .setTypeface(MyFont.get(Constants.TextTypeFaces.ROBOTO_BLACK.fileName));
        mPurchaseNoadsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                String noAdsPrice = Preference.getNoadsPrice();
                mLogger.debug("The user intends to purchase no_ads, the price is {}", noAdsPrice);
                // The purchase starts only when a price is cached; otherwise a toast is shown.
                if (Utils.isNoadsPriceCached()) {
                    ((ActivityPurchase) getActivity()).purchaseNoads();
                } else {
                    Utils.showToast(R.string.more_emoji_soon);
                }
            }
        });
    }

    /**
     * Returns early if the layout has no custom banner view, which leaves mCustomBanner null and
     * turns the show/hide helpers into no-ops.
     */
    private void prepareCustomBanner(final View view) {
        mLogger.debug("prepareCustomBanner() called");

        mCustomBanner = view.findViewById(R.id.bannerCollections);
        if (mCustomBanner == null) {
            return;
        }

        mCustomBanner.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Utils.showEmojidomGifAnimatedInGooglePlay(getActivity());
            }
        });

        final View closeButton = mCustomBanner
                .findViewById(R.id.closeButton);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mLogger.debug("Custom banner was dismissed");
                // The dismissal is saved first, so that the state recomputed below no longer
                // selects CUSTOM_BANNER and can fall through to the no-ads banner.
                Preference.dismissBannerForCollectionsPage();
                hideCustomBanner();
                mBannersState = getCurrentBannersState();
                if (BannersState.NO_ADS_BANNER == mBannersState) {
                    showNoAdsBanner();
                }
                // Rebuilds the items, which adds the dummy row if the new state is no-ads.
                refreshUi();
            }
        });

        final ImageView bannerImage = (ImageView) mCustomBanner
                .findViewById(R.id.bannerImage);
        bannerImage.setImageResource(R.drawable.animated_logo);

        final TextView bannerTextView = (TextView) mCustomBanner
                .findViewById(R.id.bannerText);
        bannerTextView.setTypeface(MyFont.get(Constants.TextTypeFaces.ROBOTO_MEDIUM.fileName));
    }

    /**
     * The show/hide helpers check for null because each banner view is set only if its prepare
     * method ran.
     */
    private void hideCustomBanner() {
        mLogger.debug("hideCustomBanner() called");
        if (mCustomBanner != null) {
            mCustomBanner.setVisibility(View.GONE);
        }
    }

    private void showCustomBanner() {
        mLogger.debug("showCustomBanner() called");
        if (mCustomBanner != null) {
            mCustomBanner.setVisibility(View.VISIBLE);
        }
    }

    private void hideNoAdsBanner() {
        mLogger.debug("hideNoAdsBanner() called");
        if (mNoAdsLayout != null) {
            mNoAdsLayout.setVisibility(View.GONE);
        }
    }

    private void showNoAdsBanner() {
        mLogger.debug("showNoAdsBanner() called");
        if (mNoAdsLayout != null) {
            mNoAdsLayout.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onStart() {
        // Re-checks the banner state because a purchase or a dismissal may have happened while the
        // fragment was stopped. Only a switch into NO_BANNER changes views here: both banners are
        // hidden and the scroll listener is removed.
        super.onStart();
        final BannersState prevBannerState = mBannersState;
        mBannersState = getCurrentBannersState();
        if (BannersState.NO_BANNER == mBannersState) {
            hideNoAdsBanner();
            hideCustomBanner();
            if (mListProducts != null) {
                mListProducts.setOnScrollListener(null);
            }
            // Items are rebuilt, dropping the dummy row, only when the state actually changed.
            if (BannersState.NO_BANNER != prevBannerState) {
                refreshUi();
            }
        }
        // An active filter keeps both banners hidden, as the ACTIVATED event handling does.
        if (mProductAdapter != null && mProductAdapter.isFilterActive()) {
            hideNoAdsBanner();
            hideCustomBanner();
        }
        updateEmptyViewVisibility();
        if (mProductAdapter != null) {
            mProductAdapter.notifyDataSetChanged();
        }
        // Registered here and unregistered in onStop, so events arrive only while the fragment is
        // started.
        EventBus.getDefault().register(this);
    }

    /**
     * Returns early until initUI has created the adapter and both views. If there are packs, both
     * messages are hidden; if there are none and the list is filtered, the no-match view shows; if
     * there are none and the filter is off, the empty view shows. Any other combination leaves
     * both views as they were.
     */
    protected void updateEmptyViewVisibility() {
        if (mProductAdapter == null || mEmptyView == null
                || mNoFilteredPacksView == null) {
            return;
        }
        final boolean hasPacks = mProductAdapter.hasPacks();
        final boolean isFiltered = mProductAdapter.isFiltered();
        mLogger.debug("updateEmptyViewVisibility: hasPacks is {}, isFiltered is {}",
                hasPacks, isFiltered);
        if (hasPacks) {
            mEmptyView.setVisibility(View.GONE);
            mNoFilteredPacksView.setVisibility(View.GONE);
        } else if (isFiltered) {
            mEmptyView.setVisibility(View.GONE);
            mNoFilteredPacksView.setVisibility(View.VISIBLE);
        } else if (!mProductAdapter.isFilterActive()) {
            mEmptyView.setVisibility(View.VISIBLE);
            mNoFilteredPacksView.setVisibility(View.GONE);
        }
        if (!isEmptyViewNeeded()) {
            mEmptyView.setVisibility(View.GONE);
        }
    }

    @Override
    public void onStop() {
        EventBus.getDefault().unregister(this);
        super.onStop();
    }

    /**
     * A plain onEvent handler runs on the posting thread in greenrobot EventBus, unlike the
     * main-thread icon handler below.
     */
    public void onEvent(final ActivityPurchase.RefreshUiRequestEvent event) {
        mLogger.debug("onEvent(RefreshUiRequestEvent) called");
        refreshUi();
    }

    /**
     * Refreshes the pack list when a downloaded pack icon is visible on the screen.
     */
    public void onEventMainThread(final DownloadPackIconRunnable.PackIconDownloadedEvent event) {
        int packIconId = event.getId();
        mLogger.debug("onEventMainThread(PackIconDownloadedEvent): pack ID is {}", packIconId);
        if (mListProducts != null && mProductAdapter != null) {
            int packItemPosition = mProductAdapter.getItemPosition(packIconId);
            int firstVisibleItemPosition = mListProducts.getFirstVisiblePosition();
            int lastVisibleItemPosition = mListProducts.getLastVisiblePosition();
            // A position of -1, meaning the adapter did not find the pack, also triggers a
            // refresh, as does a pack between the first and last visible positions. For example,
            // with positions 6 to 17 visible, a pack at 20 is skipped until its cell is bound
            // again.
            if (packItemPosition == -1 ||
                    (firstVisibleItemPosition <= packItemPosition && packItemPosition <= lastVisibleItemPosition)) {
                mLogger.debug("onEventMainThread: pack icon is visible, let's refresh the adapter");
                mProductAdapter.notifyDataSetChanged();
            }
        } else if (mProductAdapter != null) {
            mProductAdapter.notifyDataSetChanged();
        }
    }

    public void refreshUi() {
        mLogger.debug("refreshUi() called");
        // The state is recomputed before getPacks so that the dummy row matches the new state. An
        // empty pack list leaves the adapter's current items in place.
        mBannersState = getCurrentBannersState();
        List<ActivityPurchase.Pack> packs = getPacks();
        if (!packs.isEmpty() && mProductAdapter != null) {
            mProductAdapter.setItems(packs);
            mProductAdapter.notifyDataSetChanged();
        }
        // The price label is refreshed only while some banner is present.
        if (BannersState.NO_BANNER != mBannersState && mPurchaseNoadsButton != null) {
            mPurchaseNoadsButton.setText(Utils.getNoadsPrice());
        }
        updateEmptyViewVisibility();
    }

    private boolean isEmptyViewNeeded() {
        return true;
    }

    private List<ActivityPurchase.Pack> getPacks() {
        // A new list is used so that inserting dummies at the front leaves the activity's own list
        // unchanged.
        List<ActivityPurchase.Pack> packs = new ArrayList<>();
        packs.addAll(((ActivityPurchase) getActivity()).getPacks());

        if (BannersState.NO_ADS_BANNER == mBannersState) {
            // Add dummy items to make space for the header
            List<ActivityPurchase.Pack> dummies = prepareDummyPacks();
            // Dummies go at index 0 so they fill the first grid row, under the no-ads banner.
            packs.addAll(0, dummies);
        }

        return packs;
    }

    /**
     * Returns a list of dummy items needed if "no ads" banner is present.
     */
    private List<ActivityPurchase.Pack> prepareDummyPacks() {
        List<ActivityPurchase.Pack> packs = new ArrayList<>();
        // One dummy instance, with an empty struct and an empty string, fills every slot; setDummy
        // marks it.
        ActivityPurchase.Pack dummyPack = new ActivityPurchase.Pack(new PacksDataStruct.PackStruct(), "");
        dummyPack.setDummy(true);

        // One dummy per column: with 3 columns, 3 dummies fill exactly the first row.
        int colsNumber = getGridViewColsNumber();

        // One dummy item per column leaves a blank row for the banner
        for (int i=0; i<colsNumber; i++) {
            packs.add(dummyPack);
        }

        return packs;
    }

    /**
     * Implemented by the host activity to report filter state when the view is built; later
     * changes arrive as FilterStateChangeEvent.
     */
    public interface CollectionsFilterCallback {
        boolean isFilterActive();

        String getCollectionsFilterText();
    }

    /**
     * Activation hides whichever banner is present and removes the scroll listener, so scrolling
     * cannot bring the no-ads header back; deactivation restores both. Text changes only
     * re-filter. This needs initUI to have run, because the adapter and grid are used without null
     * checks.
     */
    public void onEvent(final FilterStateChangeEvent event) {
        final FilterStateChangeEvent.FilterActions action = event.getAction();
        switch (action) {
            case ACTIVATED:
                mProductAdapter.enableFilter(event.getSearchText());
                if (BannersState.NO_ADS_BANNER == mBannersState) {
                    showNoAdsHeaderWithAnimation(false);
                    mListProducts.setOnScrollListener(null);
                } else if (BannersState.CUSTOM_BANNER == mBannersState) {
                    hideCustomBanner();
                }
                break;
            case FILTER_TEXT_CHANGED:
                mProductAdapter.filter(event.getSearchText());
                break;
            case DEACTIVATED:
                mProductAdapter.disableFilter();
                if (BannersState.NO_ADS_BANNER == mBannersState) {
                    showNoAdsHeaderWithAnimation(true);
                    mListProducts.setOnScrollListener(productsOnScrollListener);
                } else if (BannersState.CUSTOM_BANNER == mBannersState) {
                    showCustomBanner();
                }
                break;
            default:
        }
    }

    private AdapterView.OnItemClickListener mProductsOnItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(final AdapterView<?> parent, final View view,
                                final int position, long id) {
            // Passes the item at the clicked adapter position straight to the host activity.
            final ActivityPurchase.Pack item = (ActivityPurchase.Pack) parent
                    .getItemAtPosition(position);
            ((ActivityPurchase) getActivity()).onPackClick(item);
        }
    };

    private int getGridViewColsNumber() {
        // Determine number of columns in GridView so we can set the appropriate value
        // for wide empty banner view
        int itemWidth = getResources().getDimensionPixelSize(R.dimen.purchaseGridDimens);
        int screenWidth = Utils.getScreenWidth(getActivity());
        int colsNumber = (int) Math.ceil(screenWidth / itemWidth);
        return colsNumber;
    }

    private AbsListView.OnScrollListener productsOnScrollListener = new AbsListView.OnScrollListener() {
        // Previous first visible position, used to tell the scroll direction between calls.
        private int lastFirstVisiblePosition = 0;
        @Override
        public void onScrollStateChanged(final AbsListView view,
                                         final int scrollState) {

        }

        @Override
        public void onScroll(final AbsListView view, final int firstVisibleItem,
                             final int visibleItemCount, final int totalItemCount) {
            if (BannersState.NO_ADS_BANNER == mBannersState) {
                int colsNumber = getGridViewColsNumber();
                // Hides the header when scrolling down past the first row, and shows it when
                // scrolling up within the first four rows. With 3 columns, moving from 4 to 5
                // hides it, moving from 10 to 9 shows it, and moving from 15 to 14 does nothing.
                if (firstVisibleItem >= colsNumber && firstVisibleItem > lastFirstVisiblePosition) {
                    showNoAdsHeaderWithAnimation(false);
                } else if (firstVisibleItem < colsNumber * 4 && firstVisibleItem < lastFirstVisiblePosition) {
                    showNoAdsHeaderWithAnimation(true);
                }
                lastFirstVisiblePosition = firstVisibleItem;
            }
        }
    };

    private void showNoAdsHeaderWithAnimation(final boolean show) {
        // Skipped while an animation runs or before the banner exists. The banner is made visible
        // first so that a show animation can be seen, and then the API level picks a property
        // animator or a view animation.
        if (mIsAnimationInProgress || mNoAdsLayout == null) {
            return;
        }
        showNoAdsBanner();
        if (AppInfo.hasHoneycomb()) {
            animateNoAdsHeaderHoneycomb(show);
        } else {
            animateNoAdsHeaderPreHoneycomb(show);
        }
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    private void animateNoAdsHeaderHoneycomb(final boolean show) {
        // Sets the shared in-progress flag for exactly the lifetime of this animator.
        final Animator.AnimatorListener animatorListener = new AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(final Animator animation) {
                super.onAnimationStart(animation);
                mIsAnimationInProgress = true;
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                mIsAnimationInProgress = false;
            }
        };
        final ObjectAnimator mainAnimator = getObjectAnimator(show);
        mainAnimator.setDuration(mAnimationDuration);
        mainAnimator.addListener(animatorListener);
        mainAnimator.start();
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    private ObjectAnimator getObjectAnimator(boolean show) {
        if (show) {
            return ObjectAnimator.ofFloat(mNoAdsLayout, "y", 0);
        } else {
            int noAdsHeaderHeight = getResources().getDimensionPixelSize(
                    R.dimen.purchaseNoAdsLayoutHeight);
            return ObjectAnimator.ofFloat(mNoAdsLayout, "y", -noAdsHeaderHeight);
        }
    }

    private void animateNoAdsHeaderPreHoneycomb(final boolean show) {
        // A view animation does not move the real layout position, so the end listener sets
        // VISIBLE or GONE from previousShow to make the result stick. previousShow is updated
        // right after the start, so by the end it already holds this call's direction.
        if (previousShow == show) {
            return;
        }

        final Animation.AnimationListener animationListener = new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(final Animation animation) {
                mIsAnimationInProgress = true;
            }

            @Override
            public void onAnimationEnd(final Animation animation) {
                mIsAnimationInProgress = false;
                mNoAdsLayout.setVisibility(previousShow ? View.VISIBLE
                        : View.GONE);
            }

            @Override
            public void onAnimationRepeat(final Animation animation) {
            }
        };
        final int noAdsHeaderHeight = getResources().getDimensionPixelSize(
                R.dimen.purchaseNoAdsLayoutHeight);
        final TranslateAnimation animation = getTranslateAnimation(show,
                noAdsHeaderHeight);
        animation.setAnimationListener(animationListener);
        animation.setDuration(mAnimationDuration);
        mNoAdsLayout.startAnimation(animation);
        previousShow = show;
    }

    /**
     * Offsets are relative to the view: showing slides it from -height to 0, and hiding slides it
     * from 0 to -height.
     */
    private TranslateAnimation getTranslateAnimation(boolean show, int noAdsHeaderHeight) {
        if (show) {
            return new TranslateAnimation(0f, 0f, -noAdsHeaderHeight, 0f);
        } else {
            return new TranslateAnimation(0f, 0f, 0f, -noAdsHeaderHeight);
        }
    }
}
