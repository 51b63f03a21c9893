/*
 * Feeds a grid of purchasable packs, keeping the full pack list and a separately filtered list and
 * serving whichever one mFilterActive selects. Filtering goes through an android.widget.Filter, so
 * matching runs off the UI thread and the filtered list, the stored constraint and the change
 * notification are all updated together when results are published. Each row shows a placeholder
 * or a resized icon, the pack name with the first match of the constraint coloured, and a
 * triangular "new" mark whose size and text size are derived once from the grid item size. Dummy
 * packs only take up space and are never filtered in.
 */
package com.galrivia.emojidom.adapters;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Typeface;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.Shape;
import android.support.annotation.ColorRes;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.galrivia.emojidom.MyApplication;
import com.galrivia.emojidom.R;
import com.galrivia.emojidom.activities.ActivityPurchase;
import com.galrivia.emojidom.tasks.ImageResizeWorker;
import com.galrivia.emojidom.utils.AppInfo;
import com.galrivia.emojidom.utils.ImageDownloadManager;
import com.galrivia.emojidom.utils.LogUtils;
import com.galrivia.emojidom.utils.Utils;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Locale;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;

public class ProductAdapter extends BaseAdapter {

    private final Logger mLogger = LogUtils.getLogger(ProductAdapter.class.getSimpleName());
    private final ImageDownloadManager mImageDownloadManager;
    private LayoutInflater mInflater;
    /**
     * Full list, always a private copy of what the caller passed in.
     */
    private List<ActivityPurchase.Pack> mPacks;
    /**
     * Filled only in publishResults, so it can lag behind mPacks until a filter run completes.
     */
    private List<ActivityPurchase.Pack> mFilteredItems;
    /**
     * Last constraint whose results were published; used for highlighting, so the highlight always
     * matches the list shown.
     */
    private String mFilterConstraint;
    private CustomFilter mFilter;
    private boolean mFilterActive;
    private int mItemDimen;
    private int mPackTitleHeight;
    private Filter.FilterListener mFilterListener;
    private Bitmap mPlaceholder;
    private ImageResizeWorker mImageResizer;
    private final NewStateMarkDimensions mNewStateMarkDimentions;
    private ShapeDrawable mNewStateShape;
    /**
     * Cached text size for the "new" label; 0 means not yet computed.
     */
    private float mNewStateTextSize;
    /**
     * Cached resolved colour; 0 means not loaded yet.
     */
    private int mNewStateMarkColor;
    /**
     * Holds the colour value returned by getHighlightColor, loaded lazily; 0 means not loaded yet.
     */
    @ColorRes
    private int mHighlightColor;

    public ProductAdapter(Context context, List<ActivityPurchase.Pack> items, int itemDimen, Filter.FilterListener filterListener) {
        mPacks = new ArrayList<>();
        mFilteredItems = new ArrayList<>();
        mPacks.addAll(items);
        mFilterConstraint = "";
        mFilterListener = filterListener;
        mInflater = LayoutInflater.from(context);
        mPackTitleHeight = context.getResources().getDimensionPixelSize(R.dimen.purchase_item_text_height);

        mItemDimen = itemDimen;
        // Besides returning the worker, this call also sets mPlaceholder, which getView uses for
        // missing icons.
        mImageResizer = initImageResizeWorker(context, mItemDimen);

        mNewStateMarkDimentions = new NewStateMarkDimensions();
        mNewStateMarkDimentions.calculateDimensions(context.getResources(), mItemDimen);

        mImageDownloadManager = MyApplication.getInstance().getImageDownloadManager();
    }

    private ImageResizeWorker initImageResizeWorker(Context context, int itemDimen) {
        mImageResizer = new ImageResizeWorker(context, itemDimen);
        // The placeholder is decoded once at the square item size and shared by every row.
        mPlaceholder = ImageResizeWorker.decodeSampledBitmapFromResource(context.getResources(), R.drawable.pack_placeholder, itemDimen, itemDimen);
        mImageResizer.setLoadingImage(mPlaceholder);
        mImageResizer.setImageFadeIn(false);
        // Uses the application-wide image cache, so resized icons are shared with other users of
        // that cache.
        mImageResizer.setImageCache(MyApplication.getInstance().getImageCache());
        return mImageResizer;
    }

    @Override
    public int getCount() {
        return getItems().size();
    }

    @Override
    public ActivityPurchase.Pack getItem(int position) {
        return getItems().get(position);
    }

    /**
     * While the filter is active the grid shows mFilteredItems even if it is still empty because
     * no results have been published yet.
     */
    private List<ActivityPurchase.Pack> getItems() {
        return mFilterActive ? mFilteredItems : mPacks;
    }

    public void setItems(List<ActivityPurchase.Pack> packs) {
        mPacks = new ArrayList<>(packs);
        // Re-filtering is asynchronous; until results arrive the grid keeps showing the previous
        // filtered list.
        if (mFilterActive) filter(mFilterConstraint);
    }

    /**
     * Searches the list currently shown, so the same pack can have different positions with and
     * without a filter; returns -1 if absent.
     */
    public int getItemPosition(int packId) {
        List<ActivityPurchase.Pack> items = getItems();
        int position;
        for (position = 0; position < items.size(); position++) {
            if (items.get(position).getPackID() == packId) return position;
        }
        return -1;
    }

    @Override
    public long getItemId(int position) {
        // Ids are positions, so they change whenever the filter changes the list.
        return position;
    }

    @Override
    public View getView(int position, View rowView, ViewGroup parent) {

        // Recycled rows already carry their ViewWrapper tag and sized "new" mark; only fresh rows
        // need that setup.
        if (rowView == null) rowView = newView();

        ActivityPurchase.Pack pack = getItem(position);

        // Layout params are reset on every bind because a recycled row may switch between dummy
        // and real.
        manageViewVisibility(rowView, pack.isDummy());

        ViewWrapper wrapper = (ViewWrapper) rowView.getTag();

        if (!pack.isDummy()) { // real pack
            File iconFile = new File(pack.getPackIconPath());
            // An icon is only decoded when its file exists and no download for that pack is
            // running, so a half-written file is never loaded.
            if (!iconFile.exists() || mImageDownloadManager.isPackIconDownloadInProgress(pack.getPackID())) {
                wrapper.image.setImageBitmap(mPlaceholder); // placeholder will be shown until real image is loaded
                if (!iconFile.exists())
                    mLogger.debug("Pack icon file doesn't exist: " + iconFile.getAbsolutePath());
            } else if (mImageResizer != null) {
                mImageResizer.loadImage(pack, wrapper.image); // real image
            }
            preparePackName(pack, wrapper.text);
            manageNewStateMarkVisibility(wrapper.newStateMark, wrapper.newStateText, pack.isNew());
        } else { // dummy
            manageNewStateMarkVisibility(wrapper.newStateMark, wrapper.newStateText, false);
        }

        return rowView;
    }

    private void manageNewStateMarkVisibility(View newStateMark, TextView newStateText, boolean isNew) {
        if (isNew) {
            newStateMark.setVisibility(View.VISIBLE);
            newStateText.setVisibility(View.VISIBLE);
        } else {
            newStateMark.setVisibility(View.INVISIBLE);
            newStateText.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public int getItemViewType(int position) {
        return super.getItemViewType(position);
    }

    /**
     * The flag is set before filtering, so the grid switches to the old filtered list at once and
     * updates when results are published.
     */
    public void enableFilter(String text) {
        mFilterActive = true;
        filter(text);
    }

    /**
     * The grid switches back to mPacks immediately; the empty-constraint run still refills
     * mFilteredItems with all real packs and resets the published constraint.
     */
    public void disableFilter() {
        mFilterActive = false;
        mFilterConstraint = "";
        filter(mFilterConstraint);
    }

    private void manageViewVisibility(View rowView, boolean isDummy) {
        if (isDummy) {
            // Dummies keep a square cell without the title strip and are hidden but still occupy
            // space.
            rowView.setLayoutParams(new AbsListView.LayoutParams(mItemDimen, mItemDimen));
            rowView.setVisibility(View.INVISIBLE);
        } else {
            rowView.setLayoutParams(new AbsListView.LayoutParams(mItemDimen, mItemDimen + mPackTitleHeight));
            rowView.setVisibility(View.VISIBLE);
        }
    }

    private void preparePackName(ActivityPurchase.Pack pack, TextView textView) {
        if (getItems().isEmpty()) {
            textView.setText(pack.getPackName());
        } else {
            // With an empty constraint the match is found at index 0 with length 0, so the span
            // covers no characters and nothing is coloured.
            textView.setText(prepareSpannedPackName(pack.getPackName(), mFilterConstraint));
        }

    }

    private SpannableString prepareSpannedPackName(String packName, String filterConstraint) {
        SpannableString spannableString = new SpannableString(packName);
        // Only the first case-insensitive occurrence is coloured; for "Cats" and "AT" the match is
        // at 1 and the span covers characters 1 to 3.
        int constraintPosition = StringUtils.indexOfIgnoreCase(packName, filterConstraint, 0);
        if (constraintPosition >= 0) {
            spannableString.setSpan(new ForegroundColorSpan(getHighlightColor()),
                    constraintPosition, constraintPosition + filterConstraint.length(), 0);
        }
        return spannableString;
    }

    @NonNull
    private View newView() {
        // Inflated without a parent, so the layout params set later in manageViewVisibility are
        // what size the row.
        View rowView = mInflater.inflate(R.layout.purchase_grid_item, null);
        ViewWrapper wrapper = new ViewWrapper(rowView);
        rowView.setTag(wrapper);
        prepareNewStateMark(wrapper.newStateMark);
        prepareNewStateText(wrapper.newStateText);
        return rowView;
    }

    private void prepareNewStateText(TextView textView) {
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) textView.getLayoutParams();
        // Sizes are floats in pixels and are truncated to whole pixels here.
        layoutParams.width = (int) mNewStateMarkDimentions.textWidth;
        layoutParams.rightMargin = (int) mNewStateMarkDimentions.padding;
        layoutParams.bottomMargin = (int) mNewStateMarkDimentions.textBottomMargin;
        textView.requestLayout();
        // The computed size is in raw pixels, hence COMPLEX_UNIT_PX rather than sp.
        textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getNewMarkTextSize(textView));

    }

    private void prepareNewStateMark(View newStateMark) {
        newStateMark.getLayoutParams().width = (int) mNewStateMarkDimentions.markWidth;
        newStateMark.getLayoutParams().height = (int) mNewStateMarkDimentions.markHeight;
        // setBackground exists only from Jelly Bean on; older versions need the older
        // setBackgroundDrawable.
        if (AppInfo.hasJellyBean())
            newStateMark.setBackground(getNewStateShape());
        else
            newStateMark.setBackgroundDrawable(getNewStateShape());
        newStateMark.requestLayout();
    }

    private float getNewMarkTextSize(TextView textView) {
        // Computed once from the first row's label and reused for all rows, so every label must
        // share the same text and typeface.
        if (mNewStateTextSize == 0) {
            float baseSize = textView.getResources().getDimension(R.dimen.textNewSize);
            // Room left for the text once padding on both sides is removed from the label width.
            float maxAvailableWidth = mNewStateMarkDimentions.textWidth - 2 * mNewStateMarkDimentions.padding;
            // Starts from twice the base dimension and shrinks from there, so the label is at most
            // double the base size.
            mNewStateTextSize = getMaxAppropriateTextSize(textView.getText().toString(), baseSize * 2, maxAvailableWidth, textView.getTypeface());
        }
        return mNewStateTextSize;
    }

    private ShapeDrawable getNewStateShape() {
        // One drawable is shared by the backgrounds of all rows.
        if (mNewStateShape == null) {
            Shape triangle = new TriangleShape();
            ShapeDrawable drawable = new ShapeDrawable(triangle);
            drawable.getPaint().setColor(getNewStateMarkColor());
            mNewStateShape = drawable;
        }
        return mNewStateShape;
    }

    private int getNewStateMarkColor() {
        if (mNewStateMarkColor == 0) {
            mNewStateMarkColor = MyApplication.getInstance().getRes().getColor(R.color.red);
        }
        return mNewStateMarkColor;
    }

    // Shrinks the text size step by step until the text fits into maxWidth
    private float getMaxAppropriateTextSize(String text, float startTextSize, float maxWidth, Typeface tf) {
        // Shrinks by 1 px per step, and the loop stops only once the width is strictly below
        // maxWidth. For example, starting at 40 px with text measuring 50 px and maxWidth 30, it
        // keeps stepping down until the measured width is under 30.
        Paint testPaint = new Paint();
        float textSize = startTextSize;
        testPaint.setTypeface(tf);
        testPaint.setTextSize(textSize);
        float textWidth = testPaint.measureText(text);
        while (textWidth >= maxWidth) {
            textSize--;
            testPaint.setTextSize(textSize);
            textWidth = (int) testPaint.measureText(text);
        }
        return textSize;
    }

    public boolean isFiltered() {
        // Differs from isFilterActive: the filter can be active with empty text, and then this
        // returns false.
        return StringUtils.isNotEmpty(mFilterConstraint);
    }

    public boolean hasPacks() {
        // Returns false when the shown list is empty; otherwise it scans the full list and reports
        // whether any pack is not a dummy.
        if (getCount() == 0) {
            return false;
        } else {
            for (ActivityPurchase.Pack pack: mPacks
                    ) {
                if (!pack.isDummy()) return true;
            }
            return false;
        }
    }

    public void filter(String filterConstraint) {
        // Filter.filter returns at once; performFiltering runs on a worker thread, then
        // publishResults and the listener run on the UI thread.
        getFilter().filter(filterConstraint, mFilterListener);
    }

    private CustomFilter getFilter() {
        if (mFilter == null) {
            mFilter = new CustomFilter();
        }
        return mFilter;
    }

    private int getHighlightColor() {
        if (mHighlightColor == 0) {
            mHighlightColor = ContextCompat.getColor(MyApplication.getInstance(), R.color.highlight_color);
        }
        return mHighlightColor;
    }

    public boolean isFilterActive() {
        return mFilterActive;
    }

    /**
     * Row holder stored as the row view's tag, so findViewById runs only when a row is inflated.
     */
    private static class ViewWrapper {
        public final View newStateMark;
        public final TextView newStateText;
        public final ImageView image;
        public final TextView text;

        private ViewWrapper(View rowView) {
            image = (ImageView) rowView.findViewById(R.id.pack_image);
            text = (TextView) rowView.findViewById(R.id.pack_name);
            newStateText = (TextView) rowView.findViewById(R.id.newMarkText);
            newStateMark = rowView.findViewById(R.id.newStateMark);
        }
    }

    class CustomFilter extends Filter {

        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            mLogger.debug("performFiltering() called; " + mPacks.size() + " items");
            long t = System.currentTimeMillis();
            FilterResults results = new FilterResults();
            // With no packs at all, the count is -1 and the values are null, so publishResults
            // just empties the filtered list.
            if (mPacks.isEmpty()) {
                results.count = -1;
            } else {
                ArrayList<ActivityPurchase.Pack> items = filterItems(constraint);
                results.count = items.size();
                results.values = items;
            }
            mLogger.debug("Filtering " + mPacks.size() + " items took " + (System.currentTimeMillis() - t) + " ms");
            return results;
        }

        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {
            mLogger.debug("publishResults() called");
            mLogger.debug("publishResults: filtered items count is " + results.count);
            // The constraint, the filtered list and the notification are updated together on the
            // UI thread, so getView never sees a mix of old and new.
            mFilterConstraint = constraint.toString();
            mFilteredItems.clear();
            Collection<ActivityPurchase.Pack> items = (Collection<ActivityPurchase.Pack>) results.values;
            if (items != null) mFilteredItems.addAll(items);
            ProductAdapter.this.notifyDataSetChanged();
        }

        @NonNull
        private ArrayList<ActivityPurchase.Pack> filterItems(CharSequence constraint) {
            ArrayList<ActivityPurchase.Pack> filteredItems = new ArrayList<>();
            for (ActivityPurchase.Pack pack : mPacks) {
                if (!pack.isDummy()) {
                    if (constraint.length() == 0) {
                        filteredItems.add(pack);
                    } else {
                        String filterPattern = constraint.toString().toLowerCase();
                        if (pack.getPackName().toLowerCase().contains(filterPattern))
                            filteredItems.add(pack);
                    }
                }
            }
            return filteredItems;
        }

    }

    /**
     * Right triangle covering the bottom-right half of the view's bounds, with its right angle at
     * the bottom-right corner.
     */
    private class TriangleShape extends Shape {
        Path path = new Path();

        @Override
        protected void onResize(float width, float height) {
            path.reset();
            path.moveTo(width, 0);
            path.lineTo(width, height);
            path.lineTo(0, height);
            path.close();
        }

        @Override
        public void draw(Canvas canvas, Paint paint) {
            canvas.drawPath(path, paint);
        }
    }

    /**
     * Derives the size of the "new" mark and its label from the grid item size, with smaller
     * insets for some default-locale languages.
     */
    private class NewStateMarkDimensions {
        public float markWidth;
        public float markHeight;
        public float textWidth;
        public float padding;
        public float gridDimen;
        public float textBottomMargin;

        public void calculateDimensions(Resources resources, int gridDimen) {
            this.gridDimen = gridDimen;
            // The mark is a square of side gridDimen / 2.7; for a 270 px item it is 100 px.
            this.markWidth = this.gridDimen / 2.7f;
            this.markHeight = this.gridDimen / 2.7f;
            // For these default-locale languages, padding is zero, the inset is a fifteenth of the
            // side instead of a tenth, and the bottom margin is 13 dp instead of 10 dp.
            List<String> smallPaddingLanguageCodes = Arrays.asList("ko", "fr", "ru", "pl");
            String language = Locale.getDefault().getLanguage();
            if (smallPaddingLanguageCodes.contains(language)) {
                this.padding = 0;
                // Multiplying by sqrt(2) gives the diagonal of a square with that side; for a 100
                // px mark this is 1.414 × (66.7 − 6.7) ≈ 84.9 px.
                this.textWidth = (float) (Math.sqrt(2) * (2f * this.markWidth / 3f - this.markWidth / 15f) - 2 * this.padding);
                this.textBottomMargin = Utils.dpToPx(resources, 13);
            } else {
                this.padding = resources.getDimension(R.dimen.textNewPadding);
                // For a 100 px mark this is 1.414 × (66.7 − 10) ≈ 80.1 px, minus twice the
                // padding.
                this.textWidth = (float) (Math.sqrt(2) * (2f * this.markWidth / 3f - this.markWidth / 10f) - 2 * this.padding);
                this.textBottomMargin = Utils.dpToPx(resources, 10);
            }
        }
    }
}
