/*
 * Checks the video switcher's stepping and its listener callbacks over fixtures of videos, each
 * holding playables. events() records the start and completed callbacks as short codes, so tests
 * can compare exact sequences. idle() lets a queued switch prepare, and idle with a time lets
 * playback reach completion. The tests cover next-playable and next-video steps, replay, the gap
 * between the switch target and the current video, look-ahead on completion, and the will-change
 * callbacks.
 */
package com.qiniu.qplayer2ext.commonplayer.controller

import android.os.Bundle
import com.qiniu.qplayer2ext.P
import com.qiniu.qplayer2ext.PlayerFixture
import com.qiniu.qplayer2ext.V
import com.qiniu.qplayer2ext.idle
import com.qiniu.qplayer2ext.playable
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class CommonPlayerVideoSwitcherTest {
    /**
     * Video 1 holds playables a and b; video 2 holds c.
     */
    private fun fixture() = PlayerFixture(listOf(1L to listOf(playable("a"), playable("b")), 2L to listOf(playable("c"))))

    /**
     * Codes: vs and vc are video start and completed, ps and pc are playable start and completed
     * with the url, and all means every video completed.
     */
    private fun events(f: PlayerFixture) = ArrayList<String>().also { e ->
        f.switcher.addVideoPlayEventListener(object : ICommonPlayerVideoSwitcher.ICommonVideoPlayEventListener<P, V> {
            override fun onVideoParamsStart(videoParams: V) { e += "vs${videoParams.id}" }
            override fun onPlayableParamsStart(playableParams: P, videoParams: V) { e += "ps " + playableParams.mediaModel.url }
            override fun onPlayableParamsCompleted(playableParams: P, videoParams: V) { e += "pc " + playableParams.mediaModel.url }
            override fun onVideoParamsCompleted(videoParams: V) { e += "vc${videoParams.id}" }
            override fun onAllVideoParamsCompleted() { e += "all" }
        })
    }

    @Test
    fun startAndCompletedEvents() {
        val f = PlayerFixture()
        val e = events(f)
        f.switcher.switchVideo(2)
        idle()
        assertEquals(listOf("vs2", "ps v2"), e)
        idle(1000)
        // Video 2 is the last video in the default fixture, so completing its only playable also
        // fires vc2 and then all.
        assertEquals(listOf("vs2", "ps v2", "pc v2", "vc2", "all"), e)
    }

    @Test
    fun stepsThroughPlayablesVideosAndReplayCountingIdChanges() {
        val f = fixture()
        val s = f.switcher
        val e = events(f)
        // With nothing playing, switchNextVideo starts the first video.
        assertTrue(s.switchNextVideo())
        idle()
        assertTrue(s.switchNextPlayableParams())
        idle()
        assertEquals("b", f.engine.mediaModel.url)
        // b is the last playable of video 1, so there is no next playable.
        assertFalse(s.switchNextPlayableParams())
        // Replay restarts at playable a and fires "ps a" but no second "vs1".
        assertTrue(s.replayCurrentVideo())
        idle()
        assertEquals("a", f.engine.mediaModel.url)
        assertTrue(s.switchNextVideo())
        idle()
        assertFalse(s.switchNextVideo())
        assertEquals(listOf("vs1", "ps a", "ps b", "ps a", "vs2", "ps c"), e)
        // The switch count is 2 because it counts changes of video id (1, then 2), not playable
        // steps or replays.
        assertEquals(2, s.getCurrentSwitchCount())
    }

    @Test
    fun currentLagsTheSwitchTargetUntilPrepareAndNextStepsFromTheTarget() {
        val s = PlayerFixture().switcher
        s.switchVideo(2)
        idle()
        // Without idle(), the current video is still 2 while the switch target is already 1.
        s.switchVideo(1)
        assertEquals(2L, s.getCurrentVideoParams()!!.id)
        assertEquals(1L, s.getSwitchVideoParams()!!.id)
        // hasNextVideo and switchNextVideo step from the target (1 to 2), not from the current
        // video.
        assertTrue(s.hasNextVideo())
        assertTrue(s.switchNextVideo())
        assertEquals(2L, s.getSwitchVideoParams()!!.id)
        assertFalse(s.hasNextVideo())
        assertFalse(s.switchNextVideo())
        // After idle(), the current video becomes the latest target.
        s.switchVideo(1)
        idle()
        assertEquals(1L, s.getCurrentVideoParams()!!.id)
    }

    @Test
    fun completedLooksAheadForNextPlayableAndVideo() {
        val f = fixture()
        val e = events(f)
        f.switcher.switchVideo(1)
        idle(1000)
        // Only "pc a" appears, because b still follows in video 1.
        assertEquals(listOf("vs1", "ps a", "pc a"), e)
        f.switcher.switchNextPlayableParams()
        idle(1000)
        // vc1 fires after b, but all does not, because video 2 follows.
        assertEquals(listOf("vs1", "ps a", "pc a", "ps b", "pc b", "vc1"), e)
    }

    @Test
    fun completionIsAboutTheCompletedPlayableWhateverListenersSwitch() {
        val f = PlayerFixture(listOf(1L to listOf(playable("a"), playable("b")), 2L to listOf(playable("c"), playable("d"))))
        val e = events(f)
        f.switcher.addVideoPlayEventListener(object : ICommonPlayerVideoSwitcher.ICommonVideoPlayEventListener<P, V> {
            // This second listener switches from inside the completion callbacks, yet the recorded
            // events still name the playable and video that finished.
            override fun onPlayableParamsCompleted(playableParams: P, videoParams: V) { f.switcher.switchNextPlayableParams() }
            override fun onVideoParamsCompleted(videoParams: V) { f.switcher.switchNextVideo() }
        })
        f.switcher.switchVideo(1)
        idle(5000)
        assertEquals(listOf("vs1", "ps a", "pc a", "ps b", "pc b", "vc1", "vs2", "ps c", "pc c", "ps d", "pc d", "vc2", "all"), e)
    }

    @Test
    fun willChangeHasNoOldParamsOnTheFirstSwitch() {
        val f = PlayerFixture(listOf(0L to listOf(playable("z")), 5L to listOf(playable("f"))))
        val e = ArrayList<String>()
        f.switcher.addVideoPlayEventListener(object : ICommonPlayerVideoSwitcher.ICommonVideoPlayEventListener<P, V> {
            // On the first switch, oldVideoParams is null.
            override fun onVideoParamsWillChange(oldVideoParams: V?, newVideoParams: V, switchVideoParams: Bundle?) {
                e += "v ${oldVideoParams?.id} ${newVideoParams.id}"
            }
            override fun onPlayableParamsWillChange(oldPlayableParams: P?, oldVideoParams: V?, newPlayableParams: P, newVideoParams: V, switchVideoParams: Bundle?) {
                e += "p ${oldPlayableParams?.mediaModel?.url} ${newPlayableParams.mediaModel.url}"
            }
        })
        f.switcher.switchVideo(5)
        idle()
        // The will-change callbacks fire during switchVideo, before any idle(), and id 0 is
        // accepted like any other id.
        f.switcher.switchVideo(0)
        assertEquals(listOf("v null 5", "p null f", "v 5 0", "p f z"), e)
    }
}
