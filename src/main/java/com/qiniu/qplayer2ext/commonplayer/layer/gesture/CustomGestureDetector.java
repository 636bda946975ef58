package com.qiniu.qplayer2ext.commonplayer.layer.gesture;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;

import androidx.annotation.IntDef;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Single-finger detector: feeds a GestureDetector with the PlayerGestureListener and calls the
 * listener's own hooks that GestureDetector lacks (raw touch, finger lift, cancel).
 */
public class CustomGestureDetector {

    /**
     * Scroll action codes of PlayerGestureView.OnTouchGestureListener: 1 horizontal, 5 left
     * vertical, 6 right vertical.
     */
    @IntDef({PlayerGestureView.OnTouchGestureListener.ACTION_HORIZONTAL_SCROLLING,
            PlayerGestureView.OnTouchGestureListener.ACTION_VERTICAL_SCROLLING_LEFT,
            PlayerGestureView.OnTouchGestureListener.ACTION_VERTICAL_SCROLLING_RIGHT})
    @Retention(RetentionPolicy.SOURCE)
    public @interface Action {
    }

    private final GestureDetector mGestureDetector;
    private final PlayerGestureListener mGestureListener;
    private boolean mEnableGesture = true;

    public CustomGestureDetector(Context context, PlayerGestureListener gestureListener,
                                 PlayerGestureView.OnTouchGestureListener touchGestureListener) {
        mGestureListener = gestureListener;
        mGestureListener.setTouchGestureListener(touchGestureListener);
        // The listener is also a GestureDetector.OnDoubleTapListener, so double taps reach it too.
        mGestureDetector = new GestureDetector(context, gestureListener);
    }

    public PlayerGestureListener getGestureListener() {
        return mGestureListener;
    }

    /**
     * While disabled every event is ignored and reported as not handled.
     */
    public void setGestureEnabled(boolean enable) {
        mEnableGesture = enable;
    }

    public void setHorizontalGestureEnabled(boolean enable) {
        mGestureListener.setHorizontalGestureEnabled(enable);
    }

    public boolean onTouchEvent(MotionEvent event) {
        if (!mEnableGesture) {
            return false;
        }
        // The raw event goes out first, so the layer has its down copy before any tap callback.
        mGestureListener.onTouch(event);
        boolean handled = mGestureDetector.onTouchEvent(event);
        int action = event.getActionMasked();
        if (action == MotionEvent.ACTION_UP) {
            mGestureListener.onUp(event);
        } else if (action == MotionEvent.ACTION_CANCEL) {
            mGestureListener.cancel();
        }
        return handled;
    }
}
