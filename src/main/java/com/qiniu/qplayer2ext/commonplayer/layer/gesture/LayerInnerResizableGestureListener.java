/*
 * Forwards every callback of the combined resizable-gesture listener to a single optional
 * delegate. When no delegate is set, the boolean callbacks return false and the void ones do
 * nothing. The constructor and the setter are package-private, so only code in this package can
 * create the object and wire its delegate. Each call reads the delegate field at that moment, so
 * it can be swapped or cleared at any time.
 */
package com.qiniu.qplayer2ext.commonplayer.layer.gesture;

import android.view.MotionEvent;
import android.view.ScaleGestureDetector;

import androidx.annotation.NonNull;

import com.qiniu.qplayer2ext.commonplayer.layer.gesture.detector.RotateGestureDetector;

public class LayerInnerResizableGestureListener implements IOnResizableGestureListener {

    /**
     * Target of all forwarding; null means events are dropped and boolean callbacks report them as
     * unhandled.
     */
    private IOnResizableGestureListener mResizableGestureListener = null;

    LayerInnerResizableGestureListener() {
    }

    @Override
    public void onResizableGestureStart(MotionEvent event) {
        if (mResizableGestureListener != null)
            mResizableGestureListener.onResizableGestureStart(event);
    }

    @Override
    public void onResizableGestureEnd(MotionEvent event) {
        if (mResizableGestureListener != null)
            mResizableGestureListener.onResizableGestureEnd(event);
    }

    @Override
    public boolean onDown(@NonNull MotionEvent e) {
        if (mResizableGestureListener != null)
            return mResizableGestureListener.onDown(e);
        return false;
    }

    @Override
    public void onShowPress(@NonNull MotionEvent e) {
        if (mResizableGestureListener != null)
            mResizableGestureListener.onShowPress(e);
    }

    @Override
    public boolean onSingleTapUp(@NonNull MotionEvent e) {
        if (mResizableGestureListener != null)
            return mResizableGestureListener.onSingleTapUp(e);
        return false;
    }

    /**
     * e1 is passed through unchecked, so the delegate sees whatever the detector supplied,
     * including null.
     */
    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        if (mResizableGestureListener != null)
            return mResizableGestureListener.onScroll(e1, e2, distanceX, distanceY);
        return false;
    }

    @Override
    public void onLongPress(@NonNull MotionEvent e) {
        if (mResizableGestureListener != null)
            mResizableGestureListener.onLongPress(e);
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        if (mResizableGestureListener != null)
            return mResizableGestureListener.onFling(e1, e2, velocityX, velocityY);
        return false;
    }

    @Override
    public boolean onScale(@NonNull ScaleGestureDetector detector) {
        if (mResizableGestureListener != null)
            return mResizableGestureListener.onScale(detector);
        return false;
    }

    /**
     * Without a delegate this returns false, which tells ScaleGestureDetector not to continue this
     * scale gesture, so no onScale or onScaleEnd follows.
     */
    @Override
    public boolean onScaleBegin(@NonNull ScaleGestureDetector detector) {
        if (mResizableGestureListener != null)
            return mResizableGestureListener.onScaleBegin(detector);
        return false;

    }

    @Override
    public void onScaleEnd(@NonNull ScaleGestureDetector detector) {
        if (mResizableGestureListener != null)
            mResizableGestureListener.onScaleEnd(detector);
    }

    @Override
    public boolean onRotateBegin(RotateGestureDetector detector) {
        if (mResizableGestureListener != null)
            return mResizableGestureListener.onRotateBegin(detector);
        return false;
    }

    @Override
    public boolean onRotate(RotateGestureDetector detector) {
        if (mResizableGestureListener != null)
            return mResizableGestureListener.onRotate(detector);
        return false;
    }

    @Override
    public void onRotateEnd(RotateGestureDetector detector) {
        if (mResizableGestureListener != null)
            mResizableGestureListener.onRotateEnd(detector);
    }

    /**
     * Replaces the delegate, and null stops forwarding. A delegate swapped in mid-gesture gets
     * only the later callbacks, for example an onScaleEnd without its onScaleBegin.
     */
    void setResizableGestureListener(IOnResizableGestureListener listener) {
        this.mResizableGestureListener = listener;
    }
}
