/*
 * Receives the new screen type after the screen handler applies a switch.
 */
package com.qiniu.qplayer2ext.commonplayer.screen

/**
 * 播放器屏幕改变监听器
 */
interface ICommonPlayerScreenChangedListener {
    fun onScreenTypeChanged(screenType: ScreenType)
}
