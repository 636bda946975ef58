/*
 * Hosts the player's function widgets as stacked children of a RelativeLayout, each shown as a
 * full-size background view with the widget's content view above it. showWidget turns the widget's
 * layout params into RelativeLayout rules and fills in default enter and exit animations, then
 * mounts the pair at an index kept per function type, so later types stay stacked above earlier
 * ones. Enter animations wait for the content's layout pass and then run when the Looper goes
 * idle, or after a short timeout. hideWidget plays the exit animation, and removal is batched
 * through a posted runnable. Every path reads and updates the same widget-to-element map and
 * per-type index map.
 */
package com.qiniu.qplayer2ext.commonplayer.layer.function

import android.content.Context
import android.os.Looper
import android.os.MessageQueue
import android.util.AttributeSet
import android.util.Log
import android.view.View
import android.view.ViewTreeObserver
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.widget.RelativeLayout
import androidx.annotation.MainThread
import com.qiniu.qplayer2ext.R
import com.qiniu.qplayer2ext.commonplayer.ILogicProvider
import com.qiniu.qplayer2ext.commonplayer.data.CommonPlayableParams
import com.qiniu.qplayer2ext.commonplayer.data.CommonVideoParams
import java.util.HashMap
import java.util.LinkedList

class PlayerFunctionRender<T2 : ILogicProvider, T3 : CommonPlayableParams, T4 : CommonVideoParams> : RelativeLayout {

    companion object {
        private const val TAG = "FunctionContainer"
    }

    /**
     * Pairs a widget with its content view and its own full-size background; willBusy only selects
     * the longer enter-animation timeout (300 ms instead of 100 ms) when this element starts the
     * scheduling.
     */
    inner class RenderElement(
        val params: FunctionWidgetLayoutParams,
        val widget: BaseFunctionWidget<T2, T3, T4>,
        val content: View,
        var willBusy: Boolean
    ) {
        var background: View = View(content.context)
        var isMounted = false
        var isUnmounting = false

        init {
            background.layoutParams = LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT)
            if (params.backgroundDrawable != null) {
                background.background = params.backgroundDrawable
            }
            // 标志位 2：内容拦截点击事件
            if (params.flag and 2 != 0) {
                content.isClickable = true
                // 标志位 1：点击背景时隐藏控件
                if (params.flag and 1 != 0) {
                    background.setOnClickListener {
                        mPlayerFunctionContainer?.hideWidget(widget.getToken())
                    }
                }
            } else {
                content.isClickable = false
                background.isClickable = false
            }
        }
    }

    /**
     * Set by bindPlayerFunctionContainer; the background click listener uses it to hide a widget
     * by token.
     */
    internal var mPlayerFunctionContainer: PlayerFunctionContainer<T2, T3, T4>? = null

    /**
     * 正常模式下：[BaseFunctionWidget] -> [RenderElement]
     */
    private var mRenderElementsByWidget = HashMap<BaseFunctionWidget<T2, T3, T4>, RenderElement>(2)

    /**
     * 记录每个[FunctionWidgetLayoutParams.FunctionType]在[PlayerFunctionRender]中的排列位置
     */
    private var mLastIndexByFunctionType = HashMap<Int, Int>(4)

    /**
     * 将之前没有播放完毕的退出动画直接设置为动画完毕，并统一从[PlayerFunctionRender]中移除
     */
    private val mUnmountElementRunnableForAnimate = UnmountElementRunnable()

    /**
     * 待播放显示动画的[RenderElement]
     * 由于需要等待[View]的Layout完成，所以先暂存起来，统一在[Looper]空闲时播放动画
     */
    private val mPendingMountAnimationElements: MutableList<RenderElement> = LinkedList()

    /**
     * 标记当前是否已经向[Looper]设置播放显示动画的[MessageQueue.IdleHandler]任务
     */
    private var mMountAnimationRunnableScheduled = false

    /**
     * Window不可见时，禁止播放动画
     */
    private var mWindowIsVisibility = true

    constructor(context: Context) : super(context)
    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)
    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(
        context,
        attrs,
        defStyleAttr
    )

    internal fun bindPlayerFunctionContainer(playerFunctionContainer: PlayerFunctionContainer<T2, T3, T4>) {
        mPlayerFunctionContainer = playerFunctionContainer
    }

    /**
     * 显示[ViewGroup]中的一个子[View]；
     *
     * @param widget 要显示的[BaseFunctionWidget]
     * @param params [FunctionWidgetLayoutParams]
     */
    fun showWidget(
        widget: BaseFunctionWidget<T2, T3, T4>,
        params: FunctionWidgetLayoutParams
    ) {
        // Only these four function types are accepted; any other value fails fast before any view
        // or map is touched.
        if (params.functionType != FunctionWidgetLayoutParams.FunctionType.EMBEDDED_VIEW
            && params.functionType != FunctionWidgetLayoutParams.FunctionType.NORMAL
            && params.functionType != FunctionWidgetLayoutParams.FunctionType.POPUP_WINDOW
            && params.functionType != FunctionWidgetLayoutParams.FunctionType.DIALOG
        )
            throw IllegalArgumentException(
                StringBuilder()
                    .append("functionType must one of: \n")
                    .append("1、").append(FunctionWidgetLayoutParams.FunctionType.NORMAL).append("\n")
                    .append("2、").append(FunctionWidgetLayoutParams.FunctionType.POPUP_WINDOW).append("\n")
                    .append("3、").append(FunctionWidgetLayoutParams.FunctionType.DIALOG).append("\n")
                    .append("4、").append(FunctionWidgetLayoutParams.FunctionType.EMBEDDED_VIEW).append("\n")
                    .toString()
            )

        val lastElement = mRenderElementsByWidget[widget]

        val renderElement: RenderElement
        if (lastElement != null) {
            // The content is still attached, possibly in the middle of an exit animation. It is
            // stopped and removed at once without animation. It is also dropped from the queued
            // unmount batch, which cancels the post if that batch is now empty. Remounting can
            // then proceed on the same view.
            if (indexOfChild(lastElement.content) >= 0) {
                Log.i(TAG, "widget(@${widget.getTag()}) is already showing, hide it first")
                lastElement.content.animation?.cancel()
                lastElement.content.clearAnimation()
                hideWidgetInternal(widget, false)
                mUnmountElementRunnableForAnimate.removeElement(lastElement)
            }
            // Reuses the existing content view, so a reused element never gets the longer busy
            // timeout.
            renderElement = RenderElement(params, widget, lastElement.content, false)
            mRenderElementsByWidget[widget] = renderElement
        } else {
            // A first show asks the widget whether its view is expensive to create; if so, the
            // enter-animation timeout is raised to 300 ms.
            val willBusy = widget.shouldRecreateView()
            val content = widget.getView()
            renderElement = RenderElement(params, widget, content, willBusy)
            mRenderElementsByWidget[widget] = renderElement
        }

        var layoutType = params.layoutType

        // A full-size widget asked to centre is treated as UNDEFINED, so it gets no default fade.
        if (params.width == LayoutParams.MATCH_PARENT && params.height == LayoutParams.MATCH_PARENT && layoutType == FunctionWidgetLayoutParams.LayoutAlignType.CENTER)
            layoutType = FunctionWidgetLayoutParams.LayoutAlignType.UNDEFINED

        val lp = LayoutParams(params.width, params.height)

        // In the anim fields, 0 means "not set" and -1 means "no animation". An UNDEFINED layout
        // turns unset values into -1, and values set by the caller are kept.
        if (layoutType.align and FunctionWidgetLayoutParams.LayoutAlignType.UNDEFINED.align != 0) {
            if (params.exitAnim == 0)
                params.exitAnim = -1
            if (params.enterAnim == 0)
                params.enterAnim = -1
        } else if (layoutType.align and FunctionWidgetLayoutParams.LayoutAlignType.LEFT.align != 0
            && layoutType.align and FunctionWidgetLayoutParams.LayoutAlignType.TOP.align != 0
            && layoutType.align and FunctionWidgetLayoutParams.LayoutAlignType.RIGHT.align != 0
            && layoutType.align and FunctionWidgetLayoutParams.LayoutAlignType.BOTTOM.align != 0
            || layoutType.align and FunctionWidgetLayoutParams.LayoutAlignType.CENTER.align != 0
        ) {
            lp.addRule(CENTER_IN_PARENT)
            if (params.enterAnim == 0)
                params.enterAnim = R.anim.cplayer_function_widget_fade_in
            if (params.exitAnim == 0)
                params.exitAnim = R.anim.cplayer_function_widget_fade_out
        } else {
            // Horizontal rules are applied before vertical ones, so they claim the default
            // animation first. For example, LEFT|BOTTOM gets slide-from-left, because the bottom
            // branch then sees a non-zero enterAnim and keeps it. LEFT|RIGHT only centres
            // horizontally and sets no default.
            if (layoutType.align and FunctionWidgetLayoutParams.LayoutAlignType.LEFT.align != 0
                && layoutType.align and FunctionWidgetLayoutParams.LayoutAlignType.RIGHT.align != 0
            ) {
                lp.addRule(CENTER_HORIZONTAL)
            } else if (layoutType.align and FunctionWidgetLayoutParams.LayoutAlignType.LEFT.align != 0
                && layoutType.align and FunctionWidgetLayoutParams.LayoutAlignType.RIGHT.align == 0
            ) {
                lp.addRule(ALIGN_PARENT_LEFT)
                if (params.enterAnim == 0)
                    params.enterAnim = R.anim.cplayer_function_widget_slide_in_from_left
                if (params.exitAnim == 0)
                    params.exitAnim = R.anim.cplayer_function_widget_slide_out_from_left
            } else if (layoutType.align and FunctionWidgetLayoutParams.LayoutAlignType.LEFT.align == 0
                && layoutType.align and FunctionWidgetLayoutParams.LayoutAlignType.RIGHT.align != 0
            ) {
                lp.addRule(ALIGN_PARENT_RIGHT)
                if (params.enterAnim == 0)
                    params.enterAnim = R.anim.cplayer_function_widget_slide_in_from_right
                if (params.exitAnim == 0)
                    params.exitAnim = R.anim.cplayer_function_widget_slide_out_from_right
            }
            // BOTTOM|TOP only centres vertically with no default animation; a single vertical side
            // slides from that edge unless a horizontal side already chose an animation.
            if (layoutType.align and FunctionWidgetLayoutParams.LayoutAlignType.BOTTOM.align != 0
                && layoutType.align and FunctionWidgetLayoutParams.LayoutAlignType.TOP.align != 0
            ) {
                lp.addRule(CENTER_VERTICAL)
            } else if (layoutType.align and FunctionWidgetLayoutParams.LayoutAlignType.BOTTOM.align != 0
                && layoutType.align and FunctionWidgetLayoutParams.LayoutAlignType.TOP.align == 0
            ) {
                lp.addRule(ALIGN_PARENT_BOTTOM)
                if (params.enterAnim == 0)
                    params.enterAnim = R.anim.cplayer_function_widget_slide_in_from_bottom
                if (params.exitAnim == 0)
                    params.exitAnim = R.anim.cplayer_function_widget_slide_out_from_bottom
            } else if (layoutType.align and FunctionWidgetLayoutParams.LayoutAlignType.BOTTOM.align == 0
                && layoutType.align and FunctionWidgetLayoutParams.LayoutAlignType.TOP.align != 0
            ) {
                lp.addRule(ALIGN_PARENT_TOP)
                if (params.enterAnim == 0)
                    params.enterAnim = R.anim.cplayer_function_widget_slide_in_from_top
                if (params.exitAnim == 0)
                    params.exitAnim = R.anim.cplayer_function_widget_slide_out_from_top
            }
        }

        // Margins are copied unchanged on top of the alignment rules; they are not checked against
        // the available width or height.
        lp.leftMargin = params.leftMargin

        lp.topMargin = params.topMargin

        lp.rightMargin = params.rightMargin
        lp.bottomMargin = params.bottomMargin

        // The layout params must be set before mounting, because addView uses the view's current
        // params.
        renderElement.content.layoutParams = lp
        mountRenderElement(renderElement)
    }

    override fun onWindowVisibilityChanged(visibility: Int) {
        super.onWindowVisibilityChanged(visibility)
        // Only a fully VISIBLE window allows enter or exit animations; INVISIBLE and GONE both
        // disable them.
        mWindowIsVisibility = visibility == View.VISIBLE
    }

    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        super.onLayout(changed, l, t, r, b)
        // After a layout change, elements still playing an exit animation are queued for removal
        // right away instead of waiting for the animation to end. Duplicate queueing is harmless
        // because unmounting returns early once isMounted is false.
        if (changed) {
            mRenderElementsByWidget.entries.forEach {
                if (it.value.isUnmounting)
                    mUnmountElementRunnableForAnimate.addElement(it.value)
            }
        }
    }

    /**
     * Either removes the element at once, or starts its exit animation and defers removal to the
     * unmount runnable. Animation is used only when requested, the window is visible, the content
     * is VISIBLE and exitAnim is a real resource.
     */
    private fun hideWidgetInternal(
        widget: BaseFunctionWidget<T2, T3, T4>,
        animEnable: Boolean
    ) {
        val element = mRenderElementsByWidget[widget]
        if (element == null) {
            Log.i(TAG, "could not found a element to match widget(${widget.getTag()}@${widget})")
            return
        }

        // The element was made INVISIBLE while waiting for its enter animation. Making it VISIBLE
        // again matters because mountRenderElement skips the enter animation for content that is
        // not VISIBLE, and showWidget may reuse this view later.
        if (mPendingMountAnimationElements.remove(element)) {
            // 已经隐藏跳过显示动画
            element.content.visibility = View.VISIBLE
        }

        if (animEnable && mWindowIsVisibility && element.content.visibility == VISIBLE) {
            val anim = if (element.params.exitAnim == -1)
                null
            else
                AnimationUtils.loadAnimation(element.content.context, element.params.exitAnim)
            if (anim == null) {
                unmountRenderElement(element)
            } else {
                // A second hide during a running exit animation is ignored, so only one listener
                // and one unmount request exist per element.
                if (element.isUnmounting) // already running
                    return
                element.isUnmounting = true
                anim.setAnimationListener(object : Animation.AnimationListener {
                    override fun onAnimationRepeat(animation: Animation?) {}

                    override fun onAnimationEnd(animation: Animation?) {
                        // Removal is not done inside the callback; the element is queued and
                        // removed on the runnable's next posted run.
                        mUnmountElementRunnableForAnimate.addElement(element)
                    }

                    override fun onAnimationStart(animation: Animation?) {}

                })
                element.widget.getView().startAnimation(anim)
            }
        } else {
            unmountRenderElement(element)
        }
    }

    /**
     * Removal happens only once because of the isMounted guard. Dropping the map entry means the
     * next showWidget builds a fresh element from widget.getView().
     */
    private fun unmountRenderElement(element: RenderElement) {
        if (!element.isMounted) return
        removeView(element.content)
        removeView(element.background)
        element.isUnmounting = false
        element.isMounted = false
        mPendingMountAnimationElements.remove(element)
        mRenderElementsByWidget.remove(element.widget)

        // Each mounted element occupies two child slots, so its own type and every higher type up
        // to DIALOG move down by 2. Unset higher types (-1) stay unset.
        val thisFT = element.params.functionType
        val lastIndex = mLastIndexByFunctionType[thisFT.type] ?: -1
        mLastIndexByFunctionType[thisFT.type] = lastIndex - 2
        for (i in (thisFT.type + 1)..FunctionWidgetLayoutParams.FunctionType.DIALOG.type) {
            val index = mLastIndexByFunctionType[i] ?: -1
            if (index != -1)
                mLastIndexByFunctionType[i] = index - 2
        }
    }

    /**
     * Children are ordered by function type. The background and content go right after the last
     * slot of their own type, and every higher type moves up by 2. Example: on an empty layout, a
     * NORMAL element gets slots 0 and 1 and its type's index becomes 1. Unset higher types also
     * become 1, so the next higher-type element lands at 2 and 3.
     */
    private fun mountRenderElement(element: RenderElement) {
        val thisFT = element.params.functionType
        val lastIndex = mLastIndexByFunctionType[thisFT.type] ?: -1
        addView(element.background, lastIndex + 1)
        addView(element.content, lastIndex + 2)
        element.isMounted = true
        mLastIndexByFunctionType[thisFT.type] = lastIndex + 2
        // 替换所有层级更高的Index
        for (i in (thisFT.type + 1)..FunctionWidgetLayoutParams.FunctionType.DIALOG.type) {
            val index = mLastIndexByFunctionType[i] ?: -1
            if (index == -1)
                mLastIndexByFunctionType[i] = lastIndex + 2
            else
                mLastIndexByFunctionType[i] = index + 2
        }

        // 只有内容控制着Visibility，背景是隐藏在之下的
        if (element.content.visibility != VISIBLE)
            return

        // The enter animation is deferred until the content has been laid out, so it starts with
        // its final size and position.
        if (element.params.enterAnim != 0 && element.params.enterAnim != -1 && mWindowIsVisibility) {
            element.content.viewTreeObserver.addOnGlobalLayoutListener(object :
                ViewTreeObserver.OnGlobalLayoutListener {
                override fun onGlobalLayout() {
                    // The listener is removed first, so it fires once per mount even if later
                    // layout passes happen.
                    element.content.viewTreeObserver.removeOnGlobalLayoutListener(this)
                    // A hide that came before the layout pass wins, and no enter animation is
                    // queued.
                    if (!element.isMounted || element.isUnmounting)
                        return
                    // The content is hidden until its animation starts, so it never shows a frame
                    // in its final position without animation.
                    element.content.visibility = View.INVISIBLE
                    mPendingMountAnimationElements.add(element)
                    scheduleMountAnimationRunnable(element)
                }

            })
        }
    }

    /**
     * One idle handler and one timeout are shared by every element waiting in the same batch.
     * Whichever fires first runs executeMountAnimation, which cancels the other.
     */
    private fun scheduleMountAnimationRunnable(element: RenderElement) {
        if (mMountAnimationRunnableScheduled)
            return
        mMountAnimationRunnableScheduled = true
        Looper.myQueue().addIdleHandler(mExecuteMountAnimationRunnable)
        postDelayed(
            mMountAnimationTimeoutRunnable,
            if (element.willBusy) 300L else 100L /* 防止Looper卡顿的情况 */
        )
    }

    /**
     * Drains the pending list in FIFO order. Elements that were unmounted or started exiting while
     * waiting are skipped. Each remaining element is made VISIBLE and starts its enter animation.
     */
    internal fun executeMountAnimation() {
        // 取消超时检测任务
        removeCallbacks(mMountAnimationTimeoutRunnable)
        Looper.myQueue().removeIdleHandler(mExecuteMountAnimationRunnable)
        mMountAnimationRunnableScheduled = false
        while (mPendingMountAnimationElements.size > 0) {
            val element = mPendingMountAnimationElements.removeAt(0)
            if (!element.isMounted || element.isUnmounting)
                continue
            element.content.visibility = View.VISIBLE
            val ani =
                AnimationUtils.loadAnimation(element.content.context, element.params.enterAnim)
            ani?.let { element.content.startAnimation(it) }
        }
    }

    private val mMountAnimationTimeoutRunnable = Runnable {
        executeMountAnimation()
    }

    /**
     * Returning false removes the idle handler from the queue after this single run.
     */
    private val mExecuteMountAnimationRunnable = MessageQueue.IdleHandler {
        executeMountAnimation()
        false
    }

    /**
     * 隐藏一个之前显示的[BaseFunctionWidget]，如果未找到所显示的[RenderElement]则不做任何操作；
     *
     * @param widget 准确的[BaseFunctionWidget]对象
     */
    fun hideWidget(widget: BaseFunctionWidget<T2, T3, T4>) {
        // Widgets that are not mapped or not attached are ignored; otherwise the widget is hidden
        // with its exit animation.
        val element = mRenderElementsByWidget[widget]
        if (element == null || indexOfChild(element.content) < 0) {
            Log.i(
                TAG,
                "widget(${widget.getTag()}@${widget}) do not mount this moment, do nothing"
            )
            return
        }
        hideWidgetInternal(widget, true)
    }

    /**
     * 可用高度，去除padding
     */
    fun getAvailableHeight(): Int {
        // Height inside the vertical padding; it is 0 or less before the first layout.
        return height - paddingBottom - paddingTop
    }

    /**
     * 可用宽度，去除padding
     */
    fun getAvailableWidth(): Int {
        return width - paddingLeft - paddingRight
    }

    /**
     * Cancels any posted unmount batch and removes the idle handler. It then posts the timeout
     * runnable so that pending enter animations are drained and the scheduled flag is reset on the
     * next main-loop turn.
     */
    fun release() {
        mUnmountElementRunnableForAnimate.release()
        Looper.myQueue().removeIdleHandler(mExecuteMountAnimationRunnable)
        post(mMountAnimationTimeoutRunnable)
    }

    @MainThread
    inner class UnmountElementRunnable : Runnable {
        private val elements: MutableList<RenderElement> = LinkedList()
        private var waitRunning = false

        override fun run() {
            for (element in elements) {
                unmountRenderElement(element)
            }
            elements.clear()
            waitRunning = false
        }

        fun addElement(element: RenderElement) {
            elements.add(element)
            if (waitRunning)
                return
            post(this)
            waitRunning = true
        }

        /**
         * Once the batch becomes empty, the pending post is cancelled so an empty run is not left
         * queued.
         */
        fun removeElement(element: RenderElement) {
            elements.remove(element)
            if (elements.isEmpty()) {
                removeCallbacks(this)
                waitRunning = false
            }
        }

        fun release() {
            removeCallbacks(this)
        }
    }
}
