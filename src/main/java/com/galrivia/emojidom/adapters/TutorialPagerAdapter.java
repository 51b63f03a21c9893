/*
 * Feeds a view pager one tutorial page per entry in a list of resource ids, building a new
 * FragmentTutorialItem for that page's id whenever the pager asks for one; the page count is the
 * list's size.
 */
package com.galrivia.emojidom.adapters;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import com.galrivia.emojidom.fragments.FragmentTutorialItem;

import java.util.List;

public class TutorialPagerAdapter extends FragmentStatePagerAdapter {

    private List<Integer> mFragmentResIds;

    public TutorialPagerAdapter(FragmentManager fm, List<Integer> fragmentResIds) {
        super(fm);
        mFragmentResIds = fragmentResIds;
    }

    @Override
    public Fragment getItem(int i) {
        return FragmentTutorialItem.newInstance(mFragmentResIds.get(i));
    }

    @Override
    public int getCount() {
        return mFragmentResIds.size();
    }
}
