/*
 * Declares a callback for a single tap; the event may be null, and it returns whether it handled
 * the tap.
 */
package com.qiniu.qplayer2ext.commonplayer.layer.gesture

import android.view.MotionEvent

interface OnSingleTapListener {
    fun onSingleTap(event: MotionEvent?):Boolean
}
