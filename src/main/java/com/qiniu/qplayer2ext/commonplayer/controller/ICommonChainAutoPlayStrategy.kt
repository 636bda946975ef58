package com.qiniu.qplayer2ext.commonplayer.controller

import android.os.Bundle
import com.qiniu.qplayer2ext.commonplayer.data.CommonPlayableParams
import com.qiniu.qplayer2ext.commonplayer.data.CommonVideoParams

/**
 * 视频连续播放策略
 */
interface ICommonChainAutoPlayStrategy<T3: CommonPlayableParams, T4 : CommonVideoParams> {

    fun start()
    fun stop()
    /**
     * The start callback returns a Boolean, while the stop and start hooks above return nothing.
     */
    fun onVideoItemStart(playableParams: T3, videoParams: T4): Boolean
    //更新 playingParamsIndex 和 playingVideoParams
    //返回 true - 消化此事务，消耗掉播放连续
    //返回 false - 视频没到末尾或者视频集没结束，不需要处理
    fun onVideoItemCompleted(playableParams: T3, videoParams: T4): Boolean
    //更新 playingVideoParams (playingParamsIndex可能会被从2，更新为1)
    //返回 true - 消化此事务，消耗掉播放连续
    //返回 false - 视频没到末尾或者视频集没结束，不需要处理
    fun onAllVideoCompleted(): Boolean
    //返回 true - 消化此事务，消耗掉 VideoParams 连续播放
    //返回 false - 视频没到末尾或者视频集没结束，不需要处理
    fun onVideoCompleted(videoParams: T4): Boolean

    //从播放控制前，切换前，主动触发，不能消化，只通知()
    fun onVideoWillChange(oldVideoParams: T4, newVideoParams: T4, switchVideoParams: Bundle?)
    /**
     * This is a notification only, like onVideoWillChange. It fires before switching items and
     * carries both the old and new item with their videos.
     */
    fun onVideoItemWillChange(oldPlayableParams: T3, oldVideoParams: T4, newPlayableParams: T3, newVideoParams: T4, switchVideoParams: Bundle?)
}
