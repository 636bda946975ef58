/*
 * Forwards the host screen's system UI events to the player; onBackPressed returns whether the
 * press was handled.
 */
package com.qiniu.qplayer2ext.commonplayer.external

import android.content.res.Configuration

interface ICommonPlayerSystemUIEventDispatcher {
    fun onConfigurationChanged(newConfig: Configuration)

    fun performWindowFocusChanged(hasFocus: Boolean)

    fun onBackPressed(): Boolean

    fun onMultiWindowModeChanged(isInMultiWindowMode: Boolean)
}
