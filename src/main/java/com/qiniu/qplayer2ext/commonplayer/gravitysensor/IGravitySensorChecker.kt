package com.qiniu.qplayer2ext.commonplayer.gravitysensor

/**
 * 重力感应方向检查者
 */
interface IGravitySensorChecker {
    /**
     * @param orientation ActivityInfo.SCREEN_ORIENTATION_* 中的一个
     * @return 返回true表明允许切换到该方向
     */
    fun isGravityOrientationEnable(orientation: Int): Boolean
}
