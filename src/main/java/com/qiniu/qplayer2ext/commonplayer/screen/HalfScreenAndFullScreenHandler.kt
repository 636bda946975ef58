/*
 * Converts a screen type plus the video's display orientation into the activity's requested
 * orientation.
 */
package com.qiniu.qplayer2ext.commonplayer.screen

import android.content.pm.ActivityInfo
import androidx.activity.ComponentActivity
import com.qiniu.qplayer2ext.commonplayer.data.DisplayOrientation

class HalfScreenAndFullScreenHandler(private val mActivity: ComponentActivity) {

    fun switchScreen(type: ScreenType, displayOrientation: DisplayOrientation) {
        // Half screen always requests portrait, whatever the video's display orientation.
        if (type == ScreenType.HALF_SCREEN) {
            mActivity.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        } else {
            // 全屏根据展示方向来展示
            when (displayOrientation) {
                DisplayOrientation.VERTICAL -> {
                    // FULL_SCREEN picks the normal orientation; any other non-half screen type
                    // gets the reverse variant, e.g. a LANDSCAPE video then gets
                    // REVERSE_LANDSCAPE.
                    if (type == ScreenType.FULL_SCREEN) {
                        mActivity.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
                    } else {
                        mActivity.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT
                    }
                }
                DisplayOrientation.LANDSCAPE -> {
                    if (type == ScreenType.FULL_SCREEN) {
                        mActivity.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
                    } else {
                        mActivity.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE
                    }
                }
                // NONE leaves the activity's requested orientation unchanged.
                DisplayOrientation.NONE -> {}
            }
        }
    }
}
