package com.qiniu.qplayer2ext.commonplayer.data

/**
 * 视频的展示方向
 */
enum class DisplayOrientation {
    NONE,
    VERTICAL, // 竖屏视频
    LANDSCAPE // 横屏视频
}
