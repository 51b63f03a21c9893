/*
 * Runs a three-page tutorial with left and right buttons and one indicator image per page.
 * onAttach requires the host activity to implement OnTutorialCloseListener. onCreateView looks up
 * the views, applies the Roboto font, groups the indicators in page order, then fills the pager
 * from three layout resources through TutorialPagerAdapter. While the pager scrolls, a listener
 * updates the active indicator and the button labels. The buttons step one page back or forward,
 * and at either end they call the host's onTutorialClose.
 */
package com.galrivia.emojidom.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;

import com.galrivia.emojidom.R;
import com.galrivia.emojidom.adapters.TutorialPagerAdapter;
import com.galrivia.emojidom.utils.FontUtils;
import com.galrivia.emojidom.utils.LogUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Vector;

import org.slf4j.Logger;

public class FragmentTutorial extends Fragment implements View.OnClickListener {

    private static final String TAG = "FragmentTutorial";

    private final Logger mLogger = LogUtils.getLogger(TAG);

    private ViewPager mPager;
    private Button mButtonLeft;
    private Button mButtonRight;
    private ImageView mPageIndicator0;
    private ImageView mPageIndicator1;
    private ImageView mPageIndicator2;
    private List<ImageView> mPageIndicators;

    public static final int FIRST_ITEM = 0;
    /**
     * Must equal the number of layouts in initialisePaging minus one: three layouts give 2.
     */
    public static final int LAST_ITEM = 2;

    // Listener used to communicate to trigger the tutorial closing
    public interface OnTutorialCloseListener{ void onTutorialClose(); }
    private OnTutorialCloseListener mOnTutorialCloseListener;

    @Override
    public void onAttach(final Activity activity) {
        mLogger.debug("onAttach");
        try {
            // Fails at attach time with a message naming the activity, rather than later when the
            // tutorial tries to close.
            mOnTutorialCloseListener = (OnTutorialCloseListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnTutorialCloseListener");
        }
        super.onAttach(activity);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        mLogger.debug("onCreate");
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
                             final Bundle savedInstanceState) {
        mLogger.debug("onCreateView");
        View rootView = inflater.inflate(R.layout.fragment_tutorial, container, false);
        initUi(rootView);
        FontUtils.setRobotoFont(getActivity(), rootView);
        // Built after initUi, because the indicator fields are null until then. List index i
        // corresponds to pager page i.
        mPageIndicators = new ArrayList<>();
        mPageIndicators.addAll(Arrays.asList(mPageIndicator0, mPageIndicator1, mPageIndicator2));
        initialisePaging();
        return rootView;
    }

    @Override
    public void onResume() {
        mLogger.debug("onResume");
        super.onResume();
    }

    @Override
    public void onPause() {
        mLogger.debug("onPause");
        super.onPause();
    }

    @Override
    public void onDestroy() {
        mLogger.debug("onDestroy");
        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        mLogger.debug("onDestroyView");
        super.onDestroyView();
    }

    @Override
    public void onDetach() {
        mLogger.debug("onDetach");
        super.onDetach();
    }

    private void initUi(final View rootView) {
        //setOnClickListeners
        mButtonLeft = (Button) rootView.findViewById(R.id.buttonLeft);
        mButtonLeft.setOnClickListener(this);
        mButtonRight = (Button) rootView.findViewById(R.id.buttonRight);
        mButtonRight.setOnClickListener(this);
        // The view IDs are numbered from 1 and the fields from 0, so pageIndicator1 is the
        // indicator for page 0.
        mPageIndicator0 = (ImageView) rootView.findViewById(R.id.pageIndicator1);
        mPageIndicator1 = (ImageView) rootView.findViewById(R.id.pageIndicator2);
        mPageIndicator2 = (ImageView) rootView.findViewById(R.id.pageIndicator3);
        mPager = (ViewPager) rootView.findViewById(R.id.viewPager);
    }

    private void initialisePaging() {

        final List<Integer> layouts = new Vector<>();
        layouts.add(R.layout.tutorial_1);
        layouts.add(R.layout.tutorial_2);
        layouts.add(R.layout.tutorial_3);

        // The order of the layouts list is the page order.
        final TutorialPagerAdapter adapter = new TutorialPagerAdapter(getChildFragmentManager(),
                layouts);
        mPager.setAdapter(adapter);
        mPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int i, float v, int i1) {
                // Runs repeatedly during a scroll. i is the leftmost visible page, so a drag from
                // page 1 toward 2 keeps reporting 1 until page 2 fills the screen. Each branch
                // sets only some labels. For example, going from 1 to 0 sets left to skip but
                // leaves right as next, and going from 2 to 1 restores next. The starting labels
                // come from the layout.
                changePageIndicator(i);
                if(i==FIRST_ITEM) {
                    mButtonLeft.setText(R.string.skip);
                } else {
                    if (1 == i) {
                        mButtonLeft.setText(R.string.back);
                        mButtonRight.setText(R.string.next);
                    } else {
                        mButtonRight.setText(R.string.got_it);
                    }
                }
            }

            @Override
            public void onPageSelected(int i) {
            }

            @Override
            public void onPageScrollStateChanged(int i) {
            }
        });
    }

    private void changePageIndicator(int activeIndex) {
        for(final ImageView pageIndicator: mPageIndicators) {
            // indexOf returns the list position, which is the page number this indicator
            // represents.
            if(mPageIndicators.indexOf(pageIndicator) == activeIndex) {
                pageIndicator.setImageResource(R.drawable.page_indicator_active);
            } else {
                pageIndicator.setImageResource(R.drawable.page_indicator_inactive);
            }
        }
    }

    @Override
    public void onClick(final View v) {
        switch (v.getId()) {
            case R.id.buttonLeft:
                handleLeftButtonClick();
                break;
            case R.id.buttonRight:
                handleRightButtonClick();
                break;
            default:
                break;
        }
    }

    private void handleLeftButtonClick() {
        final int currentItem = mPager.getCurrentItem();
        // On page 0 the left button acts as skip and closes the tutorial. On pages 1 and 2 it
        // moves back one page with the default smooth scroll.
        if(currentItem == FIRST_ITEM) {
            mLogger.debug("SKIP button was clicked on tutorial");
            finishTutorial();
        } else {
            mLogger.debug("BACK button was clicked on tutorial");
            mPager.setCurrentItem(currentItem - 1);
        }
    }

    private void handleRightButtonClick() {
        final int currentItem = mPager.getCurrentItem();
        // For example, pressing right on page 1 moves to page 2, and pressing it on page 2 closes
        // the tutorial.
        if(LAST_ITEM == currentItem) {
            mLogger.debug("GOT IT button was clicked on tutorial");
            finishTutorial();
        } else {
            mLogger.debug("NEXT button was clicked on tutorial");
            mPager.setCurrentItem(currentItem + 1);
        }
    }

    private void finishTutorial() {
        // The listener was set in onAttach, so this relies on the fragment being attached.
        mOnTutorialCloseListener.onTutorialClose();
    }

}
