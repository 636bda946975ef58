package com.qiniu.qplayer2ext.commonplayer.layer.function

import com.qiniu.qplayer2ext.commonplayer.ILogicProvider
import com.qiniu.qplayer2ext.commonplayer.data.CommonPlayableParams
import com.qiniu.qplayer2ext.commonplayer.data.CommonVideoParams

/**
 * 功能组件显示/隐藏的监听
 */
interface IOnFunctionWidgetVisibilityChangeListener<T2 : ILogicProvider, T3 : CommonPlayableParams, T4 : CommonVideoParams> {
    fun onWidgetShow(token: PlayerFunctionContainer.FunctionWidgetToken<T2, T3, T4>)

    fun onWidgetDismiss(token: PlayerFunctionContainer.FunctionWidgetToken<T2, T3, T4>)
}
