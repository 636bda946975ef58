/*
 * Checks the toast container: toasts at location 32 stack as rows in a left column, toasts at
 * location 33 fill one centre text, and each toast disappears once its duration has passed. It
 * also covers dismissing a toast, an unsupported location, behaviour after the player is released,
 * and the scale and bottom padding chosen for each screen type. shown() idles the looper and reads
 * the view tree, so every check reflects what was actually laid out.
 */
package com.qiniu.qplayer2ext.commonplayer.layer.toast

import android.content.res.Resources
import android.graphics.Rect
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.qiniu.qplayer2ext.PlayerFixture
import com.qiniu.qplayer2ext.commonplayer.data.DisplayOrientation.LANDSCAPE
import com.qiniu.qplayer2ext.commonplayer.screen.ScreenType.FULL_SCREEN
import com.qiniu.qplayer2ext.commonplayer.screen.ScreenType.HALF_SCREEN
import com.qiniu.qplayer2ext.idle
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PlayerToastContainerTest {
    private val f = PlayerFixture()
    private val toasts = f.core.playerToastContainer!!
    /**
     * The root has two children: index 0 is the left column and index 1 is the centre TextView.
     */
    private val root = toasts.getView() as ViewGroup

    /** The texts of the left rows, then the centre text or null when it is hidden. */
    private fun shown(): List<String?> {
        idle()
        val left = root.getChildAt(0) as ViewGroup
        val centre = root.getChildAt(1) as TextView
        // takeIf turns a hidden centre into a trailing null, so an empty screen reads as [null].
        return (0 until left.childCount).map { (left.getChildAt(it) as TextView).text.toString() } +
            centre.text.toString().takeIf { centre.visibility == View.VISIBLE }
    }

    @Test
    fun leftAndCentreToastsShowUntilTheirTimeHasPassed() {
        toasts.showToast(PlayerToast(32, "a", 1000))
        toasts.showToast(PlayerToast(32, "b", 2000))
        toasts.showToast(PlayerToast(33, "c", 1500))
        // The durations are a 1000 ms, b 2000 ms and c 1500 ms. After 1000 ms a is gone, after
        // 1500 ms c is hidden, and after 2000 ms b is gone.
        assertEquals(listOf("a", "b", "c"), shown())
        idle(1000)
        assertEquals(listOf("b", "c"), shown())
        idle(500)
        assertEquals(listOf("b", null), shown())
        idle(500)
        assertEquals(listOf(null), shown())
    }

    @Test
    fun dismissOtherLocationAndRelease() {
        val a = PlayerToast(32, "a", 5000)
        val c = PlayerToast(33, "c", 5000)
        toasts.showToast(a)
        toasts.showToast(PlayerToast(32, "b", 5000))
        toasts.showToast(c)
        toasts.dismissToast(a)
        assertEquals(listOf("b", "c"), shown())
        toasts.dismissToast(c)
        // Location 34 adds no view and shows nothing: the root keeps its two children and only b
        // remains.
        toasts.showToast(PlayerToast(34, "x", 5000))
        assertEquals(2, root.childCount)
        assertEquals(listOf("b", null), shown())
        // After release, newly shown toasts do not appear at either location.
        f.player.release()
        toasts.showToast(PlayerToast(32, "d", 5000))
        toasts.showToast(PlayerToast(33, "e", 5000))
        assertEquals(listOf(null), shown())
    }

    @Test
    fun refreshScalesAndPadsPerScreenUnlessPaddingIsSet() {
        val dp = Resources.getSystem().displayMetrics.density
        val check = { scale: Float, bottom: Float ->
            assertEquals(listOf(scale, scale), (0..1).map { root.getChildAt(it).scaleX })
            assertEquals(bottom.toInt(), root.paddingBottom)
        }
        toasts.refreshToast(FULL_SCREEN, LANDSCAPE)
        // The expected pixel padding is dp times density plus 0.5, truncated by toInt, which
        // rounds to the nearest pixel. Full screen uses 96 dp and scale 1; half screen uses 36 dp
        // and scale 0.8.
        check(1f, 96 * dp + 0.5f)
        toasts.refreshToast(HALF_SCREEN, LANDSCAPE)
        check(0.8f, 36 * dp + 0.5f)
        // Once a padding is set, all four sides come from it and the per-screen bottom padding is
        // no longer applied, though the scale still is.
        toasts.setPadding(Rect(1, 2, 3, 4))
        toasts.refreshToast(FULL_SCREEN, LANDSCAPE)
        check(1f, 4f)
        assertEquals(listOf(1, 2, 3), listOf(root.paddingLeft, root.paddingTop, root.paddingRight))
    }
}
