package com.qiniu.qplayer2ext.commonplayer.layer.control

import androidx.annotation.LayoutRes
import com.qiniu.qplayer2ext.commonplayer.data.DisplayOrientation
import com.qiniu.qplayer2ext.commonplayer.screen.ScreenType

/**
 * 针对一个布局文件做一层抽象，将屏幕类型、布局文件、视频方向 都和布局做绑定
 */
class ControlPanelConfigElement(
    @LayoutRes val layoutRes: Int, // 控制面板布局
    val screenTypes: ArrayList<ScreenType>,
    val displayOrientation: DisplayOrientation
)
