package com.qiniu.qplayer2ext.commonplayer.layer.function

/**
 * 功能组件的启动配置
 * flag 0x10：隐藏后保留组件，可以通过 token 再次显示；flag 0x40：显示期间记入禁止旋转的组件
 */
class FunctionWidgetConfig(
    val flag: Int = 0,
    val launchType: LaunchType = LaunchType.Normal,
    val forceNewInstance: Boolean = false // 每次显示都创建新实例
) {
    enum class LaunchType {
        Normal,
        Singleton // 显示时隐藏同类型及更高层级的其他组件
    }
}
