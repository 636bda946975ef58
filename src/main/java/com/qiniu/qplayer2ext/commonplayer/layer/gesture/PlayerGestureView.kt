/*
 * A View that routes each touch sequence either to a single-finger gesture detector or, once a
 * second finger lands, to optional scale, move and rotate detectors. Every event first goes to the
 * multi-pointer detector; if that does not claim it and two or more fingers are down, the
 * single-finger detector gets one synthetic cancel and the enabled resize detectors take over,
 * bracketed by start and end callbacks. Per-sequence flags are cleared on UP or CANCEL. The resize
 * detectors exist only after setResizableGestureListener is called, and forbiddenInnerTouchEvent
 * bypasses all detection by forwarding raw events to the touch listener.
 */
package com.qiniu.qplayer2ext.commonplayer.layer.gesture

import android.annotation.SuppressLint
import android.content.Context
import android.util.AttributeSet
import android.view.GestureDetector
import android.view.MotionEvent
import android.view.ScaleGestureDetector
import android.view.View

import androidx.core.view.GestureDetectorCompat

import com.qiniu.qplayer2ext.commonplayer.layer.gesture.detector.RotateGestureDetector

class PlayerGestureView : View {

    companion object {
        private const val TAG = "PlayerGestureWidget"

        /**
         * Bit flags combined in mAction, so move, scale and rotate can be enabled independently,
         * e.g. 0b0011 enables move and scale.
         */
        private const val ACTION_NONE = 0b0000
        private const val ACTION_MOVE = 0b0001
        private const val ACTION_SCALE = 0b0010
        private const val ACTION_ROTATE = 0b0100
    }

    private var mGestureDetector: CustomGestureDetector? = null

    private var mMultiPointerGestureDetector: MultiPointerGestureDetector? = null
    private var mScaleGestureDetector: ScaleGestureDetector? = null
    private var mMoveDetector: GestureDetectorCompat? = null
    private var mRotateGestureDetector: RotateGestureDetector? = null

    /**
     * Set the first time a resize detector takes an event in a sequence, so
     * onResizableGestureStart fires once per sequence.
     */
    private var mTriggerMultiGesture: Boolean = false

    // 是否真的有多点触摸
    private var mUserPutMultiFinger: Boolean = false

    private var mAction = ACTION_NONE

    private var mEnableGesture = true

    private var mEnableHorizontalGesture = true

    /**
     * When true, onTouchEvent consumes every event and only forwards it to the touch listener's
     * onTouch.
     */
    private var mForbiddenInnerTouchEvent = false

    private var mOnTouchGestureListener: OnTouchGestureListener? = null
    private var mOnResizableGestureListener: OnResizableGestureListener? = null

    /**
     * True from ACTION_DOWN until UP or CANCEL; forbiddenInnerTouchEvent checks it to decide
     * whether a running sequence must be cancelled.
     */
    private var  mInTouchEventLoop = false

    /**
     * Asks the single-finger detector's listener; returns false when there is no detector or no
     * listener.
     */
    fun isInVerticalMoving():Boolean{
        mGestureDetector?.let { customGestureDetector ->
            customGestureDetector.getGestureListener()?.run {
                return this.isInVerticalMoving()
            }
        }
        return false
    }


    fun isInHorizontalMoving():Boolean{
        mGestureDetector?.let { customGestureDetector ->
            customGestureDetector.getGestureListener()?.run {
                return this.isInHorizontalMoving()
            }
        }
        return false
    }

    /**
     * Off by default, so the multi-finger branch claims nothing until
     * setResizeGestureEnabled(true) is called.
     */
    private var mEnableResizeGesture: Boolean = false

    // 单指手势检测器是否参与了当前事件序列
    private var mGestureDetectorHandled: Boolean = false

    constructor(context: Context) : this(context, null)
    constructor(context: Context, attrs: AttributeSet?) : this(context, attrs, 0)
    /**
     * Detectors are built here, before any listener can be set, so they start with a null touch
     * listener and a zero size.
     */
    constructor(context: Context, attrs: AttributeSet?, defStyle: Int) : super(
        context, attrs, defStyle
    ) {
        createGestureDetector()
    }

    fun setResizeGestureEnabled(enable: Boolean) {
            mEnableResizeGesture = enable
    }

    fun setGestureEnabled(enable: Boolean) {
        mEnableGesture = enable
        mGestureDetector?.setGestureEnabled(enable)
    }

    /**
     * 强制消费事件,禁用自带的事件响应逻辑
     */
    fun forbiddenInnerTouchEvent(forbidden: Boolean) {
        mForbiddenInnerTouchEvent = forbidden
        // up,cancel
        if(mForbiddenInnerTouchEvent && mInTouchEventLoop){
            // Both detectors receive a synthetic cancel so they drop state from the running
            // sequence, and the flags below are reset so the next ACTION_DOWN starts in
            // single-finger mode.
            val cancelEvent = MotionEvent.obtain(System.currentTimeMillis(),System.currentTimeMillis(),MotionEvent.ACTION_CANCEL,0f,0f,0)
            cancelEvent.action = MotionEvent.ACTION_CANCEL
            mGestureDetector!!.onTouchEvent(cancelEvent)
            mMultiPointerGestureDetector!!.onTouchEvent(cancelEvent)
            // A resize in progress ends, and the next sequence starts in single-finger mode.
            if (mTriggerMultiGesture) mOnResizableGestureListener?.onResizableGestureEnd(cancelEvent)
            mUserPutMultiFinger = false
            mTriggerMultiGesture = false
            mGestureDetectorHandled = false
            mInTouchEventLoop = false
        }
    }


    fun setHorizontalGestureEnabled(enable: Boolean) {
        mEnableHorizontalGesture = enable
        mGestureDetector?.setHorizontalGestureEnabled(enable)
    }

    /**
     * The detectors were created in the constructor without a listener, so the new listener is
     * pushed into both of them here.
     */
    fun setTouchGestureListener(touchGestureListener: OnTouchGestureListener) {
        mOnTouchGestureListener = touchGestureListener
        mGestureDetector?.getGestureListener()?.setTouchGestureListener(touchGestureListener)
        mMultiPointerGestureDetector?.setGestureListener(touchGestureListener)
    }

    /**
     * Each call builds fresh scale, move and rotate detectors bound to this listener; until it is
     * called those detectors are null and the resize branch handles nothing.
     */
    fun setResizableGestureListener(listener: OnResizableGestureListener) {
        mOnResizableGestureListener = listener
        mScaleGestureDetector = ScaleGestureDetector(context, listener)
        mMoveDetector = GestureDetectorCompat(context, listener)
        mRotateGestureDetector = RotateGestureDetector(listener)
    }

    @SuppressLint("DrawAllocation")
    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        super.onLayout(changed, left, top, right, bottom)
        // The gesture size is only pushed when the layout bounds actually changed.
        if (!changed) return

        mGestureDetector?.getGestureListener()?.setGestureSize(width, height)
    }

    private fun createGestureDetector() {
        // Width and height are still 0 during construction, so the listener starts with a zero
        // size until onLayout supplies the real one.
        mGestureDetector = CustomGestureDetector(
            context.applicationContext,
            PlayerGestureListener(width, height),
            mOnTouchGestureListener
        ).apply {
            setGestureEnabled(mEnableGesture)
            setHorizontalGestureEnabled(mEnableHorizontalGesture)
        }
        mMultiPointerGestureDetector = MultiPointerGestureDetector(context, mOnTouchGestureListener)
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(event: MotionEvent): Boolean {
        if (mForbiddenInnerTouchEvent) {
            mOnTouchGestureListener?.onTouch(event)
            return true
        }

        var handledEvent = false
        val action = event.actionMasked

        if (action == MotionEvent.ACTION_DOWN){
            mInTouchEventLoop = true;
        }

        val pointerCount = event.pointerCount

        // 第二根手指按下时识别为多点触摸事件
        if (action == MotionEvent.ACTION_POINTER_DOWN){
            if (pointerCount >= 2) {
                mUserPutMultiFinger = true
            }
        }

        // When the multi-pointer detector claims an event, the flag is cleared, so the event falls
        // through to the single-finger detector, whose result then replaces handledEvent.
        mMultiPointerGestureDetector?.let {
            handledEvent = it.onTouchEvent(event)
            if (handledEvent){
                mUserPutMultiFinger = false
            }
        }

        if (mUserPutMultiFinger) {
            // The single-finger detector saw earlier events of this sequence, so it gets one
            // cancelled copy of this event to abandon any scroll or press; clearing the flag keeps
            // that to once.
            if (mGestureDetectorHandled){
                val cancelEvent = MotionEvent.obtain(event)
                cancelEvent.action = MotionEvent.ACTION_CANCEL
                mGestureDetector?.onTouchEvent(cancelEvent)
                mGestureDetectorHandled = false
            }

            // Every enabled detector gets the event, and any one of them marks it handled; e.g.
            // with mAction 0b0011 the scale and move detectors run but the rotate detector does
            // not.
            if (!handledEvent && mEnableResizeGesture) {
                if (scalable() && mScaleGestureDetector != null) {
                    mScaleGestureDetector!!.onTouchEvent(event)
                    handledEvent = true
                }
                if (movable() && mMoveDetector != null) {
                    mMoveDetector!!.onTouchEvent(event)
                    handledEvent = true
                }
                if (rotatable() && mRotateGestureDetector != null) {
                    mRotateGestureDetector!!.onTouchEvent(event)
                    handledEvent = true
                }
                if (handledEvent && !mTriggerMultiGesture) {
                    mTriggerMultiGesture = true
                    mOnResizableGestureListener?.onResizableGestureStart(event)
                }

                // End is reported only if some resize detector ran on this UP or CANCEL event; the
                // flags are then reset below.
                if ((action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) && handledEvent) {
                    mOnResizableGestureListener?.onResizableGestureEnd(event)
                }
            }
        } else if (mGestureDetector != null) {
            // 先判定手势
            handledEvent = mGestureDetector!!.onTouchEvent(event)
            // Records that the single-finger detector is part of this sequence, so a later second
            // finger triggers the cancel above.
            mGestureDetectorHandled = true
        }

        // End of the sequence: all per-sequence flags go back to single-finger defaults.
        if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            mInTouchEventLoop = false
            mUserPutMultiFinger = false
            mTriggerMultiGesture = false
            mGestureDetectorHandled = false
        }

        // Unhandled events fall back to the default View handling.
        return handledEvent || super.onTouchEvent(event)
    }

    /**
     * 开启移动协助
     *
     * @param enable 是否开启
     */
    fun setMovable(enable: Boolean) {
        setFlags(if (enable) ACTION_MOVE else ACTION_NONE, ACTION_MOVE)
    }

    fun setScalable(enable: Boolean) {
        setFlags(if (enable) ACTION_SCALE else ACTION_NONE, ACTION_SCALE)
    }

    fun setRotatable(enable: Boolean) {
        setFlags(if (enable) ACTION_ROTATE else ACTION_NONE, ACTION_ROTATE)
    }

    private fun setFlags(newFlags: Int, mask: Int) {
        // Clears the masked bits and then sets those in newFlags; e.g. mAction 0b0011 with
        // setFlags(0, 0b0010) becomes 0b0001.
        mAction = mAction and mask.inv() or (newFlags and mask)
    }

    private fun movable(): Boolean {
        // Infix and binds tighter than == in Kotlin, so this tests the masked bit.
        return mAction and ACTION_MOVE == ACTION_MOVE
    }

    private fun scalable(): Boolean {
        return mAction and ACTION_SCALE == ACTION_SCALE
    }

    private fun rotatable(): Boolean {
        return mAction and ACTION_ROTATE == ACTION_ROTATE
    }

    /**
     * setResizableGestureListener takes this nested type, so a listener must implement it rather
     * than another interface with the same members.
     */
    interface OnResizableGestureListener : ScaleGestureDetector.OnScaleGestureListener,
        GestureDetector.OnGestureListener, RotateGestureDetector.OnRotateGestureListener {
        /**
         * Called once when the first resize detector takes an event in a sequence; the end
         * callback follows on UP or CANCEL, or on the cancel sent by forbiddenInnerTouchEvent.
         */
        fun onResizableGestureStart(event: MotionEvent)
        fun onResizableGestureEnd(event: MotionEvent)
    }

    /**
     * Receives gesture callbacks from both the single-finger and multi-pointer detectors, and raw
     * events through onTouch while inner touch handling is forbidden.
     */
    interface OnTouchGestureListener {
        companion object {
            /**
             * 水平滚动
             *
             */
            const val ACTION_HORIZONTAL_SCROLLING = 0x001

            /**
             * 垂直方向的手势,作用于用户的右侧
             */
            const val ACTION_VERTICAL_SCROLLING_RIGHT = 0x0006

            /**
             * 垂直方向滚动的手势,作用于用户的左侧
             */
            const val ACTION_VERTICAL_SCROLLING_LEFT = 0x0005
        }

        fun onDown(event: MotionEvent)

        fun onScrollStart(
            @CustomGestureDetector.Action action: Int,
            progress: Float,
            point: Pair<Float, Float>
        )

        fun onScroll(
            @CustomGestureDetector.Action action: Int,
            progress: Float,
            pointerCount: Int,
            point: Pair<Float, Float>
        )

        fun onScrollStop(@CustomGestureDetector.Action action: Int, progress: Float, point: Pair<Float, Float> )

        fun onScrollCancel()

        fun onSingleTapConfirmed():Boolean

        /**
         * 双击事件
         */
        fun onDoubleTap(event: MotionEvent): Boolean

        /**
         * 双指双击事件
         */
        fun onTwoFingerDoubleTap()

        /**
         * 触摸事件
         */
        fun onTouch(ev: MotionEvent)

        /**
         * 长按事件
         */
        fun onLongPress(ev: MotionEvent)
    }
}
