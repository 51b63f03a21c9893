// Stand-in for TapTargetView's TapTarget: the view to point at, with title, description and how to draw them.
package com.getkeepsafe.taptargetview;

import android.graphics.Color;
import android.view.View;

public class TapTarget {

    final View mView;
    final CharSequence mTitle;
    final CharSequence mDescription;
    boolean mCancelable = true;
    boolean mDrawShadow;
    float mDescriptionAlpha = 0.54f;
    int mTargetCircleColor = Color.WHITE;
    /**
     * Dark gray is this stub's default; the library takes the theme's primary colour when no outer
     * circle colour is set.
     */
    int mOuterCircleColor = Color.DKGRAY;

    private TapTarget(View view, CharSequence title, CharSequence description) {
        mView = view;
        mTitle = title;
        mDescription = description;
    }

    public static TapTarget forView(View view, CharSequence title, CharSequence description) {
        return new TapTarget(view, title, description);
    }

    public TapTarget cancelable(boolean cancelable) {
        mCancelable = cancelable;
        return this;
    }

    public TapTarget drawShadow(boolean drawShadow) {
        mDrawShadow = drawShadow;
        return this;
    }

    public TapTarget descriptionTextAlpha(float alpha) {
        mDescriptionAlpha = alpha;
        return this;
    }

    /** The target view is drawn as it is. */
    public TapTarget tintTarget(boolean tint) {
        return this;
    }

    public TapTarget targetCircleColor(int colorRes) {
        mTargetCircleColor = mView.getContext().getColor(colorRes);
        return this;
    }

    public TapTarget outerCircleColor(int colorRes) {
        mOuterCircleColor = mView.getContext().getColor(colorRes);
        return this;
    }
}
