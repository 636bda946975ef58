/*
 * Switches between half and full screen and publishes the current mode through a BehaviorSubject.
 */
package com.qiniu.qplayer2ext.commonplayer.screen

import io.reactivex.rxjava3.subjects.BehaviorSubject

interface ICommonPlayerOrientationHandler {

    fun switchToHalfScreen()

    fun switchToFullScreen()

    /**
     * 当前屏幕模式
     */
    fun getCurrentScreenMode(): BehaviorSubject<ScreenType>
}
