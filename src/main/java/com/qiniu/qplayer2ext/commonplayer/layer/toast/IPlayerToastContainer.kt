package com.qiniu.qplayer2ext.commonplayer.layer.toast

import android.graphics.Rect

import com.qiniu.qplayer2ext.commonplayer.data.DisplayOrientation
import com.qiniu.qplayer2ext.commonplayer.screen.ScreenType

/**
 * toast 容器：展示、移除 toast，并按屏幕类型与方向调整展示效果
 */
interface IPlayerToastContainer {
    fun showToast(toast: PlayerToast)

    fun dismissToast(toast: PlayerToast)

    fun refreshToast(screenType: ScreenType, displayOrientation: DisplayOrientation)

    /**
     * 设置后，refreshToast 不再使用默认的底部 padding
     */
    fun setPadding(rect: Rect)
}
