package com.galrivia.emojidom.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.RelativeLayout;

/**
 * List of the categories that lets the user drag a category to another place: the drag starts with
 * {@link #startDragingTouch(int, RelativeLayout)}, the row follows the finger and the release is reported to the
 * {@link DropListener} as the old and the new group position
 */
public class TouchInterceptor extends ExpandableListView {

    private static final int DRAG_IMAGE_ALPHA = 180;
    private static final int SCROLL_DURATION_MS = 50;

    private DropListener mDropListener;
    private boolean mDragging;
    private int mDragSrcGroupPos;
    private Bitmap mDragBitmap;
    private final Paint mDragPaint = new Paint();
    private int mLastMotionY;
    private int mDragOffsetY;
    /**
     * Height of the drag handle; the list scrolls while the dragged row is that close to its top or bottom edge
     */
    private int mScrollZoneHeight;

    public interface DropListener {
        void drop(int from, int to);
    }

    public TouchInterceptor(Context context, AttributeSet attrs) {
        super(context, attrs);
        mDragPaint.setAlpha(DRAG_IMAGE_ALPHA);
    }

    public void setDropListener(DropListener dropListener) {
        mDropListener = dropListener;
    }

    /**
     * Receives the position and the size of the drag handle of a row
     */
    public void setButtonDimen(int dragImageViewTop, int dragTouchViewTop, int dragTouchViewBottom, int dragTouchViewHeight) {
        mScrollZoneHeight = dragTouchViewBottom - dragTouchViewTop;
    }

    /**
     * Starts dragging the given group; its row follows the finger until it is released
     *
     * @param groupPos position of the dragged group
     * @param dragView row of the dragged group
     */
    public void startDragingTouch(int groupPos, RelativeLayout dragView) {
        // the rest of the gesture belongs to the drag, not to the row that was long pressed
        long now = SystemClock.uptimeMillis();
        MotionEvent cancel = MotionEvent.obtain(now, now, MotionEvent.ACTION_CANCEL, 0, 0, 0);
        super.dispatchTouchEvent(cancel);
        cancel.recycle();

        mDragging = true;
        mDragSrcGroupPos = groupPos;
        mDragOffsetY = mLastMotionY - dragView.getTop();
        if (dragView.getWidth() > 0 && dragView.getHeight() > 0) {
            mDragBitmap = Bitmap.createBitmap(dragView.getWidth(), dragView.getHeight(), Bitmap.Config.ARGB_8888);
            dragView.draw(new Canvas(mDragBitmap));
        }
        invalidate();
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        mLastMotionY = (int) ev.getY();
        if (!mDragging) {
            return super.dispatchTouchEvent(ev);
        }
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_MOVE:
                if (mLastMotionY < mScrollZoneHeight) {
                    smoothScrollBy(-mScrollZoneHeight, SCROLL_DURATION_MS);
                } else if (mLastMotionY > getHeight() - mScrollZoneHeight) {
                    smoothScrollBy(mScrollZoneHeight, SCROLL_DURATION_MS);
                }
                invalidate();
                break;
            case MotionEvent.ACTION_UP:
                stopDragging(getGroupPositionAt(mLastMotionY));
                break;
            case MotionEvent.ACTION_CANCEL:
                stopDragging(mDragSrcGroupPos);
                break;
        }
        return true;
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        if (mDragging && mDragBitmap != null) {
            canvas.drawBitmap(mDragBitmap, 0, mLastMotionY - mDragOffsetY, mDragPaint);
        }
    }

    private void stopDragging(int dropGroupPos) {
        mDragging = false;
        if (mDragBitmap != null) {
            mDragBitmap.recycle();
            mDragBitmap = null;
        }
        invalidate();
        if (mDropListener != null) {
            mDropListener.drop(mDragSrcGroupPos, dropGroupPos);
        }
    }

    /**
     * @return position of the group whose row is at the given height of the list, or the group count if it is below
     * the last row
     */
    private int getGroupPositionAt(int y) {
        ExpandableListAdapter adapter = getExpandableListAdapter();
        int groupCount = adapter != null ? adapter.getGroupCount() : 0;
        for (int i = 0; i < getChildCount(); i++) {
            if (y < getChildAt(i).getBottom() + getDividerHeight()) {
                long packedPosition = getExpandableListPosition(getFirstVisiblePosition() + i);
                int groupPos = getPackedPositionGroup(packedPosition);
                return groupPos >= 0 ? groupPos : groupCount;
            }
        }
        return groupCount;
    }
}
