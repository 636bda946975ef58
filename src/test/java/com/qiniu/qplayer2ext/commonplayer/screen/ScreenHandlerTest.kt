/*
 * Checks how the screen handler switches between half-screen and full-screen modes. Switching
 * requests an activity orientation, tells the registered listener, swaps the control panel layout
 * configured for the new screen type, and rescales the toasts. A separate handler is checked for
 * the orientation it requests for each pair of screen type and display orientation. The last test
 * checks which sensor orientations are allowed, which depends on the playing video's display
 * orientation and on the current screen type.
 */
package com.qiniu.qplayer2ext.commonplayer.screen

import android.content.pm.ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
import android.content.pm.ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
import android.content.pm.ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE
import android.content.pm.ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT
import android.content.pm.ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
import android.view.ViewGroup
import android.widget.LinearLayout
import com.qiniu.qplayer2ext.PlayerFixture
import com.qiniu.qplayer2ext.R
import com.qiniu.qplayer2ext.commonplayer.data.DisplayOrientation.LANDSCAPE
import com.qiniu.qplayer2ext.commonplayer.data.DisplayOrientation.NONE
import com.qiniu.qplayer2ext.commonplayer.data.DisplayOrientation.VERTICAL
import com.qiniu.qplayer2ext.commonplayer.gravitysensor.IGravitySensorChecker
import com.qiniu.qplayer2ext.commonplayer.layer.control.ControlPanelConfig
import com.qiniu.qplayer2ext.commonplayer.layer.control.ControlPanelConfigElement
import com.qiniu.qplayer2ext.commonplayer.screen.ScreenType.FULL_SCREEN
import com.qiniu.qplayer2ext.commonplayer.screen.ScreenType.HALF_SCREEN
import com.qiniu.qplayer2ext.commonplayer.screen.ScreenType.REVERSE_FULL_SCREEN
import com.qiniu.qplayer2ext.idle
import com.qiniu.qplayer2ext.playable
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ScreenHandlerTest {
    @Test
    fun switchScreenTypeTurnsActivityRelaysPanelAndToasts() {
        val heard = ArrayList<ScreenType>()
        // Builds a landscape panel element that uses layout l only for screen type t.
        val el = { l: Int, t: ScreenType -> ControlPanelConfigElement(l, arrayListOf(t), LANDSCAPE) }
        val f = PlayerFixture(
            listOf(1L to listOf(playable("v", 10_000, controlPanelType = "p"))),
            panels = mapOf("p" to ControlPanelConfig("p", listOf(
                el(R.layout.example_control_panel, HALF_SCREEN), el(R.layout.cp_panel_b, FULL_SCREEN)))),
            screenListener = object : ICommonPlayerScreenChangedListener {
                override fun onScreenTypeChanged(screenType: ScreenType) { heard.add(screenType) }
            }
        )
        val screen = f.core.getCommonPlayerScreenHandler()!!
        // Before any video plays, switching records the type but leaves the requested orientation
        // unspecified, and the listener hears nothing; heard later holds only the switches made
        // during playback.
        screen.switchScreenType(FULL_SCREEN)
        assertEquals(FULL_SCREEN, screen.getCurrentScreenType())
        assertEquals(SCREEN_ORIENTATION_UNSPECIFIED, f.activity.requestedOrientation)
        screen.switchScreenType(HALF_SCREEN)
        f.switcher.switchVideo(1, null)
        idle()
        val panel = f.core.playerControlPanelContainer!!.getView() as ViewGroup
        val toasts = f.core.playerToastContainer!!.getView() as ViewGroup
        // The test tells the two panel layouts apart by whether the root view is a LinearLayout:
        // false while the half-screen layout is shown, true after switching to the full-screen
        // layout.
        assertFalse(panel.getChildAt(0) is LinearLayout)
        screen.switchScreenType(FULL_SCREEN)
        assertEquals(SCREEN_ORIENTATION_LANDSCAPE, f.activity.requestedOrientation)
        assertEquals(listOf(FULL_SCREEN), heard)
        assertTrue(panel.getChildAt(0) is LinearLayout)
        // Toasts are scaled to 1 in full screen and to 0.8 in half screen.
        assertEquals(1f, toasts.getChildAt(0).scaleX)
        screen.switchScreenType(HALF_SCREEN)
        assertEquals(SCREEN_ORIENTATION_PORTRAIT, f.activity.requestedOrientation)
        assertEquals(listOf(FULL_SCREEN, HALF_SCREEN), heard)
        assertEquals(0.8f, toasts.getChildAt(0).scaleX)
    }

    @Test
    fun switchScreenRequestsOrientationByTypeAndDisplay() {
        val activity = PlayerFixture().activity
        val h = HalfScreenAndFullScreenHandler(activity)
        // Expected orientation for each screen type and display orientation. A vertical video in
        // normal full screen stays portrait, reverse full screen picks the reversed orientation,
        // and FULL_SCREEN with NONE gives reverse portrait.
        val cases = listOf(
            Triple(HALF_SCREEN, LANDSCAPE, SCREEN_ORIENTATION_PORTRAIT),
            Triple(REVERSE_FULL_SCREEN, LANDSCAPE, SCREEN_ORIENTATION_REVERSE_LANDSCAPE),
            Triple(FULL_SCREEN, VERTICAL, SCREEN_ORIENTATION_PORTRAIT),
            Triple(REVERSE_FULL_SCREEN, VERTICAL, SCREEN_ORIENTATION_REVERSE_PORTRAIT),
            Triple(FULL_SCREEN, NONE, SCREEN_ORIENTATION_REVERSE_PORTRAIT)
        )
        for ((type, display, expected) in cases) {
            h.switchScreen(type, display)
            assertEquals("$type $display", expected, activity.requestedOrientation)
        }
    }

    @Test
    fun gravityOrientationNeedsParamsAndFitsDisplay() {
        val f = PlayerFixture(listOf(1L to listOf(playable("l")), 2L to listOf(playable("v", displayOrientation = VERTICAL))))
        val screen = f.core.getCommonPlayerScreenHandler()!!
        val checker = screen as IGravitySensorChecker
        val all = listOf(SCREEN_ORIENTATION_PORTRAIT, SCREEN_ORIENTATION_LANDSCAPE,
            SCREEN_ORIENTATION_REVERSE_LANDSCAPE, SCREEN_ORIENTATION_REVERSE_PORTRAIT)
        val allowed = { all.map { checker.isGravityOrientationEnable(it) } }
        // No orientation is allowed before a video plays. The list order is portrait, landscape,
        // reverse landscape, reverse portrait.
        assertEquals(listOf(false, false, false, false), allowed())
        f.switcher.switchVideo(1, null)
        idle()
        // A landscape video allows every orientation except reverse portrait.
        assertEquals(listOf(true, true, true, false), allowed())
        f.switcher.switchVideo(2, null)
        idle()
        // A vertical video in half screen allows only portrait.
        assertEquals(listOf(true, false, false, false), allowed())
        screen.switchScreenType(FULL_SCREEN)
        // The same vertical video in full screen allows portrait and reverse portrait.
        assertEquals(listOf(true, false, false, true), allowed())
    }
}
