/*
 * Draws the floating icon as an overlay window that moves itself by changing its own WindowManager
 * layout params. ACTION_DOWN records where the finger and the window started. ACTION_MOVE turns
 * the touch into a drag once the finger leaves a small square around that point. ACTION_UP or
 * ACTION_CANCEL then reports a tap or a drop to the coordinator. setWindowManager and
 * setViewParams must be called before the first touch, because both are used without null checks;
 * the coordinator is optional.
 */
package com.galrivia.floatingicon.layouts;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.WindowManager;
import android.widget.RelativeLayout;

import com.galrivia.floatingicon.layout_coordinators.FloatingIconLayoutCoordinator;
import com.galrivia.floatingicon.services.FloatingIconService;

/**
 * The floating icon shown over the messengers: it follows the finger when dragged, a tap or a drop is handed to the
 * {@link FloatingIconLayoutCoordinator}
 */
public class FloatingIconLayout extends RelativeLayout {

    private WindowManager mWindowManager;
    private FloatingIconLayoutCoordinator mLayoutCoordinator;
    /**
     * During a drag its x and y are changed in place; the coordinator reads them back on a drop to
     * save the position.
     */
    private WindowManager.LayoutParams mViewParams;
    /**
     * Window position at ACTION_DOWN; each move adds the finger's total offset to it, so rounding
     * does not pile up over many move events.
     */
    private int mTouchStartParamsX;
    private int mTouchStartParamsY;
    private float mTouchStartRawX;
    private float mTouchStartRawY;
    /**
     * True once the finger has left the clicking area; it decides whether the gesture ends as a
     * drop or a tap.
     */
    private boolean mMoving;

    public FloatingIconLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setWindowManager(WindowManager windowManager) {
        mWindowManager = windowManager;
    }

    public void setLayoutCoordinator(FloatingIconLayoutCoordinator layoutCoordinator) {
        mLayoutCoordinator = layoutCoordinator;
    }

    public WindowManager.LayoutParams getViewParams() {
        return mViewParams;
    }

    public void setViewParams(WindowManager.LayoutParams viewParams) {
        mViewParams = viewParams;
    }

    /**
     * Intercepting every event keeps child views from taking touches away from onTouchEvent.
     */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // the whole icon is one touch target
        return true;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mTouchStartRawX = event.getRawX();
                mTouchStartRawY = event.getRawY();
                mTouchStartParamsX = mViewParams.x;
                mTouchStartParamsY = mViewParams.y;
                mMoving = false;
                break;
            case MotionEvent.ACTION_MOVE:
                // Offsets from the down point, cut to whole pixels: a down at (100.0, 200.0) and a
                // finger now at (130.6, 204.2) give dx 30 and dy 4.
                int dx = (int) (event.getRawX() - mTouchStartRawX);
                int dy = (int) (event.getRawY() - mTouchStartRawY);
                // The check runs only while no drag has started, so once either offset exceeds
                // ICON_CLICKING_AREA_PX the touch stays a drag even if the finger comes back near
                // its start.
                if (!mMoving && (Math.abs(dx) > FloatingIconService.ICON_CLICKING_AREA_PX
                        || Math.abs(dy) > FloatingIconService.ICON_CLICKING_AREA_PX)) {
                    mMoving = true;
                    if (mLayoutCoordinator != null) {
                        mLayoutCoordinator.onIconDragStarted();
                    }
                }
                if (mMoving) {
                    // With a start position of (50, 80), dx 30 and dy 4 move the window to (80,
                    // 84).
                    mViewParams.x = mTouchStartParamsX + dx;
                    mViewParams.y = mTouchStartParamsY + dy;
                    mWindowManager.updateViewLayout(this, mViewParams);
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (mLayoutCoordinator != null) {
                    // A cancelled drag is still reported as a drop, so the trash is hidden and the
                    // position handled; a cancelled tap is ignored.
                    if (mMoving) {
                        mLayoutCoordinator.onIconDropped(this, event.getRawX(), event.getRawY());
                    } else if (event.getActionMasked() == MotionEvent.ACTION_UP) {
                        mLayoutCoordinator.onIconClicked();
                    }
                }
                mMoving = false;
                break;
        }
        // Consuming every event keeps the MOVE and UP events of the gesture coming to this view.
        return true;
    }
}
