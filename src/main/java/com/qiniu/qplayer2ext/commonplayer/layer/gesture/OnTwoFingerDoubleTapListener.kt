package com.qiniu.qplayer2ext.commonplayer.layer.gesture

/**
 * 双指双击监听; returning true stops lower-priority listeners from being asked.
 */
interface OnTwoFingerDoubleTapListener {
    fun onTwoFingerDoubleTap(): Boolean
}
