/*
 * Extends the outward video switcher with listener registration for playback events on two-level
 * data: a video (T4) holding playable items (T3). Listeners hear about starts, upcoming switches
 * and completions per item, per video and for the whole set, plus a notice when the set changes.
 * Every callback has an empty default body, so a listener overrides only what it needs.
 */
package com.qiniu.qplayer2ext.commonplayer.controller

import android.os.Bundle
import com.qiniu.qplayer2ext.commonplayer.data.CommonPlayableParams
import com.qiniu.qplayer2ext.commonplayer.data.CommonVideoParams
import com.qiniu.qplayer2ext.commonplayer.external.ICommonPlayerOutVideoSwitcher

interface ICommonPlayerVideoSwitcher<T3: CommonPlayableParams, T4: CommonVideoParams>
    : ICommonPlayerOutVideoSwitcher<T3> {

    interface ICommonVideoPlayEventListener<T3: CommonPlayableParams, T4: CommonVideoParams> {
        fun onVideoParamsStart(videoParams: T4) {}
        fun onPlayableParamsStart(playableParams: T3, videoParams: T4) {}
        /**
         * The old parameters are nullable, so handlers must accept a switch with no previous item.
         */
        fun onPlayableParamsWillChange(oldPlayableParams: T3?, oldVideoParams: T4?, newPlayableParams: T3, newVideoParams: T4, switchVideoParams: Bundle?) {}
        fun onVideoParamsWillChange(oldVideoParams: T4?, newVideoParams: T4, switchVideoParams: Bundle?) {}
        fun onPlayableParamsCompleted(playableParams: T3, videoParams: T4)  {}  //某集播放完成
        fun onVideoParamsCompleted(videoParams: T4) {}  //一个视频完成
        fun onAllVideoParamsCompleted() {}  //包括 videoParams 在内的所有视频播放完毕
        fun onVideoParamsSetChanged() {}
    }

    fun addVideoPlayEventListener(listener: ICommonVideoPlayEventListener<T3, T4>)
    fun removeVideoPlayEventListener(listener: ICommonVideoPlayEventListener<T3, T4>)
}
