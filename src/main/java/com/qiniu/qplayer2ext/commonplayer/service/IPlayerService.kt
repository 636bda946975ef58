/*
 * Contract for a player service bound to the player core, with start, stop and player-reset
 * callbacks and a service config.
 */
package com.qiniu.qplayer2ext.commonplayer.service

import com.qiniu.qplayer2ext.commonplayer.ICommonPlayerCoreBinder
import com.qiniu.qplayer2ext.commonplayer.ILogicProvider
import com.qiniu.qplayer2ext.commonplayer.data.CommonPlayableParams
import com.qiniu.qplayer2ext.commonplayer.data.CommonVideoParams
import com.qiniu.qplayer2ext.commonplayer.service.PlayerServiceManager.ServiceConfig

/**
 * 播放器服务
 * T2为播放器逻辑提供者的类型
 * T3为播放器可播放参数类型, 继承自[CommonPlayableParams]
 * T4为播放器视频参数类型, 继承自[CommonVideoParams]
 */
interface IPlayerService<T2 : ILogicProvider, T3 : CommonPlayableParams, T4: CommonVideoParams>
    : ICommonPlayerCoreBinder<T2, T3, T4> {
    /**
     * 当服务启动时回调
     */
    fun onStart()

    /**
     * 当服务停止时回调
     */
    fun onStop()

    /**
     * Default does nothing, so only services that must react to a player reset need to override
     * it.
     */
    fun onPlayerReset() {}

    /**
     * Default config is obtained with false; services override this to supply their own.
     */
    fun serviceConfig(): ServiceConfig {
        return ServiceConfig.obtain(false)
    }
}
