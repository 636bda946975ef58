/*
 * Checks that a player built through PlayerFixture stacks its views in the root container and
 * passes the configured values to the engine and the render handler. It also checks that release
 * moves the engine to STOPPED and then RELEASED, and that switching video picks the first playable
 * at its start position. The settings are read back from the fixture's engine.
 */
package com.qiniu.qplayer2ext.commonplayer

import android.view.SurfaceView
import com.qiniu.qmedia.component.player.QPlayerSetting.*
import com.qiniu.qmedia.component.player.QPlayerState
import com.qiniu.qplayer2ext.PlayerFixture
import com.qiniu.qplayer2ext.idle
import com.qiniu.qplayer2ext.playable
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class CommonPlayerCoreTest {
    @Test
    fun buildsLayersConfiguresEngineAndReleases() {
        val f = PlayerFixture(coreConfig = {
            CommonPlayerConfig.CommonPlayerCoreConfig(
                it.context, it.playerDataSource, it.activity, it.rootContainer,
                decodeType = DecodeType.HARDWARE, seekMode = SeekMode.ACCURATE, startAction = StartAction.PAUSE,
                speed = 2f, seiEnable = true, renderRatio = RenderRatio.STRETCH, blindType = BlindType.RED
            )
        })
        val c = f.core
        // The expected z-order is the SurfaceView first, then the gesture, control panel, function
        // widget and toast layers.
        val views = (0 until f.container.childCount).map { f.container.getChildAt(it) }
        assertTrue(views[0] is SurfaceView)
        assertEquals(listOf(c.playerGestureLayer!!.getView(), c.playerControlPanelContainer!!.getView(),
            c.playerFunctionWidgetContainer!!.getView(), c.playerToastContainer!!.getView()), views.drop(1))
        val e = f.engine
        assertEquals(listOf(DecodeType.HARDWARE, SeekMode.ACCURATE, StartAction.PAUSE, 2f, true),
            listOf(e.decodeType, e.seekMode, e.startAction, e.speed, e.seiEnable))
        val r = c.mPlayerContext.playerRenderHandler
        assertEquals(listOf(RenderRatio.STRETCH, BlindType.RED), listOf(r.renderRatio, r.blindType))
        val states = ArrayList<QPlayerState>()
        // The listener is added after setup, so it sees only the transitions caused by release:
        // one STOPPED, after which the state is RELEASED.
        e.addPlayerStateChangeListener { states += it }
        f.player.release()
        assertEquals(listOf(QPlayerState.STOPPED), states)
        assertEquals(QPlayerState.RELEASED, e.currentPlayerState)
    }

    @Test
    fun switchVideoPlaysFirstModelAtStartPos() {
        val b = playable("b", startPos = 500)
        // Video 3 has an empty playable list.
        val f = PlayerFixture(listOf(1L to listOf(playable("a")), 2L to listOf(b, playable("c")), 3L to emptyList()))
        val s = f.player.getPlayerVideoSwitcher()
        // An unknown id and a video with no playables both return false and leave the engine
        // without a media model.
        assertFalse(s.switchVideo(9))
        assertFalse(s.switchVideo(3))
        idle()
        assertNull(f.engine.mediaModel)
        assertTrue(s.switchVideo(2))
        idle()
        // Video 2 plays its first playable, b, from startPos 500.
        assertSame(b.mediaModel, f.engine.mediaModel)
        assertEquals(500L, f.engine.startPosition)
        assertEquals(2L, s.getCurrentVideoId())
    }
}
