/*
 * Supplies the View a player layer contributes to the root container.
 */
package com.qiniu.qplayer2ext.commonplayer.layer

import android.view.View

interface IPlayerLayer {
    fun getView(): View
}
