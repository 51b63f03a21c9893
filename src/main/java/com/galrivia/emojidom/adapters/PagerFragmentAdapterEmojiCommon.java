/*
 * Supplies a ViewPager with one FragmentViewPagerEmojisCommon per FragmentParams entry and passes
 * each entry's type as the "category" argument. Created fragments are tracked by type through weak
 * references, so refreshChildFragment and focusGroupInChildFragment can reach a live page without
 * keeping it in memory. destroyItem drops the entry when the pager discards the page. Calls for a
 * type with no live fragment do nothing.
 */
package com.galrivia.emojidom.adapters;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.view.ViewGroup;

import com.galrivia.emojidom.fragments.FragmentViewPagerEmojisCommon;
import com.galrivia.emojidom.models.FragmentParams;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Pager adapter for emoji lists, one {@link FragmentViewPagerEmojisCommon} per emoji type.
 *
 */
public class PagerFragmentAdapterEmojiCommon extends FragmentStatePagerAdapter {

	/**
	 * List of {@link FragmentParams} used to create kids {@link FragmentViewPagerEmojisCommon}.
	 */
	private List<FragmentParams> mFragmentParams;
	
	/**
	 * Store all childrens in this adapter in association with their emoji type. 
	 */
	private Map<String, WeakReference<Fragment>> mFragmentsList;
	
	/**
	 * Constructor of adapter. As parameters it took list of {@link FragmentParams}.
	 */
	public PagerFragmentAdapterEmojiCommon(FragmentManager fm, List<FragmentParams> fragmentParams) {
		super(fm);
		mFragmentParams = fragmentParams;
		// Keys are emoji types, so two params with the same type share one slot.
		mFragmentsList = new HashMap<String, WeakReference<Fragment>>(fragmentParams.size());
	}

	@Override
	public Fragment getItem(int position) {
		// The pager calls this whenever a page needs a new fragment. The new reference replaces
		// any earlier one stored under the same type.
		final Fragment frag = new FragmentViewPagerEmojisCommon();
		final Bundle data = new Bundle();
		
		//passing data from FragmentParams to Bundle
		final String emojiType = mFragmentParams.get(position).getType();
		data.putString("category", emojiType);
		
		frag.setArguments(data);

		mFragmentsList.put(emojiType, new WeakReference<Fragment>(frag));
		
		return frag;
	}

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        String type = mFragmentParams.get(position).getType();
        // The reference is removed before the superclass discards the fragment, so lookups by type
        // no longer find a page that is gone.
        mFragmentsList.remove(type);
        super.destroyItem(container, position, object);
    }

    @Override
	public int getCount() {
		return mFragmentParams.size();
	}
	
	public void refreshChildFragment(String type) {
		FragmentViewPagerEmojisCommon fragment = getFragment(type);
		if (fragment != null)
			fragment.refreshAdapter();
	}

	public void focusGroupInChildFragment(String type, int groupToFocusId) {
		WeakReference<Fragment> wr = mFragmentsList.get(type);
		if (wr != null) {
			FragmentViewPagerEmojisCommon fragment = (FragmentViewPagerEmojisCommon) wr.get();
			if (fragment != null) {
				fragment.focusGroup(groupToFocusId);
			}
		}			
	}

	/**
	 * Returns null when the type was never created, was destroyed, or its fragment was already
	 * garbage-collected.
	 */
	private FragmentViewPagerEmojisCommon getFragment (String type) {
		WeakReference<Fragment> wr = mFragmentsList.get(type);
		if (wr != null) {
			FragmentViewPagerEmojisCommon fragment = (FragmentViewPagerEmojisCommon) wr.get();
			if (fragment != null) {
				return fragment;
			}
		}
		return null;
	}
	
}
