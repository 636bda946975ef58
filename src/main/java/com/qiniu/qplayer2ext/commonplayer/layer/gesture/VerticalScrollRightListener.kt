package com.qiniu.qplayer2ext.commonplayer.layer.gesture

/**
 * 右侧纵向滑动手势监听
 */
interface VerticalScrollRightListener {
    fun onCancel()

    fun onScrollStart()

    fun onScroll(progress: Float)

    fun onScrollStop(progress: Float)
}
