/*
 * Backs a settings list of emoji groups in which the user marks the groups that should get HD
 * stickers. Each row's checkbox, enabled state and spinner come from three flags on the group:
 * already loaded, loading now, and marked to load. Row clicks go through onItemClick, which flips
 * the marked flag. The caller then reads the groups that are marked but not yet loaded through
 * getGroupsToLoadHdTickets or isUserPickedPacks.
 */
package com.galrivia.emojidom.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.galrivia.emojidom.MyApplication;
import com.galrivia.emojidom.R;
import com.galrivia.emojidom.models.EmojiGroup;
import com.galrivia.emojidom.utils.imageprocessing.ImageProcessingHelper;

import java.util.ArrayList;
import java.util.List;

public class HdStickerGroupsAdapter extends BaseAdapter {

	private List<EmojiGroup> mGroups;
	private LayoutInflater mInflater;

	public HdStickerGroupsAdapter(Context context, List<EmojiGroup> groups) {
		mGroups = groups;
		mInflater = LayoutInflater.from(context);
	}

	@Override
	public int getCount() {
		return mGroups.size();
	}

	@Override
	public Object getItem(int position) {
		return mGroups.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A fresh row gets a ViewWrapper tag, so later binds of a recycled row skip the
		// findViewById lookups.
		View view = convertView;
		if (view == null) {
			view = mInflater.inflate(R.layout.list_item_group_settings, null);
			view.setTag(new ViewWrapper(view));
		}
		ViewWrapper viewWrapper = (ViewWrapper) view.getTag();
		EmojiGroup group = mGroups.get(position);
		ImageProcessingHelper.setGroupIcon(viewWrapper.mGroupIcon, group);
		setGroupLabel(viewWrapper.mGroupLabel, group);
		setCheckboxState(viewWrapper.mCheckBox, group);
		setProgressBarVisibility(viewWrapper.mProgressBar, group);
		return view;
	}

	private void setProgressBarVisibility(ProgressBar progressBar, EmojiGroup group) {
		progressBar.setVisibility(group.areHdTicketsLoading()? View.VISIBLE: View.GONE);
		
	}

	private void setGroupLabel(TextView groupLabel, EmojiGroup group) {
		groupLabel.setText(group.getLabel(MyApplication.getInstance()));
	}

	private void setCheckboxState(CheckBox checkBox, EmojiGroup group) {
		final boolean wereHdLoaded = group.wereHdStickersLoaded();
		final boolean areLoading = group.areHdTicketsLoading();
		// The box is checked when the group is loaded, marked or loading. A loaded group stays
		// checked and is also disabled, so it cannot be unmarked.
		checkBox.setChecked(wereHdLoaded || group.shouldLoadHdStickers() || areLoading);
		checkBox.setEnabled(!wereHdLoaded && ! areLoading);
	}
	
	@Override
	public boolean areAllItemsEnabled() {
		return true;
	}

	/**
	 * Only groups whose HD stickers are not loaded yet toggle. The clicked row's checkbox is
	 * updated directly instead of rebinding the list.
	 */
	public void onItemClick(View view, int position) {
		EmojiGroup group = mGroups.get(position);
		boolean wereHdLoaded = group.wereHdStickersLoaded();
		if (!wereHdLoaded) {
			group.setLoadHdTickets(!group.shouldLoadHdStickers());
			ViewWrapper viewWrapper = (ViewWrapper) view.getTag();
			viewWrapper.mCheckBox.setChecked(group.shouldLoadHdStickers());
		}
	}

	/**
	 * Builds a new list on each call; it is empty when nothing is marked.
	 */
	public ArrayList<EmojiGroup> getGroupsToLoadHdTickets() {
		ArrayList<EmojiGroup> result = new ArrayList<EmojiGroup>();
		for (EmojiGroup group: mGroups) {
			if (!group.wereHdStickersLoaded() && group.shouldLoadHdStickers()) {
				result.add(group);
			}
		}
		return result;
	}

	/**
	 * Uses the same test as getGroupsToLoadHdTickets but stops at the first match, so it is true
	 * exactly when that list would be non-empty.
	 */
	public boolean isUserPickedPacks() {
		for (EmojiGroup group: mGroups) {
			if (!group.wereHdStickersLoaded() && group.shouldLoadHdStickers()) {
				return true;
			}
		}
		return false;
	}
	
	@Override
	public boolean isEnabled(int position) {
		EmojiGroup group = mGroups.get(position);
		// Rows for loaded or loading groups report as disabled, which matches their disabled
		// checkbox.
		return !(group.wereHdStickersLoaded() || group.areHdTicketsLoading());
	}
	
	private static class ViewWrapper {
		ImageView mGroupIcon;
		TextView mGroupLabel;
		CheckBox mCheckBox;
		ProgressBar mProgressBar;
		
		private ViewWrapper (final View base) {
			mGroupIcon = (ImageView) base.findViewById(R.id.groupIcon);
			mGroupLabel = (TextView) base.findViewById(R.id.groupLabel);
			mCheckBox = (CheckBox) base.findViewById(R.id.checkBox);
			// The checkbox takes no clicks itself, so row clicks through onItemClick drive its
			// state.
			mCheckBox.setClickable(false);
			mProgressBar = (ProgressBar) base.findViewById(R.id.progressBar);
		}
	}

}
