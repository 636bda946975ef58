package com.qiniu.qplayer2ext.commonplayer.layer.toast

/**
 * 一条播放器toast
 * @param location 展示位置：32 左侧列表，33 中央
 * @param text 展示的文字
 * @param duration 展示时长，毫秒
 */
class PlayerToast(
    val location: Int,
    val text: String,
    val duration: Long
)
