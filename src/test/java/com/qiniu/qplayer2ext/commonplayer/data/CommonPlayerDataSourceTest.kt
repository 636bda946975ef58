/*
 * Checks updateDataSource with an updater that drops every video containing a playable whose url
 * is in drop, records each video update and sets every playable's startPos to 7. It checks that
 * dropped videos vanish from all lookups, that the remaining videos keep their order and next
 * links, and that listeners get one set-changed event per update.
 */
package com.qiniu.qplayer2ext.commonplayer.data

import com.qiniu.qplayer2ext.P
import com.qiniu.qplayer2ext.PlayerFixture
import com.qiniu.qplayer2ext.V
import com.qiniu.qplayer2ext.commonplayer.controller.ICommonPlayerVideoSwitcher
import com.qiniu.qplayer2ext.playable
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class CommonPlayerDataSourceTest {
    private class Updater(val drop: Set<String>) : CommonPlayerDataSource.CommonPlayableParamsUpdater<P, V> {
        val seen = ArrayList<String>()
        /**
         * Returning true drops the video: with drop = {"v1"}, video 1 is removed.
         */
        override fun filter(videoParams: V, playableParamsList: List<P>) =
            playableParamsList.any { it.mediaModel.url in drop }
        override fun update(videoParams: V) { seen += "v${videoParams.id}" }
        override fun update(playableParams: P) { playableParams.startPos = 7 }
    }

    @Test
    fun updateDropsFilteredVideosAndTellsListeners() {
        val f = PlayerFixture()
        var changed = 0
        f.switcher.addVideoPlayEventListener(object : ICommonPlayerVideoSwitcher.ICommonVideoPlayEventListener<P, V> {
            override fun onVideoParamsSetChanged() { changed++ }
        })
        val u = Updater(setOf("v1"))
        f.switcher.updateDataSource(u)
        assertEquals(listOf(2L), f.dataSource.videoParamsList.map { it.id })
        // update is called for both videos, including the one the filter dropped.
        assertEquals(listOf("v1", "v2"), u.seen)
        assertEquals(7L, f.dataSource.getPlayableParams(2, 0)!!.startPos)
        assertEquals(1, changed)
        // A dropped id can no longer be switched to.
        assertFalse(f.switcher.switchVideo(1))
    }

    @Test
    fun filterSeesEachVideoWithItsListAndKeepsTheRest() {
        val f = PlayerFixture((1L..4L).map { it to listOf(playable("a$it"), playable("b$it")) })
        f.switcher.updateDataSource(Updater(setOf("b2", "a4")))
        val ds = f.dataSource
        // Videos 2 and 4 are dropped because they hold b2 and a4; videos 1 and 3 stay in their
        // original order.
        assertEquals(listOf(1L, 3L), ds.videoParamsList.map { it.id })
        // The next video after 1 skips the dropped 2 and lands on 3, and 3 has no next video.
        assertEquals(3L, ds.getNextVideoParamsById(1)!!.id)
        assertNull(ds.getNextVideoParamsById(3))
        // Lookups on a dropped id return null for a playable and 0 for the count.
        assertNull(ds.getPlayableParams(2, 0))
        assertEquals(0, ds.getPlayableParamsCount(4))
        assertEquals("b3", ds.getPlayableParams(3, 1)!!.mediaModel.url)
    }
}
