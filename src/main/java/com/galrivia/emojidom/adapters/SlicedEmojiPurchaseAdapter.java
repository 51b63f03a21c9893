/*
 * Binds a grid of pre-sliced emoji images, one file per cell, and lets the user tick unpurchased
 * emojis when choice mode is on. Each cell index maps both to a file in the image array and to an
 * ItemWrapper that holds the emoji and its checked flag. Cell sizes, paddings and the empty
 * checkbox bitmap are computed once from the grid width. Checked positions can be saved with
 * getCheckedItemsPositions and applied again with restoreSelection.
 */
package com.galrivia.emojidom.adapters;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;

import com.galrivia.emojidom.MyApplication;
import com.galrivia.emojidom.R;
import com.galrivia.emojidom.models.Emoji;
import com.galrivia.emojidom.utils.AppInfo;
import com.galrivia.emojidom.utils.EmojiPurchaseAdapterInterface;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class SlicedEmojiPurchaseAdapter extends ArrayAdapter<File> implements
		EmojiPurchaseAdapterInterface {

	private LayoutInflater mInflater;
	private boolean mChoiceModeEnable;
	private List<ItemWrapper> mItems;
	private final File [] mGridImages;
	private int mPaddingHorizontal;
	private int mPaddingVertical;
	private Bitmap mUncheckedDrawable;
	private int mWidth;
	private int mHeight;
	private int mFooterHeight;
	private final int mFooterFirstPosition;

	public SlicedEmojiPurchaseAdapter(Context context, int textViewResourceId,
			List<Emoji> emojis, File [] gridImages, int gridWidth) {
		super(context, textViewResourceId, gridImages);
		mInflater = LayoutInflater.from(context);
		mChoiceModeEnable = false;
		mItems = new ArrayList<ItemWrapper>();
		for (Emoji emoji: emojis) {
			mItems.add(new ItemWrapper(emoji));
		}
		// the last five grid images form the footer row
		mFooterFirstPosition = gridImages.length - 5;
		// Cells with no matching emoji get a placeholder marked purchased, which isEnabled and
		// prepareView treat as never selectable.
		for (int i = emojis.size(); i < gridImages.length; i++) {
			Emoji emoji = new Emoji();
			emoji.setPurchased();
			mItems.add(new ItemWrapper(emoji));
		}
		prepareViewsDimensions(context, gridWidth);
		mGridImages = gridImages;
	}

	private void prepareViewsDimensions(Context context, int gridWidth) {
		// Item sizes, checkbox paddings and the checkbox bitmap scale are all derived from the grid width.
		// Before Honeycomb the items are slightly lower.
		mWidth = gridWidth;
		// For a grid width of 144: horizontal padding 144*11/124 = 12, height 144*114/124 = 132
		// (130 before Honeycomb), footer height 144*36/720*5 = 36, and vertical padding 132*10/115
		// = 11. Integer division truncates each value except the footer height, which is rounded.
		mPaddingHorizontal = gridWidth*11/124;
		mHeight = gridWidth*114/124;
		if (!AppInfo.hasHoneycomb()) {
			mHeight = gridWidth*112/124;
		}
		mFooterHeight = (int) (gridWidth*36./720.*5. + 0.5); 
		mPaddingVertical = mHeight*10/115;
		int checkedDrawableWidth = gridWidth - mPaddingHorizontal*2;
		// The scale is the width left between the horizontal paddings (120 for a width of 144)
		// divided by the checked image's reference width. The empty checkbox bitmap is resized by
		// that same factor.
		float scale = checkedDrawableWidth/context.getResources().getDimension(R.dimen.gridSpriteCheckedImageWidth);
		mUncheckedDrawable = BitmapFactory.decodeResource(context.getResources(), R.drawable.checkbox_empty);
		final int dimension = (int) MyApplication.getInstance().getResources().getDimension(R.dimen.purchaseCheckboxDimensions);
		mUncheckedDrawable = Bitmap.createScaledBitmap(mUncheckedDrawable, (int) (dimension*scale), (int) (dimension*scale), true);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view;
		if (convertView == null) {
			view = mInflater.inflate(
					R.layout.list_item_smile_checkable_with_image, parent,
					false);
			view.setTag(new ViewHolder(view));
		} else {
			view = convertView; 
		}
		// Cells before the footer start get the full item height and footer cells get the shorter
		// footer height. With fewer than five images the start is negative, so every cell takes
		// the footer height.
		if (position < mFooterFirstPosition) {
			view.setLayoutParams(new AbsListView.LayoutParams(mWidth, mHeight));
		} else {
			view.setLayoutParams(new AbsListView.LayoutParams(mWidth, mFooterHeight));
		}
		ItemWrapper item = mItems.get(position);
		ViewHolder holder = (ViewHolder) view.getTag();
		// The cell image is decoded from its file on every bind, including binds of recycled
		// views.
		holder.image.setImageBitmap(BitmapFactory.decodeFile(mGridImages[position].getAbsolutePath()));
		// Purchased emojis, placeholders included, mark the holder disabled, so no checkbox is
		// drawn for them.
		holder.disable = item.emoji.isPurchased();
		holder.prepareView(item.cheked);
		return view;
	}

	class ViewHolder {
		public ImageView image;
		public ImageView checkboxUnchecked;
		public ImageView checkboxChecked;
		public boolean disable = false;

		private ViewHolder(View view) {
			image = (ImageView) view.findViewById(R.id.image);
			checkboxUnchecked = (ImageView) view.findViewById(R.id.checkboxUnchecked);
			checkboxUnchecked.setPadding(mPaddingHorizontal, mPaddingVertical, mPaddingHorizontal, mPaddingVertical);
			checkboxUnchecked.setImageBitmap(mUncheckedDrawable);
			checkboxChecked = (ImageView) view.findViewById(R.id.checkboxChecked);
			checkboxChecked.setPadding(mPaddingHorizontal, mPaddingVertical, mPaddingHorizontal, mPaddingVertical);
		}
		
		private void prepareView(boolean cheked) {
			// Checkboxes show only in choice mode and only for unpurchased emojis, with exactly
			// one of the two images visible. Otherwise both are hidden.
			if (mChoiceModeEnable && !disable) {
				checkboxChecked.setVisibility(cheked ? View.VISIBLE : View.INVISIBLE);
				checkboxUnchecked.setVisibility(!cheked ? View.VISIBLE : View.INVISIBLE);
			} else {
				checkboxChecked.setVisibility(View.INVISIBLE);
				checkboxUnchecked.setVisibility(View.INVISIBLE);			
			}
		}
	}

	@Override
	public void handleOnItemClick(int position, View view) {
		// Clicks outside choice mode are ignored. Inside it, the checked flag flips and only the
		// clicked cell is redrawn.
		if (mChoiceModeEnable) {
			ItemWrapper item = mItems.get(position);
			item.cheked = !item.cheked;
			ViewHolder holder = (ViewHolder) (view.getTag());
			holder.prepareView(item.cheked);
		}
	}

	@Override
	public int getCheckedItemsAmount() {
		int result = 0;
		for (ItemWrapper item: mItems) {
			if (item.cheked)
				result++;
		}
		return result;
	}

	@Override
	public void setChoiceModeEnable(boolean value) {
		mChoiceModeEnable = value;
		// Rebinds every cell so the checkboxes appear or vanish together. Checked flags are kept
		// when choice mode is turned off.
		this.notifyDataSetChanged();
	}

	@Override
	public boolean isChoiceModeEnable() {
		return mChoiceModeEnable;
	}

	@Override
	public boolean areAllItemsEnabled() {
		return mChoiceModeEnable;
	}

	@Override
	public boolean isEnabled(int position) {
		// Only unpurchased cells accept clicks, and only in choice mode.
		return !(mItems.get(position).emoji.isPurchased()) && mChoiceModeEnable;
	}

	@Override
	public List<Emoji> getCheckedItems() {
		List<Emoji> result = new ArrayList<Emoji>();
		for (ItemWrapper item: mItems) {
			if (item.cheked)
				result.add(item.emoji);
		}
		return result;
	}

	@Override
	public ArrayList<Integer> getCheckedItemsPositions() {
		ArrayList<Integer> result = new ArrayList<Integer>();
		for (ItemWrapper item: mItems) {
			if (item.cheked)
				result.add(mItems.indexOf(item));
		}
		return result;
	}

	@Override
	public void restoreSelection(ArrayList<Integer> values) {
		// Expects positions like those from getCheckedItemsPositions. It only sets flags and never
		// clears ones that are already checked.
		for (Integer position: values)
			mItems.get(position).cheked = true;
		this.notifyDataSetChanged();
	}

	private class ItemWrapper {
		public Emoji emoji;
		public boolean cheked;

		private ItemWrapper(Emoji emoji) {
			this.emoji = emoji;
			this.cheked = false;
		}
	}
}
