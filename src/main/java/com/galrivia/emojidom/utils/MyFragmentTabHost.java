package com.galrivia.emojidom.utils;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TabHost;

import java.util.ArrayList;

/**
 * TabHost whose tabs are fragments: the fragment of the current tab is shown in the container given to
 * {@link #setup(Context, FragmentManager, int)}, under the tab's tag. Tab changes reach the fragments once the activity
 * has started ({@link #onActivityStarted()}) or, after a restore, once the host is attached to its window.
 */
public class MyFragmentTabHost extends TabHost implements TabHost.OnTabChangeListener {

    private final ArrayList<TabInfo> mTabs = new ArrayList<>();
    private Context mContext;
    private FragmentManager mFragmentManager;
    private int mContainerId;
    private OnTabChangeListener mOnTabChangeListener;
    private TabInfo mLastTab;
    private boolean mAttached;

    private static final class TabInfo {
        private final String mTag;
        private final Class<?> mClss;
        private final Bundle mArgs;
        private Fragment mFragment;

        TabInfo(String tag, Class<?> clss, Bundle args) {
            mTag = tag;
            mClss = clss;
            mArgs = args;
        }
    }

    public MyFragmentTabHost(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setup(Context context, FragmentManager manager, int containerId) {
        setup();
        mContext = context;
        mFragmentManager = manager;
        mContainerId = containerId;
        super.setOnTabChangedListener(this);
    }

    @Override
    public void setOnTabChangedListener(OnTabChangeListener listener) {
        mOnTabChangeListener = listener;
    }

    public void addTab(TabSpec tabSpec, Class<?> clss, Bundle args) {
        tabSpec.setContent(new TabContentFactory() {
            @Override
            public View createTabContent(String tag) {
                return new View(mContext);
            }
        });
        TabInfo info = new TabInfo(tabSpec.getTag(), clss, args);
        // after a restore the fragment manager already holds the tab's fragment
        info.mFragment = mFragmentManager.findFragmentByTag(info.mTag);
        mTabs.add(info);
        addTab(tabSpec);
    }

    /**
     * Shows the fragment of the current tab on a fresh start of the activity
     */
    public void onActivityStarted() {
        attachCurrentTab();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (!mAttached) {
            attachCurrentTab();
        }
    }

    private void attachCurrentTab() {
        mAttached = true;
        FragmentTransaction transaction = doTabChanged(getCurrentTabTag());
        if (transaction != null) {
            transaction.commit();
        }
    }

    @Override
    public void onTabChanged(String tabId) {
        if (mAttached) {
            FragmentTransaction transaction = doTabChanged(tabId);
            if (transaction != null) {
                transaction.commit();
            }
        }
        if (mOnTabChangeListener != null) {
            mOnTabChangeListener.onTabChanged(tabId);
        }
    }

    /**
     * @return the transaction that shows the fragment of the given tab instead of the last one, null if nothing changes
     */
    private FragmentTransaction doTabChanged(String tabId) {
        TabInfo newTab = null;
        for (TabInfo tab : mTabs) {
            if (tab.mTag.equals(tabId)) {
                newTab = tab;
            }
        }
        if (newTab == null || mLastTab == newTab) {
            return null;
        }
        FragmentTransaction transaction = mFragmentManager.beginTransaction();
        for (TabInfo tab : mTabs) {
            // on the first change, detach whatever the fragment manager restored for the other tabs
            if (tab != newTab && tab.mFragment != null && (mLastTab == null || mLastTab == tab)) {
                transaction.detach(tab.mFragment);
            }
        }
        if (newTab.mFragment == null) {
            newTab.mFragment = newFragment(newTab);
            transaction.add(mContainerId, newTab.mFragment, newTab.mTag);
        } else {
            transaction.attach(newTab.mFragment);
        }
        mLastTab = newTab;
        return transaction;
    }

    private static Fragment newFragment(TabInfo tab) {
        try {
            Fragment fragment = (Fragment) tab.mClss.getConstructor().newInstance();
            if (tab.mArgs != null) {
                fragment.setArguments(tab.mArgs);
            }
            return fragment;
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Cannot create the fragment of tab " + tab.mTag, e);
        }
    }
}
