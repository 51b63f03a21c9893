/*
 * Hosts a ViewPager of emoji pages with a row of tab selector images, and leaves the pages,
 * adapter, tab layout and logger to subclasses. onAttach gets the logger, and onCreate builds the
 * page parameters and then the adapter from them. onCreateView inflates the layout and runs
 * initUI, which attaches that adapter to the pager before the subclass adds its tabs. When a page
 * is selected, the matching selector is marked and the position goes to handlePageSelect;
 * changePage moves the pager from code.
 */
package com.galrivia.emojidom.fragments;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.galrivia.emojidom.R;
import com.galrivia.emojidom.models.FragmentParams;
import com.galrivia.emojidom.utils.ContactsPhotoUpdateHelper;

import java.util.List;

import org.slf4j.Logger;

public abstract class FragmentTabEmojisBase extends Fragment {

    public final static String TAG = FragmentTabEmojisBase.class.getSimpleName();
    protected Logger mLogger;
    protected ViewPager mViewPager;
    protected FragmentStatePagerAdapter adapter;
    /**
     * Built once in onCreate and handed to initAdapter, so the list and the adapter describe the
     * same pages.
     */
    protected List<FragmentParams> mFragmentParams;

    /**
     * Interface for call back from Fragment to Activity.
     */
    public interface OnAssignToContactIntentListener {
        void onAssignToContactIntent(ContactsPhotoUpdateHelper contactsPhotoHelper);
    }

    @Override
    public void onAttach(Activity activity) {
        // Runs before super.onAttach because every later lifecycle callback logs through mLogger,
        // so initLogger must not return null.
        mLogger = initLogger();
        mLogger.debug("onAttach");
        super.onAttach(activity);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Order matters: the adapter is created from the parameter list, and both must exist
        // before onCreateView attaches the adapter to the pager.
        mFragmentParams = initFragmentParams();
        adapter = initAdapter(mFragmentParams);
        super.onCreate(savedInstanceState);
    }

    protected void setSelectorsActive(int activeIndex) {
        // With three selectors and activeIndex 1 they become false, true, false; an index outside
        // the list deselects them all. Reads mTabSelectors, which initUI fills, so this can only
        // run after the view is created.
        for (int i = 0; i < mTabSelectors.size(); i++) {
            mTabSelectors.get(i).setSelected(i == activeIndex);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        mLogger.debug("onCreateView");
        View view = inflater.inflate(R.layout.fragment_base_tab, container, false);
        initUI(view);
        return view;
    }

    protected void initUI(View v) {
        mViewPager = (ViewPager) v.findViewById(R.id.ViewPager);
        mViewPager.setAdapter(adapter);
        mViewPager.setOnPageChangeListener(new MyPageChangeListener());

        // addTabsLayout runs first, then the selectors are collected, and only then initTabs runs,
        // so initTabs can rely on mTabSelectors being set.
        addTabsLayout(v);
        mTabSelectors = initTabSelectors(v);
        initTabs(v);
    }

    protected abstract void initTabs(View v);

    protected abstract void addTabsLayout(View v);

    protected abstract FragmentStatePagerAdapter initAdapter(List<FragmentParams> mFragmentParams);

    protected abstract List<FragmentParams> initFragmentParams();

    protected abstract List<ImageView> initTabSelectors(View v);

    /**
     * Stays unset until initUI runs; setSelectorsActive is its only reader.
     */
    private List<ImageView> mTabSelectors;

    protected abstract Logger initLogger();

    class MyPageChangeListener implements ViewPager.OnPageChangeListener {

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        }

        @Override
        public void onPageSelected(int position) {
            // Keeps the selector row in step with the page, then lets the subclass react to the
            // same position.
            setSelectorsActive(position);
            handlePageSelect(position);
        }

        @Override
        public void onPageScrollStateChanged(int state) {
        }
    }

    protected abstract void handlePageSelect(int position);
    
    protected void changePage(int position) {
        // Jumps without smooth scrolling. Valid only between initUI and onDestroyView, because
        // mViewPager is null outside that span.
        mViewPager.setCurrentItem(position, false);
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
        // Dropping the pager reference lets the old view tree be freed while the fragment lives
        // on; the next onCreateView sets it again through initUI.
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
        super.onResume();
    }
}
