// Stand-in for TapTargetView: an overlay over the activity that circles the target view with the title and description; a tap on the target goes to the listener, a tap elsewhere dismisses a cancelable one.
package com.getkeepsafe.taptargetview;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

public class TapTargetView extends View {

    /**
     * Only onTargetClick exists here; the library's listener also has onTargetLongClick,
     * onTargetCancel, onOuterCircleClick and onTargetDismissed.
     */
    public static class Listener {
        /** The target was tapped: the overlay goes. */
        public void onTargetClick(TapTargetView view) {
            view.dismiss(true);
        }
    }

    private static final float TARGET_RADIUS_DP = 44;
    private static final float OUTER_RADIUS_DP = 180;
    private static final float MARGIN_DP = 16;

    private final TapTarget mTarget;
    private final Listener mListener;
    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float mDensity;

    private TapTargetView(Context context, TapTarget target, Listener listener) {
        super(context);
        mTarget = target;
        mListener = listener;
        mDensity = getResources().getDisplayMetrics().density;
    }

    public static TapTargetView showFor(Activity activity, TapTarget target, Listener listener) {
        TapTargetView view = new TapTargetView(activity, target, listener);
        ((ViewGroup) activity.getWindow().getDecorView()).addView(view,
                new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        return view;
    }

    public boolean isVisible() {
        return getParent() != null;
    }

    /**
     * Removes the overlay at once with no animation and tells no listener, whereas the library
     * animates it out and calls onTargetDismissed.
     */
    public void dismiss(boolean tappedTarget) {
        if (getParent() != null) {
            ((ViewGroup) getParent()).removeView(this);
        }
    }

    /** The target view's top-left corner in this view. */
    private PointF targetOrigin() {
        int[] target = new int[2];
        int[] origin = new int[2];
        mTarget.mView.getLocationInWindow(target);
        getLocationInWindow(origin);
        return new PointF(target[0] - origin[0], target[1] - origin[1]);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        PointF corner = targetOrigin();
        View target = mTarget.mView;
        float cx = corner.x + target.getWidth() / 2f;
        float cy = corner.y + target.getHeight() / 2f;

        if (mTarget.mDrawShadow) {
            mPaint.setShadowLayer(8 * mDensity, 0, 4 * mDensity, 0x66000000);
        }
        mPaint.setColor(mTarget.mOuterCircleColor);
        canvas.drawCircle(cx, cy, OUTER_RADIUS_DP * mDensity, mPaint);
        mPaint.clearShadowLayer();
        mPaint.setColor(mTarget.mTargetCircleColor);
        canvas.drawCircle(cx, cy, TARGET_RADIUS_DP * mDensity, mPaint);

        canvas.save();
        canvas.translate(corner.x, corner.y);
        target.draw(canvas);
        canvas.restore();

        float x = MARGIN_DP * mDensity;
        float y = cy + (TARGET_RADIUS_DP + 2 * MARGIN_DP) * mDensity;
        mPaint.setColor(Color.WHITE);
        mPaint.setTextSize(20 * mDensity);
        canvas.drawText(mTarget.mTitle.toString(), x, y, mPaint);
        mPaint.setAlpha((int) (255 * mTarget.mDescriptionAlpha));
        mPaint.setTextSize(16 * mDensity);
        canvas.drawText(mTarget.mDescription.toString(), x, y + 24 * mDensity, mPaint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_UP) {
            PointF corner = targetOrigin();
            float dx = event.getX() - corner.x - mTarget.mView.getWidth() / 2f;
            float dy = event.getY() - corner.y - mTarget.mView.getHeight() / 2f;
            if (Math.hypot(dx, dy) <= TARGET_RADIUS_DP * mDensity) {
                mListener.onTargetClick(this);
            } else if (mTarget.mCancelable) {
                dismiss(false);
            }
        }
        return true;
    }
}
