/*
 * Callbacks for a horizontal scroll gesture, where progress and stop reports also carry a point as
 * a pair of floats.
 */
package com.qiniu.qplayer2ext.commonplayer.layer.gesture

interface HorizontalScrollListener {
    fun onCancel()

    fun onScrollStart()

    fun onScroll(progress: Float, point: Pair<Float, Float>)

    fun onScrollStop(progress: Float, point: Pair<Float, Float>)
}
