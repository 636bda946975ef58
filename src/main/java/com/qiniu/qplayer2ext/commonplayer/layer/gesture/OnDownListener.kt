/*
 * Declares a callback that is notified with the event when a finger goes down.
 */
package com.qiniu.qplayer2ext.commonplayer.layer.gesture

import android.view.MotionEvent

interface OnDownListener{
    fun onDown(event: MotionEvent)
}
