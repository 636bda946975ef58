/*
 * Describes one playable item: its media model, display settings, environment type and a mutable
 * start position.
 */
package com.qiniu.qplayer2ext.commonplayer.data

import com.qiniu.qmedia.component.player.QMediaModel

open class CommonPlayableParams(
    val mediaModel: QMediaModel,
    val controlPanelType: String,
    val displayOrientation: DisplayOrientation,
    val environmentType: String,
    var startPos: Long
)
