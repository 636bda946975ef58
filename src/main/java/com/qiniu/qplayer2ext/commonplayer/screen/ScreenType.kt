package com.qiniu.qplayer2ext.commonplayer.screen

/**
 * 播放器屏幕类型
 */
enum class ScreenType {
    NONE,
    HALF_SCREEN, // 半屏
    FULL_SCREEN, // 全屏
    REVERSE_FULL_SCREEN // 反向全屏
}
