/*
 * Declares a callback that receives a double-tap event and reports whether it handled it.
 */
package com.qiniu.qplayer2ext.commonplayer.layer.gesture

import android.view.MotionEvent

interface OnDoubleTapListener {
    fun onDoubleTap(event: MotionEvent): Boolean
}
