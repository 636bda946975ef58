/*
 * Hook that takes an ICommonPlayerCoreBinder to connect to a player core; the implementer decides
 * when bindPlayerCore is called.
 */
package com.qiniu.qplayer2ext.commonplayer

import com.qiniu.qplayer2ext.commonplayer.data.CommonPlayableParams
import com.qiniu.qplayer2ext.commonplayer.data.CommonVideoParams

interface ICommonPlayerCoreBinderProxy<
        T2 : ILogicProvider,
        T3: CommonPlayableParams,
        T4 : CommonVideoParams> {

    fun bindCommonPlayerCore(
        playerCoreBinder: ICommonPlayerCoreBinder<T2, T3, T4>,
    )
}
