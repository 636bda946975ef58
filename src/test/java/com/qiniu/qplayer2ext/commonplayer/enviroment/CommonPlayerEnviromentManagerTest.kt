/*
 * Checks switching between videos whose playables name environment types. Environment A refuses
 * the url "no" through its predicate, B takes everything, and type X has no environment. The
 * environments declare the services s1, s2 and s2, s3. Owner records the start and stop of each
 * service in log. play builds five videos with types A, B, B, A, X and switches to each given id
 * in turn.
 */
package com.qiniu.qplayer2ext.commonplayer.enviroment

import com.qiniu.qplayer2ext.P
import com.qiniu.qplayer2ext.PlayerFixture
import com.qiniu.qplayer2ext.TestEnvironment
import com.qiniu.qplayer2ext.V
import com.qiniu.qplayer2ext.commonplayer.ILogicProvider
import com.qiniu.qplayer2ext.commonplayer.service.IPlayerServiceManager
import com.qiniu.qplayer2ext.commonplayer.service.IPlayerServiceOwner
import com.qiniu.qplayer2ext.idle
import com.qiniu.qplayer2ext.playable
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class CommonPlayerEnviromentManagerTest {
    private val log = ArrayList<String>()
    private val a = TestEnvironment("A", setOf("s1", "s2")) { it.mediaModel.url != "no" }
    private val b = TestEnvironment("B", setOf("s2", "s3"))

    private inner class Owner(private val n: String) : IPlayerServiceOwner<ILogicProvider, P, V> {
        override fun getName() = n
        override fun start(serviceManager: IPlayerServiceManager<ILogicProvider, P, V>) { log += "start $n" }
        override fun stop(serviceManager: IPlayerServiceManager<ILogicProvider, P, V>) { log += "stop $n" }
        override fun <T> service(): T = throw UnsupportedOperationException()
    }

    private fun play(vararg ids: Long): PlayerFixture {
        val envs = listOf("A", "B", "B", "A", "X")
        // The fourth video (id 4) gets the url "no", which environment A refuses.
        val f = PlayerFixture(envs.mapIndexed { i, t -> i + 1L to listOf(playable(if (i == 3) "no" else "p$i", environmentType = t)) },
            mapOf("A" to a, "B" to b), listOf("s1", "s2", "s3").associateWith { Owner(it) })
        ids.forEach { f.switcher.switchVideo(it); idle() }
        return f
    }

    @Test
    fun changeOfEnvironmentSwapsServicesAndStartsTheNewOne() {
        val f = play(1, 2)
        // Going from A to B binds and starts B, stops A, stops only s1 and starts only s3; the
        // shared s2 keeps running.
        assertEquals(listOf("bind", "start", "stop"), a.events)
        assertEquals(listOf("bind", "start"), b.events)
        assertSame(f.core, b.core)
        assertEquals(listOf("start s1", "start s2", "stop s1", "start s3"), log)
    }

    @Test
    fun refusedOrUnknownIsNotPlayedAndEachEnvironmentIsBoundOnce() {
        // Video 3 is also type B, so it causes no events. Video 4 is refused and video 5 has an
        // unknown type, so neither plays and the engine stays on p2. Each environment is bound
        // only once despite being entered again.
        val f = play(1, 2, 1, 2, 3, 4, 5)
        assertEquals(listOf("bind", "start", "stop", "start", "stop"), a.events)
        assertEquals(listOf("bind", "start", "stop", "start"), b.events)
        assertEquals("p2", f.engine.mediaModel.url)
    }
}
