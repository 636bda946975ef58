package com.qiniu.qplayer2ext.commonplayer.layer.control

import com.qiniu.qplayer2ext.commonplayer.ICommonPlayerCoreBinder
import com.qiniu.qplayer2ext.commonplayer.ILogicProvider
import com.qiniu.qplayer2ext.commonplayer.data.CommonPlayableParams
import com.qiniu.qplayer2ext.commonplayer.data.CommonVideoParams

/**
 * 控制面板布局中的控件，由控制面板容器找到并绑定播放器核心
 */
interface IControlWidget<T2 : ILogicProvider, T3 : CommonPlayableParams, T4 : CommonVideoParams> :
    ICommonPlayerCoreBinder<T2, T3, T4> {
    /**
     * 所在的控制面板展示时调用
     */
    fun onWidgetActive()

    /**
     * 所在的控制面板移除时调用
     */
    fun onWidgetInactive()
}
