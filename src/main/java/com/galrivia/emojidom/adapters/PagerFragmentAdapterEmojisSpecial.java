/*
 * Builds the pages of a fragment pager from a list of FragmentParams: a favourites page for the
 * "favorites" type and a recently-used page for any other type. Each page gets its type as the
 * "category" argument and a shared refresh listener, and is remembered by weak reference at its
 * index. When one page asks for a refresh, the listener finds that page's position and refreshes
 * the page at 1 minus it, so the pager is laid out for exactly two pages.
 */
package com.galrivia.emojidom.adapters;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import com.galrivia.emojidom.fragments.FragmentEmojisFavourites;
import com.galrivia.emojidom.fragments.FragmentEmojisUsed;
import com.galrivia.emojidom.listeners.Refreshable;
import com.galrivia.emojidom.models.FragmentParams;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * Adapter for activity's pager. Uses FragmentStatePagerAdapter.
 */
public class PagerFragmentAdapterEmojisSpecial extends FragmentStatePagerAdapter {

    private List<FragmentParams> mFragmentParams;
    /**
     * One slot per page, null until getItem creates that page; weak references let pages that the
     * state adapter drops be garbage collected.
     */
    private List<WeakReference<Fragment>> mFragmentsList;

    public PagerFragmentAdapterEmojisSpecial(FragmentManager fm, List<FragmentParams> fragmentParams) {
        super(fm);
        mFragmentParams = fragmentParams;
        mFragmentsList = new ArrayList<>();
        // Pre-filling with nulls sizes the list so that set(index, ...) in getItem works in
        // whatever order pages are created.
        for (int i=0; i < fragmentParams.size(); i++) {
            mFragmentsList.add(null);
        }
    }

    @Override
    public Fragment getItem(int index) {
        FragmentParams params = mFragmentParams.get(index);
        Fragment fragment;
        Bundle bundle = new Bundle();
        bundle.putString("category", mFragmentParams.get(index).getType());
        if ("favorites".equals(params.getType())) {
            fragment = new FragmentEmojisFavourites();
        } else {
            fragment = new FragmentEmojisUsed();
        }
        fragment.setArguments(bundle);
        ((Refreshable) fragment).setRefreshRequestListener(mRefreshRequestListener);
        mFragmentsList.set(index, new WeakReference<>(fragment));
        return fragment;
    }

    @Override
    public int getCount() {
        return mFragmentParams.size();
    }

    private RefreshRequestListener mRefreshRequestListener = new RefreshRequestListener() {
        @Override
        public void onRefreshRequest(String type) {
            // With two pages, a request from page 0 refreshes page 1 and a request from page 1
            // refreshes page 0; an unknown type gives -1 and nothing is refreshed.
            int position = findPositionByType(type);
            if (position >= 0)
                refreshFragment(1 - position);
        }

        private int findPositionByType(String type) {
            for (FragmentParams fragmentParams : mFragmentParams) {
                if (type.equals(fragmentParams.getType()))
                    return mFragmentParams.indexOf(fragmentParams);
            }
            return -1;
        }
    };

    /**
     * Does nothing if the page at this position was never created or has already been collected.
     */
    public void refreshFragment(int position) {
        WeakReference<Fragment> fragmentRef = mFragmentsList.get(position);
        if (fragmentRef == null) return;
        Refreshable fragment = (Refreshable) fragmentRef.get();
        if (fragment != null) fragment.refresh();
    }

    public void refreshRecentlyUsedSmileys() {
        // Treats page 0 as the recently-used page and asks it to refresh only if needed.
        WeakReference<Fragment> fragmentRef = mFragmentsList.get(0);
        if (fragmentRef != null) {
            FragmentEmojisUsed fragment = (FragmentEmojisUsed) fragmentRef.get();
            if (fragment != null) fragment.refreshAdapterIfNeeded();
        }
    }

    public interface RefreshRequestListener {
        void onRefreshRequest(String type);
    }
}
