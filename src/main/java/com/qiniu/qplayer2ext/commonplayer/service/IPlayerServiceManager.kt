package com.qiniu.qplayer2ext.commonplayer.service

import com.qiniu.qplayer2ext.commonplayer.ILogicProvider
import com.qiniu.qplayer2ext.commonplayer.data.CommonPlayableParams
import com.qiniu.qplayer2ext.commonplayer.data.CommonVideoParams
import com.qiniu.qplayer2ext.commonplayer.service.PlayerServiceManager.Client
import com.qiniu.qplayer2ext.commonplayer.service.PlayerServiceManager.ServiceDescriptor

/**
 * 播放器服务管理器
 */
interface IPlayerServiceManager<T2 : ILogicProvider, T3 : CommonPlayableParams, T4: CommonVideoParams> {
    /**
     * 启动播放器服务
     * @param descriptor 服务描述
     */
    fun startService(descriptor: ServiceDescriptor<*, T2, T3, T4>)

    /**
     * 绑定服务
     * @param descriptor 服务描述
     * @param client 绑定客户端
     */
    fun <T : IPlayerService<T2, T3, T4>> bindService(
        descriptor: ServiceDescriptor<T, T2, T3, T4>,
        client: Client<T, T2, T3, T4>
    )

    /**
     * 绑定服务
     * @param descriptor 服务描述
     * @param client 绑定客户端
     * @param autoCreate 服务未启动时，是否启动
     */
    fun <T : IPlayerService<T2, T3, T4>> bindService(
        descriptor: ServiceDescriptor<T, T2, T3, T4>,
        client: Client<T, T2, T3, T4>,
        autoCreate: Boolean
    )

    /**
     * 解绑服务
     * @param descriptor 服务描述
     * @param client 绑定客户端
     */
    fun unbindService(
        descriptor: ServiceDescriptor<*, T2, T3, T4>,
        client: Client<*, T2, T3, T4>
    )

    /**
     * 停止服务
     */
    fun stopService(descriptor: ServiceDescriptor<*, T2, T3, T4>)

    /**
     * Applies to the manager as a whole, unlike stopService, which takes one descriptor.
     */
    fun release()
}
