/*
 * Lookup of a service instance by owner name, with the result type chosen by the caller.
 */
package com.qiniu.qplayer2ext.commonplayer.service

import com.qiniu.qplayer2ext.commonplayer.ILogicProvider
import com.qiniu.qplayer2ext.commonplayer.data.CommonPlayableParams
import com.qiniu.qplayer2ext.commonplayer.data.CommonVideoParams

interface ICommonPlayerEnvironmentServiceManager<T2 : ILogicProvider, T3 : CommonPlayableParams, T4: CommonVideoParams> {
    fun <T : Any?> getPlayerService(ownerName: String) : T?
}
