package com.qiniu.qplayer2ext.commonplayer.layer.function

import android.content.Context
import android.view.View
import com.qiniu.qplayer2ext.commonplayer.ICommonPlayerCoreBinder
import com.qiniu.qplayer2ext.commonplayer.ILogicProvider
import com.qiniu.qplayer2ext.commonplayer.data.CommonPlayableParams
import com.qiniu.qplayer2ext.commonplayer.data.CommonVideoParams

/**
 * 功能组件基类
 * [PlayerFunctionContainer] 通过反射调用 (Context) 构造方法创建，子类须保留一个 public 的 (Context) 构造方法。
 * 首次显示前，容器会通过 [bindPlayerCore] 绑定播放器核心。
 */
abstract class BaseFunctionWidget<T2 : ILogicProvider, T3 : CommonPlayableParams, T4 : CommonVideoParams>(
    protected val mContext: Context
) : ICommonPlayerCoreBinder<T2, T3, T4> {

    /**
     * 由容器在创建后赋值
     */
    internal lateinit var token: PlayerFunctionContainer.FunctionWidgetToken<T2, T3, T4>

    /**
     * 该组件的启动配置：flag、launchType、forceNewInstance
     */
    abstract val functionWidgetConfig: FunctionWidgetConfig

    private var mContentView: View? = null

    /**
     * 创建组件的内容视图，只调用一次
     */
    protected abstract fun createContentView(context: Context): View

    /**
     * 内容视图，首次调用时创建
     */
    fun getView(): View {
        return mContentView ?: createContentView(mContext).also { mContentView = it }
    }

    /**
     * True while the view is not built yet, so the next getView() creates it.
     */
    fun shouldRecreateView(): Boolean {
        return mContentView == null
    }

    open fun getTag(): String {
        return javaClass.simpleName
    }

    fun getToken(): PlayerFunctionContainer.FunctionWidgetToken<T2, T3, T4> {
        return token
    }

    /**
     * 组件显示时回调，configuration 为调用方传入的参数
     */
    open fun onWidgetShow(configuration: Configuration?) {}

    /**
     * 组件隐藏时回调
     */
    open fun onWidgetDismiss() {}

    /**
     * 组件被容器移除时回调
     */
    open fun onRelease() {}

    /**
     * 已显示的组件收到新的布局参数时回调
     */
    open fun onNewLayoutParams(layoutParams: FunctionWidgetLayoutParams) {}

    /**
     * 已显示的组件收到新的参数时回调
     */
    open fun onConfigurationChanged(configuration: Configuration) {}

    /**
     * 显示组件时传给组件的参数，调用方继承它携带数据
     */
    open class Configuration
}
