/*
 * Wraps a PlayerGestureView and relays its gesture callbacks to listeners registered from outside.
 * Two listener objects, mTouchListener and mInnerResizableGestureListener, are handed to the view
 * in init; the view calls them, and they pass each event on to the matching external listener.
 * Tap, double tap, long press, down and two-finger double tap listeners go into
 * PriorityGestureProcessor instances with a priority. Each scroll listener and the resize listener
 * is a single nullable slot. Two pieces of state are shared across callbacks: mTouchDownEvent, a
 * private copy of the last ACTION_DOWN used for single taps, and mIsLongPressing, which records
 * that a long press still needs an end callback on UP or CANCEL.
 */
package com.qiniu.qplayer2ext.commonplayer.layer.gesture

import android.content.Context
import android.view.MotionEvent
import android.view.ScaleGestureDetector
import android.view.View

import com.qiniu.qplayer2ext.commonplayer.layer.gesture.detector.RotateGestureDetector

class PlayerGestureLayer(context: Context) : IPlayerGestureLayer {
    /**
     * Built once per layer. getView returns this instance, so the host has to attach it to the
     * view tree before any callback can fire.
     */
    private var mGestureView = PlayerGestureView(context)

    // 左侧纵向滑动手势监听
    internal var mVerticalScrollLeftListener: VerticalScrollLeftListener? = null
    // 右侧纵向滑动手势监听
    internal var mVerticalScrollRightListener: VerticalScrollRightListener? = null
    // 横向滑动手势监听
    internal var mHorizontalScrollListener: HorizontalScrollListener? = null

    // 外部设置的回调，用于放大、缩小、旋转、拖动
    private var mResizableGestureListener: OnResizableGestureListener? = null

    // 单击事件回调
    internal val mSingleTapProcessor = PriorityGestureProcessor<OnSingleTapListener>()
    // 双击事件回调
    internal val mDoubleTapProcessor = PriorityGestureProcessor<OnDoubleTapListener>()
    // 长按事件回调
    internal val mLongPressProcessor = PriorityGestureProcessor<OnLongPressListener>()
    // ACTION_DOWN事件回调
    internal val mDownProcessor = PriorityGestureProcessor<OnDownListener>()
    // 双击双指事件回调
    internal val mTwoFingerDoubleTapProcessor = PriorityGestureProcessor<OnTwoFingerDoubleTapListener>()
    // 分发onTouchEvent->手势交互背后的原生事件
    internal var mOnTouchListener: OnTouchListener? = null

    /**
     * Holds a copy of the last ACTION_DOWN, made with MotionEvent.obtain in onTouch, and given to
     * single-tap listeners. This class owns the copy, so every path that drops it recycles it
     * first: the next down, cancel, single tap confirmed and long press.
     */
    internal var mTouchDownEvent: MotionEvent? = null

    /**
     * Set after the long-press listeners have run. onTouch reads and clears it on UP or CANCEL,
     * which sends onLongPressEnd exactly once per long press.
     */
    internal var mIsLongPressing = false

    override fun addOnSingleTapListener(listener: OnSingleTapListener, @GestureGroupPriority priority: Int) {
        mSingleTapProcessor.addProcessCallback(listener, priority)
    }

    override fun removeOnSingleTapListener(listener: OnSingleTapListener) {
        mSingleTapProcessor.removeProcessCallback(listener)
    }

    @Suppress("OVERRIDE_DEPRECATION")
    override fun setVerticalScrollLeftListener(listener: VerticalScrollLeftListener?) {
        mVerticalScrollLeftListener = listener
    }

    @Suppress("OVERRIDE_DEPRECATION")
    override fun setVerticalScrollRightListener(listener: VerticalScrollRightListener?) {
        mVerticalScrollRightListener = listener
    }

    @Suppress("OVERRIDE_DEPRECATION")
    override fun setHorizontalScrollListener(listener: HorizontalScrollListener?) {
        mHorizontalScrollListener = listener
    }

    /**
     * The view's resize gestures are enabled only when a listener is present and the layer is not
     * forbidden. For example, after forbiddenResizeGesture(true), setting a non-null listener
     * still leaves them disabled, and setting null disables them whatever the flag says.
     */
    @Suppress("OVERRIDE_DEPRECATION")
    override fun setResizableGestureListener(listener: OnResizableGestureListener?) {
        if (listener == null) {
            mGestureView.setResizeGestureEnabled(false)
        } else {
            mGestureView.setResizeGestureEnabled(!mForbiddenResizeGesture)
        }
        mResizableGestureListener = listener
    }

    override fun addOnTwoFingerDoubleTapListener(listener: OnTwoFingerDoubleTapListener, @GestureGroupPriority priority: Int) {
        mTwoFingerDoubleTapProcessor.addProcessCallback(listener, priority)
    }

    override fun removeOnTwoFingerDoubleTapListener(listener: OnTwoFingerDoubleTapListener) {
        mTwoFingerDoubleTapProcessor.removeProcessCallback(listener)
    }

    override fun addOnDoubleTapListener(listener: OnDoubleTapListener, @GestureGroupPriority priority: Int) {
        mDoubleTapProcessor.addProcessCallback(listener, priority)
    }

    override fun removeOnDoubleTapListener(listener: OnDoubleTapListener) {
        mDoubleTapProcessor.removeProcessCallback(listener)
    }

    override fun addOnLongPressListener(listener: OnLongPressListener, @GestureGroupPriority priority: Int) {
        mLongPressProcessor.addProcessCallback(listener, priority)
    }

    override fun removeOnLongPressListener(listener: OnLongPressListener) {
        mLongPressProcessor.removeProcessCallback(listener)
    }

    override fun addOnDownListener(listener: OnDownListener, @GestureGroupPriority priority: Int) {
        mDownProcessor.addProcessCallback(listener, priority)
    }

    override fun removeOnDownListener(listener: OnDownListener) {
        mDownProcessor.removeProcessCallback(listener)
    }

    /**
     * Forwarded to the view unchanged; this layer keeps no copy of the flag.
     */
    override fun forbiddenInnerTouchEvent(forbidden: Boolean) {
        mGestureView.forbiddenInnerTouchEvent(forbidden)
    }

    @Suppress("OVERRIDE_DEPRECATION")
    override fun setOnTouchListener(listener: OnTouchListener?) {
        mOnTouchListener = listener
    }

    /**
     * Passed to the view in init. It turns the view's touch callbacks into calls on the processors
     * and listener slots above.
     */
    private val mTouchListener = object : PlayerGestureView.OnTouchGestureListener {
        override fun onDown(event: MotionEvent) {
            // onDown listeners return nothing, so the lambda gives the processor a fixed false as
            // its result.
            mDownProcessor.process {
                it.onDown(event)
                false
            }
        }

        override fun onScrollStart(action: Int, progress: Float, point: Pair<Float, Float>) {
            // Only the left-vertical, right-vertical and horizontal action codes are handled; any
            // other code is ignored. progress and point are not passed to onScrollStart.
            when (action) {
                // 左侧纵向滑动
                PlayerGestureView.OnTouchGestureListener.ACTION_VERTICAL_SCROLLING_LEFT -> {
                    mVerticalScrollLeftListener?.onScrollStart()
                }

                // 右侧纵向滑动
                PlayerGestureView.OnTouchGestureListener.ACTION_VERTICAL_SCROLLING_RIGHT -> {
                    mVerticalScrollRightListener?.onScrollStart()
                }

                // 横向滑动
                PlayerGestureView.OnTouchGestureListener.ACTION_HORIZONTAL_SCROLLING -> {
                    mHorizontalScrollListener?.onScrollStart()
                }
            }
        }

        override fun onScroll(
                action: Int,
                progress: Float,
                pointerCount: Int,
                point: Pair<Float, Float>
        ) {
            // Only the horizontal listener receives the touch point; pointerCount is not used.
            when (action) {
                PlayerGestureView.OnTouchGestureListener.ACTION_VERTICAL_SCROLLING_LEFT -> {
                    mVerticalScrollLeftListener?.onScroll(progress)
                }

                PlayerGestureView.OnTouchGestureListener.ACTION_VERTICAL_SCROLLING_RIGHT -> {
                    mVerticalScrollRightListener?.onScroll(progress)
                }

                PlayerGestureView.OnTouchGestureListener.ACTION_HORIZONTAL_SCROLLING -> {
                    mHorizontalScrollListener?.onScroll(progress, point)
                }
            }
        }

        override fun onScrollStop(action: Int, progress: Float, point: Pair<Float, Float>) {
            when (action) {
                PlayerGestureView.OnTouchGestureListener.ACTION_VERTICAL_SCROLLING_LEFT -> {
                    mVerticalScrollLeftListener?.onScrollStop(progress)
                }

                PlayerGestureView.OnTouchGestureListener.ACTION_VERTICAL_SCROLLING_RIGHT -> {
                    mVerticalScrollRightListener?.onScrollStop(progress)
                }

                PlayerGestureView.OnTouchGestureListener.ACTION_HORIZONTAL_SCROLLING -> {
                    mHorizontalScrollListener?.onScrollStop(progress, point)
                }
            }
        }

        override fun onTwoFingerDoubleTap() {
            mTwoFingerDoubleTapProcessor.process { callback ->
                callback.onTwoFingerDoubleTap()
            }
        }

        // Every scroll listener that is set gets onCancel, not only the one whose scroll was
        // running.
        override fun onScrollCancel() {
            mVerticalScrollLeftListener?.onCancel()
            mVerticalScrollRightListener?.onCancel()
            mHorizontalScrollListener?.onCancel()
        }

        override fun onSingleTapConfirmed(): Boolean {
            // The event passed on can be null. For example, a long press earlier in the same
            // gesture has already recycled and cleared mTouchDownEvent.
            mSingleTapProcessor.process { callback ->
                callback.onSingleTap(mTouchDownEvent)
            }
            // The down copy has been used once it reaches the single-tap listeners, so it is
            // released here. The method returns true whatever the processor reports.
            mTouchDownEvent?.recycle()
            mTouchDownEvent = null
            return true
        }

        override fun onDoubleTap(event: MotionEvent): Boolean {
            // Unlike the single-tap path, the processor's own result is returned to the view.
            return mDoubleTapProcessor.process { callback ->
                callback.onDoubleTap(event)
            }
        }

        // Keeps a copy of the ACTION_DOWN event, because the view may reuse the original. The copy
        // is released on single tap confirmed, long press, cancel or the next down.
        override fun onTouch(ev: MotionEvent) {
            if (ev.action == MotionEvent.ACTION_DOWN) {
                // The previous copy is recycled before a new one is made. A down that ended with
                // no tap confirmation and no long press would otherwise leak its copy.
                mTouchDownEvent?.recycle()
                mTouchDownEvent = MotionEvent.obtain(ev)
            }
            // A cancelled gesture clears the down copy and cancels all scroll listeners, the same
            // as onScrollCancel does.
            if (ev.action == MotionEvent.ACTION_CANCEL) {
                mTouchDownEvent?.recycle()
                mTouchDownEvent = null
                mVerticalScrollLeftListener?.onCancel()
                mVerticalScrollRightListener?.onCancel()
                mHorizontalScrollListener?.onCancel()
            }

            if (ev.action == MotionEvent.ACTION_UP || ev.action == MotionEvent.ACTION_CANCEL) {
                // The flag is read and cleared before listeners run. onLongPressEnd therefore
                // fires once for each long press, whether the gesture ends with UP or with CANCEL.
                val lastIsLongPressing = mIsLongPressing
                mIsLongPressing = false
                if (lastIsLongPressing) {
                    mLongPressProcessor.process { callback ->
                        callback.onLongPressEnd(ev)
                        false
                    }
                }
            }
            // The raw listener sees every event after the internal handling above, including the
            // down and cancel cases.
            mOnTouchListener?.onTouch(ev)
        }

        override fun onLongPress(ev: MotionEvent) {
            mLongPressProcessor.process { callback ->
                callback.onLongPress(ev)
            }
            // The flag is set only after the listeners return, so a listener called here still
            // sees it as false.
            mIsLongPressing = true
            // Clearing the copy here means a later onSingleTapConfirmed in the same gesture passes
            // null to its listeners.
            mTouchDownEvent?.recycle()
            mTouchDownEvent = null
        }
    }


    /**
     * Forwards every resize callback to mResizableGestureListener. When that is null, the defaults
     * are true for down, scroll, fling, scale and rotate, and false for onSingleTapUp. For
     * ScaleGestureDetector, true from onScaleBegin lets the scale continue, and true from onScale
     * marks the event as consumed.
     */
    private var mInnerResizableGestureListener = object : PlayerGestureView.OnResizableGestureListener {

        override fun onResizableGestureStart(ev: MotionEvent) {
            mResizableGestureListener?.onResizableGestureStart(ev)
        }

        override fun onResizableGestureEnd(ev: MotionEvent) {
            mResizableGestureListener?.onResizableGestureEnd(ev)
        }

        override fun onScaleBegin(detector: ScaleGestureDetector?): Boolean {
            return mResizableGestureListener?.onScaleBegin(detector) ?: true
        }

        override fun onScaleEnd(detector: ScaleGestureDetector?) {
            mResizableGestureListener?.onScaleEnd(detector)
        }

        override fun onScale(detector: ScaleGestureDetector?): Boolean {
            return mResizableGestureListener?.onScale(detector) ?: true
        }

        override fun onShowPress(e: MotionEvent?) {
            mResizableGestureListener?.onShowPress(e)
        }

        override fun onSingleTapUp(e: MotionEvent?): Boolean {
            return mResizableGestureListener?.onSingleTapUp(e) ?: false
        }

        override fun onDown(e: MotionEvent?): Boolean {
            return mResizableGestureListener?.onDown(e) ?: true
        }

        override fun onFling(e1: MotionEvent?, e2: MotionEvent?, velocityX: Float, velocityY: Float): Boolean {
            return mResizableGestureListener?.onFling(e1, e2, velocityX, velocityY) ?: true
        }

        override fun onScroll(e1: MotionEvent?, e2: MotionEvent?, distanceX: Float, distanceY: Float): Boolean {
            return mResizableGestureListener?.onScroll(e1, e2, distanceX, distanceY) ?: true
        }

        override fun onLongPress(e: MotionEvent?) {
            mResizableGestureListener?.onLongPress(e)
        }

        override fun onRotate(detector: RotateGestureDetector?): Boolean {
            return mResizableGestureListener?.onRotate(detector) ?: true
        }

        override fun onRotateEnd(detector: RotateGestureDetector?) {
            mResizableGestureListener?.onRotateEnd(detector)
        }

        override fun onRotateBegin(detector: RotateGestureDetector?): Boolean {
            return mResizableGestureListener?.onRotateBegin(detector) ?: true
        }
    }

    /**
     * Turns on general gestures, moving, rotating and scaling, then hands the two listener objects
     * to the view. The separate resize-gesture switch is not set here.
     */
    init {
        mGestureView.setGestureEnabled(true)
        mGestureView.setMovable(true)
        mGestureView.setRotatable(true)
        mGestureView.setScalable(true)
        mGestureView.setTouchGestureListener(mTouchListener)
        mGestureView.setResizableGestureListener(mInnerResizableGestureListener)
    }

    /**
     * Declared after init but first read only by methods called after construction, so its false
     * initial value is always in place by then.
     */
    private var mForbiddenResizeGesture = false
    override fun forbiddenResizeGesture(forbidden: Boolean) {
        mForbiddenResizeGesture = forbidden
        // Unlike setResizableGestureListener, no listener is checked here. Calling
        // forbiddenResizeGesture(false) with no resize listener enables the view's resize
        // gestures, and the inner listener's defaults then answer.
        mGestureView.setResizeGestureEnabled(!mForbiddenResizeGesture)
    }

    override fun isResizeGestureForbidden(): Boolean {
        return mForbiddenResizeGesture
    }

    /**
     * This is the view's laid-out height, so it is 0 until the view has been through layout.
     * getGestureWidth behaves the same way.
     */
    override fun getGestureHeight(): Int {
        return mGestureView.height
    }

    override fun getView(): View {
        return mGestureView
    }

    override fun getGestureWidth(): Int {
        return mGestureView.width
    }
}
