/*
 * Runs ExampleActivity through Robolectric, lets 10 simulated seconds pass and checks that the
 * player ended on video 2. It then destroys the activity and compares the player-state log lines
 * under the tag QPlayerControlHandler. Those lines must show each URL going through prepare,
 * playing and completed, followed by a stop of the second video. ShadowLog writes every log line
 * to standard output so a run shows the sequence.
 */
package com.qiniu.qplayer2ext.example

import com.qiniu.qplayer2ext.idle
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog

/**
 * Runs the example; `mvn -B test -Dtest=ExampleActivityTest` prints what happened.
 */
@RunWith(RobolectricTestRunner::class)
class ExampleActivityTest {
    @Test
    fun playsBothVideosOneAfterTheOther() {
        ShadowLog.stream = System.out
        val controller = Robolectric.buildActivity(ExampleActivity::class.java).setup()
        val activity = controller.get()
        // The player adds five layers to the example's container.
        assertEquals(5, activity.container.childCount)
        idle(10_000)
        assertEquals(2L, activity.player.getPlayerVideoSwitcher().getCurrentVideoId())
        controller.destroy()
        val states = ShadowLog.getLogsForTag("QPlayerControlHandler").map { it.msg }
        val played = listOf("first.mp4", "second.mp4").flatMap { url ->
            listOf("PREPARE", "PLAYING", "COMPLETED").map { "state $it $url" }
        }
        // Expected order: PREPARE, PLAYING and COMPLETED for first.mp4, the same three for
        // second.mp4, and then STOPPED for second.mp4 when destroy releases the player.
        assertEquals(played + "state STOPPED second.mp4", states)
    }
}
