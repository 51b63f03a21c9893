/*
 * Shows a grid or list of purchasable media thumbnails, with an optional multi-select mode driven
 * by the caller through the EmojiPurchaseAdapterInterface methods. Each media struct is wrapped in
 * an ItemWrapper that holds its checked flag, so selection lives in the adapter rather than in
 * recycled views. getView binds a ViewHolder, loads the thumbnail from the local file through the
 * resize worker or shows the placeholder, and sets checkbox and "new" mark visibility from the
 * choice-mode flag. setData swaps in a new list and carries the selection over by media ID.
 */
package com.galrivia.emojidom.adapters;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.annotation.NonNull;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;

import com.galrivia.emojidom.MyApplication;
import com.galrivia.emojidom.R;
import com.galrivia.emojidom.consts.Constants;
import com.galrivia.emojidom.models.structs.PacksDataStruct;
import com.galrivia.emojidom.tasks.ImageResizeWorker;
import com.galrivia.emojidom.utils.EmojiPurchaseAdapterInterface;
import com.galrivia.emojidom.utils.FileHelper;
import com.galrivia.emojidom.utils.ImageDownloadManager;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * The superclass receives the original list, but getCount and getItem read mItems, so that wrapper
 * list is what the view displays.
 */
public class EmojiPurchaseAdapter extends ArrayAdapter<PacksDataStruct.MediaStruct> implements EmojiPurchaseAdapterInterface {

    private Bitmap mUncheckedDrawable;
    private LayoutInflater mInflater;
    private boolean mChoiceModeEnable;
    private List<ItemWrapper> mItems;
    private Bitmap mPlaceholder;
    private ImageResizeWorker mImageResizer;
    private final ImageDownloadManager mImageDownloadManager;
    /**
     * The same value serves as the thumbnail edge size for the resize worker and as the bucket for
     * locating media files.
     */
    private int mBucket;

    public EmojiPurchaseAdapter(Context context, List<PacksDataStruct.MediaStruct> items, int bucket) {
        // Resource id 0 is never inflated by the superclass because getView inflates its own
        // layout.
        super(context, 0, items);
        mInflater = LayoutInflater.from(context);
        mBucket = bucket;
        mChoiceModeEnable = false;

        mItems = new ArrayList<ItemWrapper>();
        for (PacksDataStruct.MediaStruct item : items) {
            mItems.add(new ItemWrapper(item));
        }
        prepareViewsDimensions(context);
        // With a non-positive bucket no resize worker is made here; setData creates one later if
        // it is still missing.
        if (bucket > 0) {
            mImageResizer = initImageResizeWorker(context, bucket);
        }
        mImageDownloadManager = MyApplication.getInstance().getImageDownloadManager();
    }

    /**
     * Ids are read before the list is cleared, and getCheckedItemIds returns none outside choice
     * mode. So a selection survives only while choice mode is on, and only for items whose mID
     * appears in the new list.
     */
    public void setData(List<PacksDataStruct.MediaStruct> items, int bucket) {
        mBucket = bucket;
        ArrayList<Integer> checkedIds = getCheckedItemIds();
        mItems.clear();
        for (PacksDataStruct.MediaStruct item : items) {
            mItems.add(new ItemWrapper(item));
        }
        restoreSelection(checkedIds);
        if (mImageResizer == null) {
            mImageResizer = initImageResizeWorker(getContext(), bucket);
        }
    }

    @Override
    public int getCount() {
        return mItems.size();
    }

    @Override
    public PacksDataStruct.MediaStruct getItem(int position) {
        return mItems.get(position).mediaStruct;
    }

    private ImageResizeWorker initImageResizeWorker(Context context, int imageThumbSize) {
        ImageResizeWorker imageResizer = new ImageResizeWorker(context, imageThumbSize);
        // The placeholder is decoded and sampled at the thumbnail size. It doubles as the worker's
        // loading image and as the image shown when a file is absent or still downloading. Each
        // call replaces mPlaceholder.
        mPlaceholder = ImageResizeWorker.decodeSampledBitmapFromResource(context.getResources(),
                R.drawable.placeholder, imageThumbSize, imageThumbSize);
        imageResizer.setLoadingImage(mPlaceholder);
        imageResizer.setImageFadeIn(false);
        imageResizer.setImageCache(MyApplication.getInstance().getImageCache());
        return imageResizer;
    }

    private void prepareViewsDimensions(Context context) {
        Bitmap uncheckedDrawableSrc = BitmapFactory.decodeResource(context.getResources(),
                R.drawable.checkbox_empty);
        // getDimension returns pixels as a float, and the cast truncates it, so 24.7px becomes a
        // 24px square checkbox.
        final int imageSizeDimens = (int) context.getResources().getDimension(R.dimen.purchaseCheckboxDimensions);
        mUncheckedDrawable = Bitmap.createScaledBitmap(uncheckedDrawableSrc, imageSizeDimens,
                imageSizeDimens, true);
    }

    @NonNull
    @Override
    public View getView(int position, View convertView, @NonNull ViewGroup viewGroup) {

        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.list_item_smile_checkable, viewGroup, false);
            // A holder is built once per inflated row. Recycled rows reuse it, so every field must
            // be reset on each bind below.
            convertView.setTag(new ViewHolder(convertView));
        }

        ItemWrapper itemWrapper = mItems.get(position);
        ViewHolder holder = (ViewHolder) convertView.getTag();
        holder.disable = isMediaPurchased(itemWrapper.mediaStruct);

        displayMedia(itemWrapper.mediaStruct, holder.image);
        holder.prepareView(itemWrapper.checked, itemWrapper.mediaStruct != null && itemWrapper.mediaStruct.isNew);

        return convertView;
    }

    private boolean isMediaPurchased(PacksDataStruct.MediaStruct media) {
        return false;
    }

    /**
     * The file is used only when it exists and no download for that media ID is running, which
     * avoids reading a partly written file. Otherwise the placeholder is shown. Nothing is loaded
     * when no resize worker exists.
     */
    private void displayMedia(PacksDataStruct.MediaStruct media, ImageView iv) {
        File file = FileHelper.getMediaFile(media, mBucket);

        if (file.exists() && !mImageDownloadManager.isMediaDownloadInProgress(media.mID)) {
            if (mImageResizer != null) {
                mImageResizer.loadImage(
                        file.getAbsolutePath(),
                        Constants.SmileysCategory.REGULAR_MEDIA,
                        iv);
            }
        } else {
            iv.setImageBitmap(mPlaceholder);
        }
    }

    @Override
    public void handleOnItemClick(int position, View view) {
        // Clicks outside choice mode change nothing. In choice mode the wrapper's flag toggles
        // even if the view has no holder; in that case only the on-screen checkbox is left stale
        // until the next getView.
        if (mChoiceModeEnable) {
            ItemWrapper wrapper = mItems.get(position);
            wrapper.checked = !wrapper.checked;

            Object tag = view.getTag();
            if (tag == null) {
                return;
            }
            ViewHolder holder = (ViewHolder) tag;
            holder.prepareView(wrapper.checked, wrapper.mediaStruct != null && wrapper.mediaStruct.isNew);
        }
    }

    @Override
    public int getCheckedItemsAmount() {
        int checked = 0;
        for (ItemWrapper wrapper : mItems) {
            if (wrapper.checked) {
                checked++;
            }
        }
        return checked;
    }

    @Override
    public void setChoiceModeEnable(boolean isEnable) {
        mChoiceModeEnable = isEnable;
        notifyDataSetChanged();
    }

    @Override
    public boolean isChoiceModeEnable() {
        return mChoiceModeEnable;
    }

    @Override
    public boolean areAllItemsEnabled() {
        // Outside choice mode every row reports itself disabled, so the list does not treat rows
        // as clickable until selection starts.
        return mChoiceModeEnable;
    }

    @Override
    public boolean isEnabled(int position) {
        return !isMediaPurchased(mItems.get(position).mediaStruct) && mChoiceModeEnable;
    }

    @Override
    public List<PacksDataStruct.MediaStruct> getCheckedItems() {
        List<PacksDataStruct.MediaStruct> checkedItems = new ArrayList<>();
        for (ItemWrapper wrapper : mItems) {
            if (wrapper.checked) {
                checkedItems.add(wrapper.mediaStruct);
            }
        }
        return checkedItems;
    }

    @Override
    public ArrayList<Integer> getCheckedItemsPositions() {
        ArrayList<Integer> positions = new ArrayList<>();
        for (ItemWrapper wrapper : mItems) {
            if (wrapper.checked) {
                // indexOf looks up this wrapper by identity, so the result is its own index. Each
                // checked item costs a further scan of the list.
                positions.add(mItems.indexOf(wrapper));
            }
        }
        return positions;
    }

    public ArrayList<Integer> getCheckedItemIds() {
        ArrayList<Integer> ids = new ArrayList<>();
        if (!mChoiceModeEnable) {
            return ids;
        }
        for (ItemWrapper wrapper : mItems) {
            if (wrapper.checked && wrapper.mediaStruct != null) {
                ids.add(wrapper.mediaStruct.mID);
            }
        }
        return ids;
    }

    /**
     * Linear scan by media ID. Returns the first match, or -1 when absent.
     */
    public int getItemPosition(int mediaId) {
        for (int i = 0; i< mItems.size(); i++) {
            if (mItems.get(i).mediaStruct.mID == mediaId) {
                return i;
            }
        }
        return -1;
    }

    @Override
    public void restoreSelection(ArrayList<Integer> selectedItems) {
        // Only sets flags to true and never clears existing checks, so calling it on a list that
        // already has a selection adds to that selection. It triggers a redraw.
        if (mItems == null || selectedItems == null) return;

        for (ItemWrapper wrapper : mItems) {
            if (wrapper.mediaStruct != null
                    && selectedItems.contains(wrapper.mediaStruct.mID)) {
                wrapper.checked = true;
            }
        }
        notifyDataSetChanged();
    }

    private class ItemWrapper {
        public PacksDataStruct.MediaStruct mediaStruct;
        public boolean checked;

        private ItemWrapper(PacksDataStruct.MediaStruct struct) {
            mediaStruct = struct;
            checked = false;
        }
    }

    class ViewHolder {
        public ImageView image;
        public boolean disable = false;
        public ImageView checkboxUnchecked;
        public ImageView checkboxChecked;
        public View newStateMark;

        private ViewHolder(View view) {
            image = (ImageView) view.findViewById(R.id.purchase_item_image);
            checkboxUnchecked  = (ImageView) view.findViewById(R.id.checkboxUnchecked);
            // Every holder receives the shared scaled bitmap made in prepareViewsDimensions, which
            // therefore must run before any view is inflated.
            checkboxUnchecked.setImageBitmap(mUncheckedDrawable);
            checkboxChecked = (ImageView) view.findViewById(R.id.checkboxChecked);
            newStateMark = view.findViewById(R.id.imgIndNew);
        }

        private void prepareView(boolean checked, boolean isNew) {
            // In active choice mode exactly one of the two checkbox images is visible and the
            // "new" mark is hidden. Otherwise both checkboxes are hidden and the mark shows only
            // for new items. For example, with choice mode off and isNew true, only the mark is
            // visible.
            if (mChoiceModeEnable && !disable) {
                checkboxChecked.setVisibility(checked ? View.VISIBLE : View.INVISIBLE);
                checkboxUnchecked.setVisibility(checked ? View.INVISIBLE : View.VISIBLE);
                newStateMark.setVisibility(View.GONE);
            } else {
                checkboxChecked.setVisibility(View.INVISIBLE);
                checkboxUnchecked.setVisibility(View.INVISIBLE);
                newStateMark.setVisibility(isNew ? View.VISIBLE : View.GONE);
            }
        }
    }
}
