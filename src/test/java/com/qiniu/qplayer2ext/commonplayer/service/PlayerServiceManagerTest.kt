/*
 * Checks the player service manager with test services that record their start and stop in one
 * shared log. Owners bind a service through a client when an environment that lists them starts,
 * and release stops them. The second test calls bind, unbind, stop and start directly on a
 * manager. It shows that a service created with config obtain(true) outlives unbinding until it is
 * stopped or released, and that binding with false does not create a service.
 */
package com.qiniu.qplayer2ext.commonplayer.service

import com.qiniu.qplayer2ext.Core
import com.qiniu.qplayer2ext.ENV
import com.qiniu.qplayer2ext.P
import com.qiniu.qplayer2ext.PlayerFixture
import com.qiniu.qplayer2ext.TestEnvironment
import com.qiniu.qplayer2ext.V
import com.qiniu.qplayer2ext.commonplayer.ILogicProvider
import com.qiniu.qplayer2ext.idle
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

private typealias M = IPlayerServiceManager<ILogicProvider, P, V>
/**
 * A client that logs "client" when its service is stopped, then lets the base class handle the
 * stop.
 */
private class C<T : IPlayerService<ILogicProvider, P, V>> : PlayerServiceManager.Client<T, ILogicProvider, P, V>() {
    override fun onPlayerServiceStop() { Svc.log += "client"; super.onPlayerServiceStop() }
}
private fun <T : IPlayerService<ILogicProvider, P, V>> desc(c: Class<T>) =
    PlayerServiceManager.ServiceDescriptor.obtain<T, ILogicProvider, P, V>(c)

private open class Svc : IPlayerService<ILogicProvider, P, V> {
    var core: Core? = null
    override fun bindPlayerCore(playerCore: Core) { core = playerCore }
    override fun onStart() { log += "start ${javaClass.simpleName} ${core != null}" }
    override fun onStop() { log += "stop ${javaClass.simpleName}" }
    // One log shared by Svc and every subclass and instance, so each test clears it first.
    companion object { val log = ArrayList<String>() }
}

private class Persistent : Svc() {
    override fun serviceConfig() = PlayerServiceManager.ServiceConfig.obtain(true)
}

private class SvcOwner<S : Svc>(private val c: Class<S>) : IPlayerServiceOwner<ILogicProvider, P, V> {
    private val client = C<S>()
    override fun getName() = c.simpleName
    /**
     * start and stop bind and unbind the owner's single client, and service() hands back whatever
     * that client currently holds.
     */
    override fun start(serviceManager: M) = serviceManager.bindService(desc(c), client)
    override fun stop(serviceManager: M) = serviceManager.unbindService(desc(c), client)
    @Suppress("UNCHECKED_CAST")
    override fun <T> service(): T = client.service as T
}

@RunWith(RobolectricTestRunner::class)
class PlayerServiceManagerTest {
    @Test
    fun ownerServicesAreCreatedWithTheCoreBoundAndStoppedOnRelease() {
        Svc.log.clear()
        val f = PlayerFixture(environments = mapOf(ENV to TestEnvironment(ENV, setOf("svc", "p"))),
            serviceOwners = mapOf("svc" to SvcOwner(Svc::class.java), "p" to SvcOwner(Persistent::class.java)))
        f.switcher.switchVideo(1)
        idle()
        val s = f.core.getPlayerEnviromentServiceManager().getPlayerService<Svc>("svc")!!
        assertSame(f.core, s.core)
        // The start order of the two services is not fixed, so the log is sorted before comparing.
        assertEquals(listOf("start Persistent true", "start Svc true"), Svc.log.sorted())
        f.player.release()
        assertEquals(listOf("stop Persistent", "stop Svc"), Svc.log.drop(2).sorted())
    }

    @Test
    fun bindUnbindStopAndRelease() {
        Svc.log.clear()
        val m = PlayerServiceManager<ILogicProvider, P, V>(PlayerFixture().core)
        val d = desc(Svc::class.java)
        val pd = desc(Persistent::class.java)
        val c = C<Svc>()
        val pc = C<Persistent>()
        // Binding with false to a service that has not started creates nothing, so no start is
        // logged and the client stays empty.
        m.bindService(d, c, false)
        assertNull(c.service)
        m.bindService(d, c)
        // Unbinding the last client of Svc stops it, but the same steps leave Persistent running,
        // which is why the later bind with false still finds it.
        m.unbindService(d, c)
        m.bindService(pd, pc)
        m.unbindService(pd, pc)
        m.bindService(pd, pc, false)
        assertNotNull(pc.service)
        // Stopping Persistent first notifies its client, which logs "client" and clears its
        // service, and only then calls onStop.
        m.stopService(pd)
        assertNull(pc.service)
        m.startService(d)
        m.startService(pd)
        m.release()
        m.bindService(d, c, false)
        // After release, binding with false adds no entry. The two stops from release are compared
        // as a set because their order is not fixed.
        assertEquals(listOf("start Svc true", "stop Svc", "start Persistent true", "client", "stop Persistent",
            "start Svc true", "start Persistent true"), Svc.log.dropLast(2))
        assertEquals(setOf("stop Svc", "stop Persistent"), Svc.log.takeLast(2).toSet())
    }
}
