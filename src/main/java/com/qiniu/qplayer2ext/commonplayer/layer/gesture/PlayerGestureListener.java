/*
 * Turns GestureDetector callbacks on a player surface into tap, long-press and drag events for a
 * PlayerGestureView.OnTouchGestureListener. Each scroll step is sorted by its dominant axis.
 * Horizontal drags become progress updates, while vertical drags count only inside the left or
 * right third of the width. A drag is reported as a start, then updates carrying the displacement
 * from the first touch as a fraction of the gesture width or height, then a stop. Once one axis is
 * active the other is ignored until onUp or cancel clears both flags; onUp is not a
 * GestureDetector callback, so the owner must call it when the finger lifts.
 */
package com.qiniu.qplayer2ext.commonplayer.layer.gesture;

import android.view.GestureDetector;
import android.view.MotionEvent;

import kotlin.Pair;

public class PlayerGestureListener extends GestureDetector.SimpleOnGestureListener {
    /**
     * At most one of these two flags is set, because each move handler returns early while the
     * other flag is true.
     */
    private boolean mInVerticalMoving = false;
    private boolean mInHorizontalMoving = false;
    private PlayerGestureView.OnTouchGestureListener mOnTouchGestureListener = null;
    /**
     * Last fraction reported, sent again with onScrollStop.
     */
    private float mProgressFactor = 0.0f;
    /**
     * Action type of the last progress update, used as the stop type; it stays -1 until the first
     * update.
     */
    private int mCurrentAction = -1;
    private int mGestureWidth;
    private int mGestureHeight;
    private boolean mEnableHorizontalGesture = true;

    /**
     * A horizontal drag must cover 5% of the width before it starts; on a 1000 px width that is 50
     * px.
     */
    private static final float MIN_HORIZONTAL_PROGRESS_FACTOR = 0.05f;

    public PlayerGestureListener(int gestureWidth, int gestureHeight) {
        mGestureWidth = gestureWidth;
        mGestureHeight = gestureHeight;
    }

    @Override
    public boolean onDown(MotionEvent e) {
        if (mOnTouchGestureListener != null)
            mOnTouchGestureListener.onDown(e);
        // Returns true whether or not a listener is set, so the detector treats the down as
        // handled.
        return true;
    }

    public boolean isInVerticalMoving() { return mInVerticalMoving; }

    public boolean isInHorizontalMoving() { return mInHorizontalMoving; }

    public void setGestureSize(int w, int h) {
        mGestureWidth = w;
        mGestureHeight = h;
    }

    /**
     * Sends onScrollCancel instead of a stop and clears both flags, so a following onUp reports
     * nothing.
     */
    public void cancel() {
        if (mOnTouchGestureListener != null)
            mOnTouchGestureListener.onScrollCancel();
        mInHorizontalMoving = false;
        mInVerticalMoving = false;
    }

    public boolean onUp(MotionEvent e) {
        float x = e.getX();
        float y = e.getY();
        // Runs before the flags are cleared because the stop is sent only while a drag is active.
        // It uses the last action and fraction, not a fraction taken at the lift point.
        endHorizontalDrag(new Pair(x, y));
        if (mInHorizontalMoving) {
            mInHorizontalMoving = false;
        }
        if (mInVerticalMoving) {
            mInVerticalMoving = false;
        }
        return false;
    }

    @Override
    public boolean onSingleTapConfirmed(MotionEvent e) {
        return mOnTouchGestureListener != null ? mOnTouchGestureListener.onSingleTapConfirmed() : super.onSingleTapConfirmed(e);
    }

    @Override
    public boolean onDoubleTap(MotionEvent e) {
        return mOnTouchGestureListener != null ? mOnTouchGestureListener.onDoubleTap(e) : super.onDoubleTap(e);
    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        // handleScroll is true only for edge-started gestures; otherwise super's false is
        // returned.
        return handleScroll(e1, e2, distanceX, distanceY) || super.onScroll(e1, e2, distanceX, distanceY);
    }

    @Override
    public void onLongPress(MotionEvent e) {
        if (mOnTouchGestureListener != null)
            mOnTouchGestureListener.onLongPress(e);
    }

    private boolean handleScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        if (e1 == null || e2 == null) {
            return false;
        }
        // 滑动起点靠近边缘时，直接消费该事件，不处理手势：
        float x = e1.getX();
        // With a 1000 x 1000 area, first touches with x below 10 or above 950, or y below 100 or
        // above 950, are swallowed for the whole gesture.
        if (x < mGestureWidth * .01f || x > mGestureWidth * .95f) {
            return true;
        }
        float y = e1.getY();
        if (y < mGestureHeight * .1f || y > mGestureHeight * .95f) {
            return true;
        }
        boolean result = false;
        // Uses this step's distances, so the axis is chosen per event. For example, distanceX -3
        // and distanceY 8 give 5, which is vertical; equal magnitudes give 0 and are ignored.
        float moveFactorDistance = Math.abs(distanceY) - Math.abs(distanceX);
        if (moveFactorDistance > 0.0f) {
            result = onVerticalMove(e1, e2, distanceX, distanceY);
        } else if (moveFactorDistance < 0.0f) {
            result = onHorizontalMove(e1, e2, distanceX, distanceY);
        }
        return result;
    }

    /**
     * 水平拖拽手势
     */
    private boolean onHorizontalMove(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        if (mInVerticalMoving || !mEnableHorizontalGesture) {
            return false;
        }
        float progressFactor = getDeltaFactorX(e1, e2);
        // The threshold applies only before the drag begins, so dragging back to the start later
        // still reports 0.
        if (Math.abs(progressFactor) < MIN_HORIZONTAL_PROGRESS_FACTOR && !mInHorizontalMoving) {
            return false;
        }
        int maxPointCount = Math.max(e1.getPointerCount(), e2.getPointerCount());
        if (!mInHorizontalMoving) {
            beginHorizontalDrag(progressFactor, new Pair(e1.getX(), e1.getY()));
        }
        float x = e2.getX();
        float y = e2.getY();
        horizontalDrag(progressFactor, maxPointCount, new Pair(x, y));
        if (!mInHorizontalMoving) {
            mInHorizontalMoving = true;
        }
        return false;
    }

    private void beginHorizontalDrag(float progressFactor, Pair<Float, Float> startOffsets) {
        mProgressFactor = progressFactor;
        onStartTrackingTouch(PlayerGestureView.OnTouchGestureListener.ACTION_HORIZONTAL_SCROLLING, progressFactor, startOffsets);
    }

    private void horizontalDrag(float progressFactor, int maxPointCount, Pair<Float, Float> offsets) {
        onProgressChanged(PlayerGestureView.OnTouchGestureListener.ACTION_HORIZONTAL_SCROLLING, progressFactor, maxPointCount, offsets);
    }

    private void endHorizontalDrag(Pair<Float, Float> offsets) {
        if (mInHorizontalMoving || mInVerticalMoving) {
            onStopTrackingTouch(mCurrentAction, this.mProgressFactor, offsets);
        }
    }

    private void onStartTrackingTouch(int type, float progressFactor, Pair<Float, Float> point) {
        if (mOnTouchGestureListener != null) {
            mOnTouchGestureListener.onScrollStart(type, progressFactor, point);
        }
    }

    private void onProgressChanged(int type, float progressFactor, int maxPointCount, Pair<Float, Float> offset) {
        mCurrentAction = type;
        mProgressFactor = progressFactor;
        if (mOnTouchGestureListener != null) {
            mOnTouchGestureListener.onScroll(type, progressFactor, maxPointCount, offset);
        }
    }

    private void onStopTrackingTouch(int type, float progressFactor, Pair<Float, Float> point) {
        if (mOnTouchGestureListener != null) {
            mOnTouchGestureListener.onScrollStop(type, progressFactor, point);
        }
    }

    private boolean onVerticalMove(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        if (mInHorizontalMoving)
            return false;
        int maxPointCount = Math.max(e1.getPointerCount(), e2.getPointerCount());
        float x1 = e1.getX();
        float x2 = e2.getX();
        float leftOffset = mGestureWidth / 3.0f;
        float rightOffset = leftOffset * 2;
        int type;
        // Both the first and current x must be in the same third; with width 900 that means below
        // 300 or above 600. Drifting into the middle stops updates but leaves mInVerticalMoving
        // set.
        if (x1 < leftOffset && x2 < leftOffset) {
            type = PlayerGestureView.OnTouchGestureListener.ACTION_VERTICAL_SCROLLING_LEFT;
        } else if (x1 > rightOffset && x2 > rightOffset) {
            type = PlayerGestureView.OnTouchGestureListener.ACTION_VERTICAL_SCROLLING_RIGHT;
        } else {
            return false;
        }
        // Positive when moving down. With height 1000, going from y 600 to 400 gives -0.2, and
        // unlike horizontal drags there is no minimum.
        float progressFactor = getDeltaFactorY(e1, e2);
        if (!mInVerticalMoving) {
            mInVerticalMoving = true;
            onStartTrackingTouch(type, progressFactor, new Pair(e1.getX(), e1.getY()));
        }
        onProgressChanged(type, progressFactor, maxPointCount, new Pair(e2.getX(), e2.getY()));
        return false;
    }

    /**
     * Total displacement since the first down divided by the width, or 0 when the width is not
     * positive so nothing is divided by zero.
     */
    private float getDeltaFactorX(MotionEvent e1, MotionEvent e2) {
        if (mGestureWidth <= 0) {
            return 0.0f;
        }
        float distance = e2.getX() - e1.getX();
        return distance / mGestureWidth;
    }

    private float getDeltaFactorY(MotionEvent e1, MotionEvent e2) {
        if (mGestureHeight <= 0) {
            return 0.0f;
        }
        float distance = e2.getY() - e1.getY();
        return distance / mGestureHeight;
    }

    void onTouch(MotionEvent event) {
        if (mOnTouchGestureListener != null) {
            mOnTouchGestureListener.onTouch(event);
        }
    }

    /**
     * Checked on every horizontal step, so disabling it also halts updates for a drag already in
     * progress.
     */
    void setHorizontalGestureEnabled(boolean enabled) {
        mEnableHorizontalGesture = enabled;
    }

    public void setTouchGestureListener(PlayerGestureView.OnTouchGestureListener onTouchGestureListener) {
        this.mOnTouchGestureListener = onTouchGestureListener;
    }
}
