package com.qiniu.qplayer2ext.commonplayer.layer.control

/**
 * 播放器中控制面板容器
 * 实现可见性管理
 */
interface IPlayerContrilPanelContainer {
    /**
     * 显示控制面板，调用时使其可见
     */
    fun show()

    /**
     * 隐藏控制面板，调用时使其不可见
     */
    fun hide()

    /**
     * 当前可见状态
     */
    fun isShow(): Boolean
}
