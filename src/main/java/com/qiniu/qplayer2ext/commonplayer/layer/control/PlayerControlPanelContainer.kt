/*
 * Shows one control-panel layout at a time inside a FrameLayout, picked from named configs by
 * panel type, screen type and display orientation. switchTo finds the matching element and
 * detaches the current panel. It then either reattaches a cached root or inflates the layout,
 * collects its IControlWidget views and binds each new widget to the player core. Widget activate
 * and deactivate callbacks are posted to the frame layout's message queue. switchScreen keeps the
 * current panel type, and release detaches the current panel.
 */
package com.qiniu.qplayer2ext.commonplayer.layer.control

import android.annotation.SuppressLint
import android.content.Context
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import com.qiniu.qplayer2ext.commonplayer.ICommonPlayerCoreBinderProxy
import com.qiniu.qplayer2ext.commonplayer.ILogicProvider
import com.qiniu.qplayer2ext.commonplayer.data.CommonPlayableParams
import com.qiniu.qplayer2ext.commonplayer.data.CommonVideoParams
import com.qiniu.qplayer2ext.commonplayer.data.DisplayOrientation
import com.qiniu.qplayer2ext.commonplayer.layer.IPlayerLayer
import com.qiniu.qplayer2ext.commonplayer.screen.ScreenType

class PlayerControlPanelContainer<T2 : ILogicProvider, T3 : CommonPlayableParams, T4 : CommonVideoParams>(
    private val mControlPanelConfig: HashMap<String, ControlPanelConfig>,
    private val mContext: Context,
    private val mPlayerCoreBinderProxy: ICommonPlayerCoreBinderProxy<T2, T3, T4>
) : IPlayerLayer, IPlayerControlPanelContainer {

    companion object {
        private const val TAG = "ControlPanelContainer"
    }

    /**
     * Has at most one panel root as a child, because switchTo detaches the current root before
     * adding another.
     */
    private val mControlPanelRootFrameLayout = FrameLayout(mContext)

    /**
     * These fields name the panel last chosen by switchTo, and removeCurrentPanelRoot uses them as
     * the key to find the root to detach.
     */
    private var mCurrentPanelType: String = ""
    private var mCurrentScreenType: ScreenType = ScreenType.NONE
    private var mCurrentDisplayOrientation: DisplayOrientation = DisplayOrientation.NONE
    private var mCurrentPanelConfigElement: ControlPanelConfigElement? = null
    /**
     * Entries are only added, never removed, so each panel type, screen and orientation
     * combination is inflated once and then reused.
     */
    private val mControlPanelRootList = ArrayList<ControlPanelRoot>()

    // 已创建的控制面板：面板类型、屏幕类型、视频方向及其根布局和 Widget
    inner class ControlPanelRoot(
        val panelType: String,
        val screenType: ScreenType,
        val displayOrientation: DisplayOrientation,
        val rootView: View,
        val widgets: ArrayList<IControlWidget<T2, T3, T4>>
    )

    /**
     * 根据视频屏幕方向等信息，将控制面板切换为对应的布局。
     * @param screenType 当前屏幕类型
     * @param displayOrientation 当前视频横竖屏方向
     * @return 切换是否成功
     */
    fun switchScreen(screenType: ScreenType, displayOrientation: DisplayOrientation) : Boolean {
        // Changes only screen type and orientation, so passing the current values returns false.
        return switchTo(mCurrentPanelType, screenType, displayOrientation)
    }

    private fun getControlPanelConfigElement(
        type: String,
        screenType: ScreenType,
        displayOrientation: DisplayOrientation
    ): ControlPanelConfigElement? {
        val controlPanelConfig = mControlPanelConfig[type] ?: return null
        // 寻找当前面板配置中，与【当前屏幕类型】和【视频方向】匹配的layout
        // 注意，这里采用逆序查找。如果用户对某一种布局配置了多个控制面板，则采用后面配置的那一个
        for (cpce in controlPanelConfig.elements.asReversed()) {
            // screenTypes is a list, so one element can serve several screen types, but the
            // orientation must match exactly.
            if (cpce.screenTypes.contains(screenType) && cpce.displayOrientation == displayOrientation) {
                // 匹配到此视频布局
                return cpce
            }
        }
        // 匹配失败，该配置文件中无此屏幕类型
        return null
    }

    /**
     * 将当前控制面板切换为新类型
     * @param type 新的控制面板类型
     * @param screenType 当前屏幕类型
     * @param displayOrientation 当前视频横竖屏方向
     * @return 切换是否成功
     */
    @SuppressLint("LongLogTag")
    internal fun switchTo(
        type: String, screenType: ScreenType, displayOrientation: DisplayOrientation
    ): Boolean {
        var controlPanelRoot: ControlPanelRoot?

        // 已处于目标状态
        if (type == mCurrentPanelType && mCurrentScreenType == screenType && mCurrentDisplayOrientation == displayOrientation) {
            Log.i(TAG, "control panel has already changed to $mCurrentPanelType")
            // False here means nothing changed, even though the requested panel is already
            // attached, and no widget callbacks are posted.
            return false
        }
        if (mControlPanelConfig == null) {
            Log.w(TAG, "control panel config is null")
            return false
        }
        val configElement = getControlPanelConfigElement(type, screenType, displayOrientation)
        if (configElement == null) {
            Log.w(TAG, "control panel type is illegal")
            return false
        }
        // 检查是否有缓存旧的控制面板，适配类型进行复用
        controlPanelRoot = getControlPanelRoot(type, screenType, displayOrientation)
        // A layout id of zero or below is rejected only when no cached root exists.
        if (configElement.layoutRes <= 0 && controlPanelRoot == null) {
            Log.w(TAG, "control panel layout res is illegal")
            return false
        }

        // 将旧的控制面板脱离
        removeCurrentPanelRoot()

        // 更新状态值
        mCurrentPanelType = type
        // State is written only after removeCurrentPanelRoot, which looks up the outgoing root
        // through these fields; writing it first would detach nothing.
        mCurrentDisplayOrientation = displayOrientation
        mCurrentScreenType = screenType
        mCurrentPanelConfigElement = configElement

        // Inflate本次控制面板
        if (controlPanelRoot != null) { // 已经创建过，直接复用
            // A reused root is not bound again, because its widgets were bound when it was first
            // created.
            mControlPanelRootFrameLayout.addView(controlPanelRoot.rootView)
        } else { // 新创建
            val targetView: View = LayoutInflater.from(mContext)
                .inflate(configElement.layoutRes, mControlPanelRootFrameLayout, false)
            mControlPanelRootFrameLayout.addView(targetView)

            val widgets: ArrayList<IControlWidget<T2, T3, T4>> = arrayListOf()
            initHierarchyControlWidget(targetView, widgets)
            controlPanelRoot =
                ControlPanelRoot(type, screenType, displayOrientation, targetView, widgets)
            addControlPanelRoot(controlPanelRoot)
            for (widget in widgets) {
                mPlayerCoreBinderProxy.bindCommonPlayerCore(widget)
            }
        }

        // 延后到消息队列中统一调用 Widget 的激活回调
        mControlPanelRootFrameLayout.post {
            // The old widgets' onWidgetInactive was posted earlier by removeCurrentPanelRoot, so
            // the outgoing panel is deactivated before the new one is activated.
            controlPanelRoot!!.widgets.forEach {
                it.onWidgetActive()
            }
        }
        return true
    }

    private fun initHierarchyControlWidget(
        layer: View,
        list: ArrayList<IControlWidget<T2, T3, T4>>
    ) {
        // A non-ViewGroup passed in adds nothing, even if it implements IControlWidget.
        if (layer !is ViewGroup) {
            return
        }

        if (layer is IControlWidget<*, *, *>) {
            // Type arguments are erased at runtime, so this cast assumes widgets in the layout use
            // this container's T2, T3 and T4.
            list.add(layer as IControlWidget<T2, T3, T4>)
        }
        val childCount = layer.childCount
        // Depth-first walk: a ViewGroup child is collected by the recursive call and a leaf child
        // directly, so widgets are listed in layout order.
        for (i in 0 until childCount) {
            val childLayer = layer.getChildAt(i)
            if (childLayer is ViewGroup) {
                initHierarchyControlWidget(childLayer, list)
            } else if (childLayer is IControlWidget<*, *, *>) {
                list.add((childLayer as IControlWidget<T2, T3, T4>))
            }
        }
    }

    private fun addControlPanelRoot(controlPanelRoot: ControlPanelRoot) {
        mControlPanelRootList.add(controlPanelRoot)
    }

    private fun getControlPanelRoot(
        panelType: String,
        screenType: ScreenType,
        displayOrientation: DisplayOrientation
    ): ControlPanelRoot? {
        // 逆序查找最后加入的匹配项目
        for (cpcr in mControlPanelRootList.asReversed()) {
            if (cpcr.panelType != panelType) {
                continue
            } else if (cpcr.screenType != screenType) {
                continue
            } else if (cpcr.displayOrientation != displayOrientation) {
                continue
            } else {
                return cpcr
            }
        }
        return null
    }


    override fun getView(): View {
        return mControlPanelRootFrameLayout
    }

    override fun show() {
        mControlPanelRootFrameLayout.visibility = View.VISIBLE
    }

    override fun hide() {
        // INVISIBLE keeps the panel in layout and attached, so widgets get no inactive callback.
        mControlPanelRootFrameLayout.visibility = View.INVISIBLE
    }

    override fun isShow(): Boolean {
        return mControlPanelRootFrameLayout.visibility == View.VISIBLE
    }

    private fun removeCurrentPanelRoot() {
        val controlPanelRoot = getControlPanelRoot(
            mCurrentPanelType, mCurrentScreenType, mCurrentDisplayOrientation
        )
        // The result is null when no root was attached for the current state, and then nothing is
        // detached or posted.
        if (controlPanelRoot != null) {
            mControlPanelRootFrameLayout.removeView(controlPanelRoot.rootView)
            mControlPanelRootFrameLayout.post {
                controlPanelRoot.widgets.forEach {
                    it.onWidgetInactive()
                }
            }
        }
    }

    fun release() {
        // The current-state fields and the cache stay unchanged, so a later switchTo with the same
        // arguments returns false and does not reattach the panel.
        removeCurrentPanelRoot()
    }
}
