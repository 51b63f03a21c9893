// Stand-in for the Android support library's ViewPager (android.support.v4.view).
package android.support.v4.view;

import android.content.Context;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.View;
import android.widget.FrameLayout;

/**
 * Shows the adapter's current page and keeps the pages next to it alive (the offscreen page limit of one), laid out
 * side by side out of view; switches pages on {@link #setCurrentItem}, telling its page listener.
 */
public class ViewPager extends FrameLayout {
    private static final int OFFSCREEN_PAGE_LIMIT = 1;

    private PagerAdapter mAdapter;
    private OnPageChangeListener mOnPageChangeListener;
    private int mCurItem;
    private final SparseArray<Object> mPages = new SparseArray<>();
    private boolean mFirstLayout = true;

    public interface OnPageChangeListener {
        void onPageScrolled(int position, float positionOffset, int positionOffsetPixels);

        void onPageSelected(int position);

        void onPageScrollStateChanged(int state);
    }

    public ViewPager(Context context) {
        super(context);
    }

    public ViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setAdapter(PagerAdapter adapter) {
        if (mAdapter != null && mPages.size() > 0) {
            for (int i = 0; i < mPages.size(); i++) {
                mAdapter.destroyItem(this, mPages.keyAt(i), mPages.valueAt(i));
            }
            mAdapter.finishUpdate(this);
        }
        mPages.clear();
        mAdapter = adapter;
        mCurItem = 0;
        mFirstLayout = true;
        populate();
    }

    public int getCurrentItem() {
        return mCurItem;
    }

    public void setCurrentItem(int item) {
        setCurrentItem(item, true);
    }

    public void setCurrentItem(int item, boolean smoothScroll) {
        if (mAdapter == null || mAdapter.getCount() == 0) {
            return;
        }
        item = Math.max(0, Math.min(item, mAdapter.getCount() - 1));
        if (item == mCurItem && mPages.size() > 0) {
            return;
        }
        boolean changed = item != mCurItem;
        mCurItem = item;
        populate();
        requestLayout();
        if (mOnPageChangeListener != null) {
            if (changed) {
                mOnPageChangeListener.onPageSelected(item);
            }
            mOnPageChangeListener.onPageScrolled(item, 0f, 0);
        }
    }

    public void setOnPageChangeListener(OnPageChangeListener listener) {
        mOnPageChangeListener = listener;
    }

    /** Lays the pages out side by side with the current one in view; on the first layout the pager reports that it rests on its current page. */
    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            for (int page = 0; page < mPages.size(); page++) {
                if (mAdapter.isViewFromObject(child, mPages.valueAt(page))) {
                    child.offsetLeftAndRight((mPages.keyAt(page) - mCurItem) * (right - left));
                }
            }
        }
        if (mFirstLayout && mAdapter != null && mOnPageChangeListener != null) {
            mFirstLayout = false;
            mOnPageChangeListener.onPageScrolled(mCurItem, 0f, 0);
        }
    }

    /** Destroys the pages too far from the current one and makes the current one and those next to it, as needed. */
    private void populate() {
        if (mAdapter == null) {
            return;
        }
        for (int i = mPages.size() - 1; i >= 0; i--) {
            if (Math.abs(mPages.keyAt(i) - mCurItem) > OFFSCREEN_PAGE_LIMIT) {
                mAdapter.destroyItem(this, mPages.keyAt(i), mPages.valueAt(i));
                mPages.removeAt(i);
            }
        }
        int count = mAdapter.getCount();
        if (count > 0 && mPages.get(mCurItem) == null) {
            mPages.put(mCurItem, mAdapter.instantiateItem(this, mCurItem));
        }
        for (int position = Math.max(0, mCurItem - OFFSCREEN_PAGE_LIMIT);
                position <= Math.min(count - 1, mCurItem + OFFSCREEN_PAGE_LIMIT); position++) {
            if (mPages.get(position) == null) {
                mPages.put(position, mAdapter.instantiateItem(this, position));
            }
        }
        mAdapter.finishUpdate(this);
    }
}
