/*
 * Wraps a CommonPlayerCore built from the config's playerCoreConfig. It hands callers that core's
 * video switcher and tears the core down in release.
 */
package com.qiniu.qplayer2ext.commonplayer

import com.qiniu.qplayer2ext.commonplayer.data.CommonPlayableParams
import com.qiniu.qplayer2ext.commonplayer.data.CommonVideoParams
import com.qiniu.qplayer2ext.commonplayer.external.ICommonPlayerOutVideoSwitcher

/**
 * 通用播放器，组合视频播放核心，提供 “视频播放器” 的内部功能
 */
class CommonPlayer<
        T1,
        T2 : ILogicProvider,
        T3: CommonPlayableParams,
        T4 : CommonVideoParams>  (private val mPlayerConfig: CommonPlayerConfig<T1, T2, T3, T4>) {

    companion object {
        private const val TAG = "CommonPlayer"
    }


    private val mPlayerCore = CommonPlayerCore(mPlayerConfig.playerCoreConfig)

    fun getPlayerVideoSwitcher(): ICommonPlayerOutVideoSwitcher<T3> {
        return mPlayerCore.mCommonPlayerVideoSwitcher
    }

    fun release() {
        // Teardown runs in order: stop playback through the control handler, release the handler,
        // then release the core itself.
        mPlayerCore.mPlayerContext.playerControlHandler.stop();
        mPlayerCore.mPlayerContext.playerControlHandler.release()
        mPlayerCore.release()
    }

}
