// Stand-in for the Android support library's ViewPager (android.support.v4.view).
package android.support.v4.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * Shows the adapter's current page and switches pages on {@link #setCurrentItem}, telling its page listener.
 */
public class ViewPager extends FrameLayout {
    private PagerAdapter mAdapter;
    private OnPageChangeListener mOnPageChangeListener;
    private int mCurItem;
    private Object mCurPage;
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
        if (mAdapter != null && mCurPage != null) {
            mAdapter.destroyItem(this, mCurItem, mCurPage);
            mAdapter.finishUpdate(this);
        }
        mAdapter = adapter;
        mCurItem = 0;
        mCurPage = null;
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
        if (item == mCurItem && mCurPage != null) {
            return;
        }
        boolean changed = item != mCurItem;
        if (mCurPage != null) {
            mAdapter.destroyItem(this, mCurItem, mCurPage);
            mCurPage = null;
        }
        mCurItem = item;
        populate();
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

    /** On the first layout the pager reports that it rests on its current page. */
    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        if (mFirstLayout && mAdapter != null && mOnPageChangeListener != null) {
            mFirstLayout = false;
            mOnPageChangeListener.onPageScrolled(mCurItem, 0f, 0);
        }
    }

    private void populate() {
        if (mAdapter != null && mCurPage == null && mAdapter.getCount() > 0) {
            mCurPage = mAdapter.instantiateItem(this, mCurItem);
        }
        if (mAdapter != null) {
            mAdapter.finishUpdate(this);
        }
    }
}
