/*
 * Contract for a player layer that handles touch gestures, extending IPlayerLayer with ways to
 * attach callbacks and switch handling off. Scroll, resize and raw-touch callbacks are given
 * through setters that take one nullable listener. Tap, double-tap, two-finger double-tap,
 * long-press and down callbacks use add/remove pairs, and each add takes a priority that defaults
 * to 2.
 */
package com.qiniu.qplayer2ext.commonplayer.layer.gesture

import com.qiniu.qplayer2ext.commonplayer.layer.IPlayerLayer

interface IPlayerGestureLayer : IPlayerLayer {

    fun setVerticalScrollLeftListener(listener: VerticalScrollLeftListener?)

    fun setVerticalScrollRightListener(listener: VerticalScrollRightListener?)

    fun setHorizontalScrollListener(listener: HorizontalScrollListener?)

    fun setResizableGestureListener(listener: OnResizableGestureListener?)

    fun addOnSingleTapListener(listener: OnSingleTapListener, priority: Int = 2)

    fun removeOnSingleTapListener(listener: OnSingleTapListener)

    fun addOnTwoFingerDoubleTapListener(listener: OnTwoFingerDoubleTapListener, priority: Int = 2)

    fun removeOnTwoFingerDoubleTapListener(listener: OnTwoFingerDoubleTapListener)

    fun addOnDoubleTapListener(listener: OnDoubleTapListener, priority: Int = 2)

    fun removeOnDoubleTapListener(listener: OnDoubleTapListener)

    fun addOnLongPressListener(listener: OnLongPressListener, priority: Int = 2)

    fun removeOnLongPressListener(listener: OnLongPressListener)

    fun addOnDownListener(listener: OnDownListener, priority: Int = 2)

    fun removeOnDownListener(listener: OnDownListener)

    /**
     * Takes a Boolean flag rather than a listener; forbiddenResizeGesture works the same way, and
     * isResizeGestureForbidden is its matching query.
     */
    fun forbiddenInnerTouchEvent(forbidden: Boolean)

    fun setOnTouchListener(listener: OnTouchListener?)

    fun forbiddenResizeGesture(forbidden: Boolean)

    fun isResizeGestureForbidden(): Boolean

    fun getGestureWidth(): Int

    fun getGestureHeight(): Int

}
