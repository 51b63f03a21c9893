// Stand-in for the Android support library's PagerAdapter (android.support.v4.view).
package android.support.v4.view;

import android.view.View;
import android.view.ViewGroup;

/**
 * Supplies the pages of a {@link ViewPager}.
 */
public abstract class PagerAdapter {

    public abstract int getCount();

    /** Puts the page at the position into the container and returns the object that stands for it. */
    public abstract Object instantiateItem(ViewGroup container, int position);

    public abstract void destroyItem(ViewGroup container, int position, Object object);

    /** Whether the view is the page that the object stands for. */
    public abstract boolean isViewFromObject(View view, Object object);

    /** Called when the pager has finished changing its pages. */
    public void finishUpdate(ViewGroup container) {
    }
}
