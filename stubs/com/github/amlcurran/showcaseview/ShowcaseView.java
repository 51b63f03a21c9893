// Stand-in for the app's variant of ShowcaseView: a dimmed overlay over the activity that rings the target and shows the title with an OK button; tells its listener when it is shown and hidden.
package com.github.amlcurran.showcaseview;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.github.amlcurran.showcaseview.targets.Target;

public class ShowcaseView extends RelativeLayout {

    /** Where the title stands by the showcase ring: ALIGN_LEFT from the ring's left edge, below it (above when there is no room). */
    public enum TextPositionRelativelyToShowcase {
        ALIGN_LEFT
    }

    private static final int DIM_COLOR = 0xB3000000;
    private static final float RING_RADIUS_DP = 96;

    private final Paint mRingPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final TextView mTitle;
    private final Button mButton;
    private Target mTarget;
    private float mScaleMultiplier = 1f;
    private boolean mCentreText;
    private OnShowcaseEventListener mListener;

    private ShowcaseView(Context context) {
        super(context);
        setClickable(true); // the overlay takes the touches meant for the views under it
        mRingPaint.setStyle(Paint.Style.STROKE);
        mRingPaint.setStrokeWidth(4 * getResources().getDisplayMetrics().density);
        mRingPaint.setColor(Color.WHITE);

        mTitle = new TextView(context);
        mTitle.setTextColor(Color.WHITE);
        addView(mTitle, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

        mButton = new Button(context);
        mButton.setText(android.R.string.ok);
        mButton.setOnClickListener(v -> hide());
        LayoutParams buttonParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        buttonParams.addRule(ALIGN_PARENT_BOTTOM);
        buttonParams.addRule(ALIGN_PARENT_RIGHT);
        addView(mButton, buttonParams);
    }

    public void setShouldCentreText(boolean centreText) {
        mCentreText = centreText;
        requestLayout();
    }

    public void hide() {
        ViewGroup parent = (ViewGroup) getParent();
        if (parent == null) {
            return;
        }
        if (mListener != null) {
            mListener.onShowcaseViewHide(this);
        }
        // The view leaves its parent at once, so onShowcaseViewDidHide follows right after
        // onShowcaseViewHide; the library's ShowcaseView fades out first and calls
        // onShowcaseViewDidHide when the fade ends.
        parent.removeView(this);
        if (mListener != null) {
            mListener.onShowcaseViewDidHide(this);
        }
    }

    private Point ringCentre() {
        Point point = mTarget.getPoint();
        int[] origin = new int[2];
        getLocationInWindow(origin);
        return new Point(point.x - origin[0], point.y - origin[1]);
    }

    private float ringRadius() {
        return RING_RADIUS_DP * getResources().getDisplayMetrics().density * mScaleMultiplier;
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        Point centre = ringCentre();
        float radius = ringRadius();
        int width = mTitle.getMeasuredWidth();
        int height = mTitle.getMeasuredHeight();
        int x = mCentreText ? (getWidth() - width) / 2 : Math.max(0, (int) (centre.x - radius));
        int y = centre.y + radius + height <= getHeight() ? (int) (centre.y + radius) : Math.max(0, (int) (centre.y - radius) - height);
        mTitle.layout(x, y, x + width, y + height);
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        canvas.drawColor(DIM_COLOR);
        Point centre = ringCentre();
        canvas.drawCircle(centre.x, centre.y, ringRadius(), mRingPaint);
        super.dispatchDraw(canvas);
    }

    public static class Builder {
        private final Activity mActivity;
        private final ShowcaseView mView;

        public Builder(Activity activity) {
            mActivity = activity;
            mView = new ShowcaseView(activity);
        }

        public Builder setTarget(Target target) {
            mView.mTarget = target;
            return this;
        }

        /** The style dresses the title. */
        public Builder setStyle(int style) {
            // In the library the style also sets the dim and showcase colours, the button and the
            // detail text; here it only gives the title its text appearance.
            mView.mTitle.setTextAppearance(style);
            return this;
        }

        public Builder setScaleMultiplier(float scaleMultiplier) {
            mView.mScaleMultiplier = scaleMultiplier;
            return this;
        }

        /** ALIGN_LEFT is the only position, and the one the view takes. */
        public Builder setTextPositionRelativelyToShowcaseDrawable(TextPositionRelativelyToShowcase position) {
            return this;
        }

        public Builder setContentTitle(CharSequence title) {
            mView.mTitle.setText(title);
            return this;
        }

        public Builder setShowcaseEventListener(OnShowcaseEventListener listener) {
            mView.mListener = listener;
            return this;
        }

        /** Listens to the OK button, which hides the view unless this is set. */
        public Builder setOnClickListener(OnClickListener listener) {
            mView.mButton.setOnClickListener(listener);
            return this;
        }

        public ShowcaseView build() {
            ((ViewGroup) mActivity.getWindow().getDecorView()).addView(mView,
                    new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            if (mView.mListener != null) {
                mView.mListener.onShowcaseViewShow(mView);
            }
            return mView;
        }
    }
}
