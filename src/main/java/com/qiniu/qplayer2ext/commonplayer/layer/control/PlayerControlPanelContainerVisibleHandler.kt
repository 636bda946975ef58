/*
 * Shows, hides and queries control panel visibility for a strategy.
 */
package com.qiniu.qplayer2ext.commonplayer.layer.control

interface PlayerControlPanelContainerVisibleHandler {
    fun show()
    fun hide()
    fun isShow(): Boolean
}
