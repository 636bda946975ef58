/*
 * Combines the scale, basic gesture and rotate listener callbacks into one type, and adds hooks
 * for the start and end of a resizable gesture, each given the triggering MotionEvent.
 */
package com.qiniu.qplayer2ext.commonplayer.layer.gesture;

import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;

import com.qiniu.qplayer2ext.commonplayer.layer.gesture.detector.RotateGestureDetector;

public interface IOnResizableGestureListener extends
        ScaleGestureDetector.OnScaleGestureListener, GestureDetector.OnGestureListener, RotateGestureDetector.OnRotateGestureListener {
     void onResizableGestureStart(MotionEvent event);

     void onResizableGestureEnd(MotionEvent event);
}
