/*
 * Checks that the control panel container inflates the layout configured for the current screen
 * type, binds and activates its widgets, and reuses inflated roots across screen switches. It also
 * checks that an unmatched screen type or an invalid layout id keeps the current panel, and that
 * hide changes only visibility. W is a widget view that counts binds and tracks whether it is
 * active. widgets() walks a view tree to collect every W. assertShown checks that the frame holds
 * exactly the given root and that every widget in it was bound once and is active.
 */
package com.qiniu.qplayer2ext.commonplayer.layer.control

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import com.qiniu.qplayer2ext.Core
import com.qiniu.qplayer2ext.P
import com.qiniu.qplayer2ext.PlayerFixture
import com.qiniu.qplayer2ext.R
import com.qiniu.qplayer2ext.V
import com.qiniu.qplayer2ext.commonplayer.ILogicProvider
import com.qiniu.qplayer2ext.commonplayer.data.DisplayOrientation
import com.qiniu.qplayer2ext.commonplayer.screen.ScreenType
import com.qiniu.qplayer2ext.commonplayer.screen.ScreenType.FULL_SCREEN
import com.qiniu.qplayer2ext.commonplayer.screen.ScreenType.HALF_SCREEN
import com.qiniu.qplayer2ext.commonplayer.screen.ScreenType.REVERSE_FULL_SCREEN
import com.qiniu.qplayer2ext.idle
import com.qiniu.qplayer2ext.playable
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ControlPanelContainerTest {
    /**
     * The (Context, AttributeSet) constructor lets W be inflated from the layout XML.
     */
    class W(c: Context, a: AttributeSet?) : View(c, a), IControlWidget<ILogicProvider, P, V> {
        var binds = 0
        var active = false
        override fun bindPlayerCore(playerCore: Core) { binds++ }
        override fun onWidgetActive() { active = true }
        override fun onWidgetInactive() { active = false }
    }

    /**
     * Builds a config element that applies the layout to the given screen types, with landscape
     * orientation.
     */
    private fun el(layout: Int, vararg s: ScreenType) =
        ControlPanelConfigElement(layout, arrayListOf(*s), DisplayOrientation.LANDSCAPE)

    /**
     * Plays one video whose control panel type "p" maps to a panel built from the given elements.
     */
    private fun play(vararg els: ControlPanelConfigElement) = PlayerFixture(
        listOf(1L to listOf(playable("v", 10_000, controlPanelType = "p"))),
        panels = mapOf("p" to ControlPanelConfig("p", els.toList()))
    ).apply { switcher.switchVideo(1, null); idle() }

    private val PlayerFixture.frame get() = core.playerControlPanelContainer!!.getView() as ViewGroup

    private fun widgets(v: View): List<W> = when (v) {
        is W -> listOf(v)
        is ViewGroup -> (0 until v.childCount).flatMap { widgets(v.getChildAt(it)) }
        else -> emptyList()
    }

    private fun assertShown(f: PlayerFixture, root: View) {
        assertEquals(1, f.frame.childCount)
        assertSame(root, f.frame.getChildAt(0))
        assertTrue(widgets(root).all { it.binds == 1 && it.active })
    }

    @Test
    fun playInflatesPanelAndActivatesItsWidgets() {
        val f = play(el(R.layout.cp_panel_a, HALF_SCREEN))
        val root = f.frame.getChildAt(0)
        // cp_panel_a holds two W widgets.
        assertEquals(2, widgets(root).size)
        assertShown(f, root)
    }

    @Test
    fun screenSwitchSwapsLayoutAndReusesCachedRoot() {
        // Both elements list FULL_SCREEN; the test expects the cp_panel_b root, which is a
        // LinearLayout, when full screen is chosen.
        val f = play(el(R.layout.cp_panel_a, HALF_SCREEN, FULL_SCREEN), el(R.layout.cp_panel_b, FULL_SCREEN))
        val half = f.frame.getChildAt(0)
        val screen = f.core.getCommonPlayerScreenHandler()!!
        screen.switchScreenType(FULL_SCREEN)
        idle()
        val full = f.frame.getChildAt(0)
        assertTrue(full is LinearLayout)
        assertShown(f, full)
        // Widgets of the panel being replaced become inactive.
        assertTrue(widgets(half).none { it.active })
        screen.switchScreenType(HALF_SCREEN)
        idle()
        // Switching back shows the same cached half root, and its widgets still have a bind count
        // of 1, so the root was not bound again.
        assertShown(f, half)
        assertFalse(widgets(full).single().active)
    }

    @Test
    fun unmatchedScreenOrBadLayoutKeepsPanelAndHideOnlyHides() {
        // FULL_SCREEN matches no element, and REVERSE_FULL_SCREEN has layout id 0; in both cases
        // the half-screen panel stays.
        val f = play(el(R.layout.cp_panel_a, HALF_SCREEN), el(0, REVERSE_FULL_SCREEN))
        val root = f.frame.getChildAt(0)
        val screen = f.core.getCommonPlayerScreenHandler()!!
        for (type in listOf(FULL_SCREEN, REVERSE_FULL_SCREEN)) {
            screen.switchScreenType(type)
            idle()
            assertShown(f, root)
        }
        val panel = f.core.playerControlPanelContainer!!
        // hide makes the frame INVISIBLE while the panel stays attached with its widgets active.
        panel.hide()
        idle()
        assertFalse(panel.isShow())
        assertEquals(View.INVISIBLE, f.frame.visibility)
        assertShown(f, root)
        // show takes effect without idle().
        panel.show()
        assertTrue(panel.isShow())
        assertShown(f, root)
    }
}
