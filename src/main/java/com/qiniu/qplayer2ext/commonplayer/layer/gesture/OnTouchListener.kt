/*
 * Declares a callback that receives each touch event; the event may be null.
 */
package com.qiniu.qplayer2ext.commonplayer.layer.gesture

import android.view.MotionEvent

interface OnTouchListener {
    fun onTouch(event: MotionEvent?)
}
