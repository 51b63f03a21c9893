/*
 * Shows a two-page pager, "recently_used" then "favorites", with two clickable tab areas and two
 * selector images that mark the active page. onCreate builds the page parameters and the adapter
 * before any view exists. onCreateView inflates the layout, and initUI then wires the pager, adds
 * the tab strip, collects the selectors and attaches the tab click listeners.
 * currentFragmentPosition is shared by tab clicks, page selection, initTabs and onResume, so the
 * highlight can be restored whenever the view is rebuilt or resumed. Selecting the favorites page
 * asks the adapter to refresh its recently used smileys.
 */
package com.galrivia.emojidom.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.galrivia.emojidom.R;
import com.galrivia.emojidom.adapters.PagerFragmentAdapterEmojisSpecial;
import com.galrivia.emojidom.models.FragmentParams;
import com.galrivia.emojidom.utils.LogUtils;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;

public class FragmentTabEmojisSpecial extends Fragment {

	public static final String TAG = "FragmentTabEmojisSpecial";
	
	/**
	 * These are pager indexes. They must match the order in which initFragmentParams adds pages
	 * and initTabSelectors lists images.
	 */
	public static final int RECENTLY_USED_POSITION = 0;
    public static final int FAVORITES_POSITION = 1;
	protected Logger mLogger = LogUtils.getLogger(TAG);

    protected List<FragmentParams> mFragmentParams;
    protected FragmentStatePagerAdapter adapter;

    protected ViewPager mViewPager;

    private List<ImageView> mTabSelectors;
    /**
     * Lives on the fragment, not the view, so onDestroyView leaves it intact and a recreated view
     * gets the same highlight.
     */
    private int currentFragmentPosition = RECENTLY_USED_POSITION;

    @Override
	public void onAttach(Activity activity) {
		mLogger.debug("onAttach");
		super.onAttach(activity);
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
        // The adapter takes the params list, so the list is built first. Both exist before
        // onCreateView, so initUI can hand the adapter straight to the pager.
        mFragmentParams = initFragmentParams();
        adapter = initAdapter(mFragmentParams);
		super.onCreate(savedInstanceState);
	}
	
	protected List<FragmentParams> initFragmentParams() {
        final List<FragmentParams> params = new ArrayList<>();
        params.add(new FragmentParams("recently_used"));
        params.add(new FragmentParams("favorites"));
        return params;
    }

    /**
     * handlePageSelect casts the adapter to PagerFragmentAdapterEmojisSpecial, so an override
     * returning another type throws ClassCastException once favorites is selected.
     */
    protected FragmentStatePagerAdapter initAdapter(List<FragmentParams> fragmentParams) {
        return new PagerFragmentAdapterEmojisSpecial(getChildFragmentManager(), fragmentParams);
    }
	
	/**
	 * Marks only the image whose index equals activePosition and clears the others; a position
	 * outside 0..size-1 clears all of them. It needs mTabSelectors, so it is valid only after
	 * initUI has run.
	 */
	protected void setSelectorsActive(int activePosition) {
        for (int i = 0; i < mTabSelectors.size(); i++) {
            mTabSelectors.get(i).setSelected(i == activePosition);
        }
    }
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		mLogger.debug("onCreateView");
        View rootView = inflater.inflate(R.layout.fragment_base_tab, container, false);
        initUI(rootView);
        return rootView;
	}

    protected void initUI(View rootView) {
        mViewPager = (ViewPager) rootView.findViewById(R.id.ViewPager);
        mViewPager.setAdapter(adapter);
        mViewPager.setOnPageChangeListener(new MyPageChangeListener());

        // The tab strip is added to rootView before the selector and tab lookups, which search the
        // whole rootView, including the views just added.
        addTabsLayout(rootView);
        mTabSelectors = initTabSelectors(rootView);
        initTabs(rootView);
    }

    protected void addTabsLayout(View rootView){
        LinearLayout ll = (LinearLayout) rootView.findViewById(R.id.PagerTab);
        // Needs an attached activity. Because the layout is inflated with a null parent, the
        // layout_ attributes of its root view are not applied.
        LayoutInflater inflater = (LayoutInflater)getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        if (inflater != null) {
            LinearLayout toInflate = (LinearLayout) inflater.inflate(
                    R.layout.tab_emoji_favourite, null);
            ll.addView(toInflate);
        } else {
            mLogger.warn("addTabsLayout: layout inflater is null");
        }
    }

    protected void changePage(int page) {
        // Passing false jumps without animation. If the page actually changes, onPageSelected
        // still fires and updates the selectors.
        mViewPager.setCurrentItem(page, false);
    }

    protected List<ImageView> initTabSelectors(View rootView) {
        final List<ImageView> tabSelectors = new ArrayList<>();
        tabSelectors.add((ImageView) rootView.findViewById(R.id.imgImage1));
        tabSelectors.add((ImageView) rootView.findViewById(R.id.imgImage2));
        return tabSelectors;
    }
    
    protected void initTabs(View rootView){
        setSelectorsActive(currentFragmentPosition);

        // tab recently used
        RelativeLayout latestTabTab = (RelativeLayout)rootView.findViewById(R.id.tab_recently_used);
        latestTabTab.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                changePage(RECENTLY_USED_POSITION);
                // When the page really changes, onPageSelected stores the same value. Clicking the
                // tab that is already shown only reassigns it.
                currentFragmentPosition = RECENTLY_USED_POSITION;
            }
        });

        // tab favorites
        RelativeLayout favoriteTab = (RelativeLayout)rootView.findViewById(R.id.tab_favourites);
        favoriteTab.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                changePage(FAVORITES_POSITION);
                currentFragmentPosition = FAVORITES_POSITION;
            }
        });
    }

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		mLogger.debug("onActivityResult");
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onDestroy() {
		mLogger.debug("onDestroy");
		super.onDestroy();
	}

	@Override
	public void onDestroyView() {
		mLogger.debug("onDestroyView");
		// Only the view reference is dropped. The adapter and params survive and are reused when
		// onCreateView runs again.
		mViewPager = null;
		super.onDestroyView();
	}

	@Override
	public void onDetach() {
		mLogger.debug("onDetach");
		super.onDetach();
	}


	@Override
	public void onSaveInstanceState(Bundle outState) {
		mLogger.debug("onSaveInstanceState");
		super.onSaveInstanceState(outState);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		mLogger.debug("onActivityCreated");
		super.onActivityCreated(savedInstanceState);
	}

	@Override
	public void onResume() {
        mLogger.debug("onResume");
        // Restores the highlight from the stored position, for example after the view was rebuilt
        // while the favorites page was current.
        setSelectorsActive(currentFragmentPosition);
        super.onResume();
	}

    class MyPageChangeListener implements ViewPager.OnPageChangeListener {

        @Override
        public void onPageScrolled(int i, float v, int i1) { }

        @Override
        public void onPageSelected(int i) {
            setSelectorsActive(i);
            handlePageSelect(i);
        }

        @Override
        public void onPageScrollStateChanged(int i) { }
    }

    /**
     * For example, swiping from 0 to 1 refreshes the recently used smileys and stores 1, while
     * swiping back to 0 only stores 0.
     */
    protected void handlePageSelect(int position) {

        // when the favorites tab is opened, let the adapter refresh its recently used emojis
        if(position == FAVORITES_POSITION){
            ((PagerFragmentAdapterEmojisSpecial) adapter).refreshRecentlyUsedSmileys();
        }
        currentFragmentPosition = position;
    }
}
