/*
 * Holds the shared sentinel video id, -1, marking an invalid video.
 */
package com.qiniu.qplayer2ext.commonplayer.data

const val COMMON_PLAYER_INVALID_VIDEO_ID: Long = -1
