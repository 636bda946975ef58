/*
 * Extends the outward control handler so callers can register listeners that follow each stage of
 * playback. Per the callback docs, a video starts, then its playable params start, each change is
 * announced before it happens, each item reports its own completion, and one last callback marks
 * the end of all playback. Every callback has an empty default body, so a listener overrides only
 * the events it needs.
 */
package com.qiniu.qplayer2ext.commonplayer.controller

import android.os.Bundle

import com.qiniu.qplayer2ext.commonplayer.data.CommonPlayableParams
import com.qiniu.qplayer2ext.commonplayer.data.CommonVideoParams
import com.qiniu.qplayer2ext.commonplayer.external.ICommonPlayerOutControlHandler

/**
 * Listeners must use the same T1 and T2 as the handler; T1 also fixes the type emitted by the
 * inherited playable-params subject.
 */
interface ICommonPlayerControlHandler<T1 : CommonPlayableParams, T2 : CommonVideoParams> :
    ICommonPlayerOutControlHandler<T1> {

    /**
     * The old params in the will-change callbacks are nullable, since nothing may have played yet;
     * the nullable Bundle carries optional switch parameters.
     */
    interface ICommonVideoPlayEventListener<T1 : CommonPlayableParams, T2 : CommonVideoParams> {
        /**
         * 默认空实现
         * 初始化后起播调用
         */
        fun onVideoParamsStart(videoParams: T2) {}

        /**
         * 默认空实现
         * 初始化后起播完成后调用
         */
        fun onPlayableParamsStart(playableParams: T1, videoParams: T2) {}

        /**
         * 默认空实现
         * playableParams 将要发生变化时调用
         */
        fun onPlayableParamsWillChange(
            oldPlayableParams: T1?,
            oldVideoParams: T2?,
            newPlayableParams: T1,
            newVideoParams: T2,
            switchVideoParams: Bundle?,
        ) {
        }

        /**
         * 默认空实现
         * playableParams 播放完成后调用
         */
        fun onPlayableParamsCompleted(playableParams: T1, videoParams: T2) {}

        /**
         * 默认空实现
         * videoParams 将要发生变化时调用
         */
        fun onVideoParamsWillChange(
            oldVideoParams: T2?,
            newVideoParams: T2,
            switchVideoParams: Bundle?,
        ) {
        }

        /**
         * 默认空实现
         * videoParams 播放完成后调用
         */
        fun onVideoParamsCompleted(videoParams: T2) {}

        /**
         * 默认空实现
         * 所有的播放都结束时回调
         * 不要和 onPlayableParamsCompleted 、onVideoParamsCompleted 混淆，它们只能保证单次的播放完成
         */
        fun onAllVideoParamsCompleted(videoParams: T2) {}

        /**
         * 默认空实现
         * 播放分集列表数据变化时调用
         */
        fun onVideoParamsSetChanged() {}
    }

    /**
     * 增加播放事件监听
     */
    fun addVideoPlayEventListener(listener: ICommonVideoPlayEventListener<T1, T2>)

    /**
     * 移除播放事件监听
     */
    fun removeVideoPlayEventListener(listener: ICommonVideoPlayEventListener<T1, T2>)
}
