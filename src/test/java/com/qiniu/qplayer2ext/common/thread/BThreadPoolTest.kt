/*
 * Checks the BThreadPool executors under Robolectric. Named executors run on a shared core pool,
 * and the name configured as risky runs on the risk pool. It also covers shutdown and shutdownNow,
 * ordering in a single-thread executor, and the monitor that reports long tasks. The pools are set
 * up once for the class with a reporter that collects into reports. The monitor timer is cancelled
 * first, so checkThread runs only when a test calls it. runOn and block exchange data with pool
 * threads through a queue and latches, each with a 5-second limit.
 */
package com.qiniu.qplayer2ext.common.thread

import com.qiniu.qplayer2ext.idle
import org.junit.Assert.*
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.util.Collections
import java.util.concurrent.ArrayBlockingQueue
import java.util.concurrent.CountDownLatch
import java.util.concurrent.Executor
import java.util.concurrent.TimeUnit.SECONDS

@RunWith(RobolectricTestRunner::class)
class BThreadPoolTest {
    companion object {
        /**
         * The list is synchronized because reporter callbacks can arrive from pool threads.
         */
        val reports: MutableList<Map<String, String>> = Collections.synchronizedList(ArrayList())

        @BeforeClass @JvmStatic fun initPools() {
            // Cancelling the timer means the monitor checks run only when the test calls them by
            // reflection.
            MonitorThreadPool.mTimer.cancel()
            // "risky" is the executor name that riskyNameRunsOnRiskPool expects to be routed to
            // the risk pool.
            BThreadPool.init("1", "1", "100", "risky", object : BThreadPool.PoolReporter {
                override fun reportCoreThreadState(params: Map<String, String>) { reports += params }
                override fun reportThreadTimeOut(params: Map<String, String>) { reports += params }
            })
        }
    }

    private val ran: MutableList<Int> = Collections.synchronizedList(ArrayList())
    /**
     * This latch opens only if a task started by block is interrupted while waiting;
     * shutdownNowReturnsUnstartedTasksAndInterrupts relies on it.
     */
    private val interrupted = CountDownLatch(1)

    /** Thread name and the active count of the pool, seen from the task. */
    private fun runOn(e: Executor, pool: () -> BCoreThreadPool = { BThreadPool.getCoreThreadPool() }): String {
        val q = ArrayBlockingQueue<String>(1)
        e.execute { q.put(Thread.currentThread().name + ":" + pool().activeCount) }
        // poll returns null on timeout, so the !! fails the test instead of hanging it.
        return q.poll(5, SECONDS)!!
    }

    /** Occupies the single core thread until the returned latch opens. */
    private fun block(e: Executor): CountDownLatch {
        val started = CountDownLatch(1)
        val go = CountDownLatch(1)
        e.execute {
            started.countDown()
            // The timed await lets the pool thread go free after 5 seconds even if a test never
            // opens go.
            try { go.await(5, SECONDS) } catch (_: InterruptedException) { interrupted.countDown() }
        }
        assertTrue(started.await(5, SECONDS))
        return go
    }

    @Test fun executorRunsOnCorePoolThreadsNamedByPool() {
        val e = BThreadPoolExecutor("job")
        // Successive tasks on one executor get the next thread suffix, and the active count seen
        // from inside is 1 because only this task runs.
        assertTrue(Regex("job\\(\\d+\\)-thread-1:1").matches(runOn(e)))
        assertTrue(Regex("job\\(\\d+\\)-thread-2:1").matches(runOn(e)))
    }

    @Test fun riskyNameRunsOnRiskPool() {
        assertTrue(Regex("risky\\(\\d+\\)-thread-1:1").matches(runOn(BThreadPoolExecutor("risky")) { BThreadPool.getRiskThreadPool() }))
    }

    @Test fun shutdownDropsQueuedTasksAndRefusesNew() {
        val e = BThreadPoolExecutor("shut")
        val go = block(e)
        // The core thread is held by block, so this task waits in the queue.
        e.execute { ran += 1 }
        e.shutdown()
        e.execute { ran += 2 }
        go.countDown()
        // This task can run only after the blocked thread frees up, which gives any leftover task
        // of "shut" time to run before ran is checked.
        runOn(BThreadPoolExecutor("after"))
        assertTrue(e.isShutdown)
        assertEquals(emptyList<Int>(), ran)
    }

    @Test fun shutdownNowReturnsUnstartedTasksAndInterrupts() {
        val e = BThreadPoolExecutor("now")
        block(e)
        val tasks = List(2) { Runnable { ran += it } }
        tasks.forEach(e::execute)
        // shutdownNow is expected to return the two queued Runnables in submit order and to
        // interrupt the running one.
        assertEquals(tasks, e.shutdownNow())
        assertTrue(interrupted.await(5, SECONDS))
    }

    @Test fun singleThreadExecutorKeepsOrder() {
        val s = BThreadPool.newSingleThreadExecutor("single")
        repeat(5) { i -> s.execute { ran += i } }
        s.shutdown()
        assertTrue(s.awaitTermination(5, SECONDS))
        assertEquals((0..4).toList(), ran)
    }

    @Test fun monitorReportsLongTaskOnceThenDiscardsCorePool() {
        val pool = BThreadPool.getCoreThreadPool()
        val go = block(BThreadPoolExecutor("slow"))
        // checkThread is private, so it is called through reflection.
        val check = MonitorThreadPool::class.java.getDeclaredMethod("checkThread").apply { isAccessible = true }
        check(pool)
        assertEquals(0, reports.size)
        // After 1500 ms of idle time, the next two checks must produce exactly two reports: the
        // long task first, then the discard report.
        idle(1500)
        check(pool)
        check(pool)
        // Releasing the blocked task before the asserts keeps it from holding the pool thread for
        // the full 5 seconds.
        go.countDown()
        assertEquals(2, reports.size)
        assertEquals("slow", reports[0]["pool_name"])
        assertTrue(Regex("slow\\(\\d+\\)-thread-1").matches(reports[0]["thread_name"]!!))
        assertEquals(listOf("discard", "slow", "1"),
            listOf("report_when", "first_pool_name", "first_pool_count").map { reports[1][it] })
        // After the discard, the old pool object is renamed POOL_NAME_DISCARD and
        // getCoreThreadPool returns a different pool.
        assertEquals(POOL_NAME_DISCARD, pool.name)
        assertNotSame(pool, BThreadPool.getCoreThreadPool())
    }
}
