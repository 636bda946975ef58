package com.qiniu.qplayer2ext.commonplayer.enviroment

import com.qiniu.qplayer2ext.commonplayer.ILogicProvider
import com.qiniu.qplayer2ext.commonplayer.data.CommonPlayableParams
import com.qiniu.qplayer2ext.commonplayer.data.CommonVideoParams
import com.qiniu.qplayer2ext.commonplayer.service.IPlayerServiceManager

/**
 * 持有并管理播放器内服务的对象
 */
interface IPlayerServiceOwner<
        T2 : ILogicProvider,
        T3 : CommonPlayableParams,
        T4 : CommonVideoParams> {

    /**
     * 访问里面的服务
     */
    fun <T> service(): T

    /**
     * 获取名字
     */
    val name: String

    /**
     * 启动维护这个管控单元的内部对象的时候调用
     */
    fun start(serviceManager: IPlayerServiceManager<T2, T3, T4>)

    /**
     * 内部对象销毁时调用，负责销毁内部的生命周期，引用及其他一些有依赖的资源
     */
    fun stop(serviceManager: IPlayerServiceManager<T2, T3, T4>)
}
