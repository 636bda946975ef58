/*
 * Show, hide and visibility query for a control-panel container.
 */
package com.qiniu.qplayer2ext.commonplayer.layer.control

interface IPlayerControlPanelContainer {
    fun show()
    fun hide()
    fun isShow(): Boolean
}
