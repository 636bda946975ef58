/*
 * Plugs a visibility policy into a handler between attach and detach.
 */
package com.qiniu.qplayer2ext.commonplayer.layer.control

interface IPlayerControlPanelContainerVisibleStrategy {
    fun attach(visibleHandler: PlayerControlPanelContainerVisibleHandler)
    fun detach()
}
