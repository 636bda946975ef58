/*
 * Attaches and detaches player layers by adding or removing each layer's getView result in one
 * ViewGroup, where addLayer's index sets the child position.
 */
package com.qiniu.qplayer2ext.commonplayer.layer

import android.view.ViewGroup

/**
 * 播放器 layer 的入口
 *
 * 注意：此容器不主动保持 [IPlayerLayer] 进入容器的顺序，即调用对应的add和remove方法时，一定要注意顺序问题。
 */
class PlayerRootLayer(private val mContainer: ViewGroup) {

    fun addLayer(layer: IPlayerLayer, index: Int) {
        mContainer.addView(layer.getView(), index)
    }

    fun removeLayer(layer: IPlayerLayer) {
        mContainer.removeView(layer.getView())
    }
}
