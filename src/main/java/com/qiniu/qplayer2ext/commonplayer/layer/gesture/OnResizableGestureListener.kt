package com.qiniu.qplayer2ext.commonplayer.layer.gesture

import android.view.GestureDetector
import android.view.MotionEvent
import android.view.ScaleGestureDetector

import com.qiniu.qplayer2ext.commonplayer.layer.gesture.detector.RotateGestureDetector

/**
 * resize 手势
 */
interface OnResizableGestureListener : ScaleGestureDetector.OnScaleGestureListener,
    GestureDetector.OnGestureListener, RotateGestureDetector.OnRotateGestureListener {

    /**
     * 手势开始
     */
    fun onResizableGestureStart(event:MotionEvent)

    /**
     * 手势结束
     */
    fun onResizableGestureEnd(event:MotionEvent)
}
