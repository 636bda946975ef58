/*
 * Callback through which a component receives the CommonPlayerCore it works with, typed like the
 * core.
 */
package com.qiniu.qplayer2ext.commonplayer

import com.qiniu.qplayer2ext.commonplayer.data.CommonPlayableParams
import com.qiniu.qplayer2ext.commonplayer.data.CommonVideoParams

interface ICommonPlayerCoreBinder<
        T2 : ILogicProvider,
        T3: CommonPlayableParams,
        T4 : CommonVideoParams> {
    fun bindPlayerCore(playerCore: CommonPlayerCore<T2, T3, T4>)
}
