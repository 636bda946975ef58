/*
 * A playback environment names itself, declares the service types it needs, authenticates playable
 * params, and is bound, started and stopped by the environment manager.
 */
package com.qiniu.qplayer2ext.commonplayer.enviroment

import com.qiniu.qplayer2ext.commonplayer.ICommonPlayerCoreBinder
import com.qiniu.qplayer2ext.commonplayer.ILogicProvider
import com.qiniu.qplayer2ext.commonplayer.data.CommonPlayableParams
import com.qiniu.qplayer2ext.commonplayer.data.CommonVideoParams

interface ICommonPlayerEnvironment<T2 : ILogicProvider, T3 : CommonPlayableParams, T4 : CommonVideoParams> :
    ICommonPlayerCoreBinder<T2, T3, T4> {
    fun getName(): String
    fun getServiceTypes(): Set<String>
    fun authentication(playableParams: T3, videoParams: T4?): Boolean
    fun start()
    fun stop()
}
