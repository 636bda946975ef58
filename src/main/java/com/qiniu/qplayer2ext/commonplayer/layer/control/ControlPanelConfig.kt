/*
 * Named control panel whose layout elements are matched by screen type and orientation.
 */
package com.qiniu.qplayer2ext.commonplayer.layer.control

data class ControlPanelConfig(
    val name: String, // 当前控制面板名称
    val elements: List<ControlPanelConfigElement>
)
