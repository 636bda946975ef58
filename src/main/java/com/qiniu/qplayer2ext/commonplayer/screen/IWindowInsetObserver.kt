/*
 * Callback for objects that must react when window inset paddings change.
 */
package com.qiniu.qplayer2ext.commonplayer.screen

interface IWindowInsetObserver {
    fun onWindowInsetChanged(windowInset: WindowInset)
}
