/*
 * Owns one named service; the environment manager calls start and stop with the shared service
 * manager and fetches the instance through service.
 */
package com.qiniu.qplayer2ext.commonplayer.service

import com.qiniu.qplayer2ext.commonplayer.ILogicProvider
import com.qiniu.qplayer2ext.commonplayer.data.CommonPlayableParams
import com.qiniu.qplayer2ext.commonplayer.data.CommonVideoParams

interface IPlayerServiceOwner<T2 : ILogicProvider, T3 : CommonPlayableParams, T4: CommonVideoParams> {
    fun getName(): String

    fun start(serviceManager: IPlayerServiceManager<T2, T3, T4>)

    fun stop(serviceManager: IPlayerServiceManager<T2, T3, T4>)

    /**
     * The result is typed by the caller, so a wrong type argument fails only where the value is
     * used.
     */
    fun <T : Any?> service(): T
}
