/*
 * Contract for switching screen types, reading the current type, and managing listeners notified
 * on switches.
 */
package com.qiniu.qplayer2ext.commonplayer.screen

interface ICommonPlayerScreenHandler {
    fun switchScreenType(screenType: ScreenType)
    fun getCurrentScreenType(): ScreenType

    fun addScreenChangedListener(listener: ICommonPlayerScreenChangedListener)
    fun removeScreenChangedListener(listener: ICommonPlayerScreenChangedListener)
}
