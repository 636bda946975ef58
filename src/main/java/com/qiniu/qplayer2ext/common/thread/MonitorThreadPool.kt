/*
 * Runs tasks on a thread pool and watches for tasks that run too long. execute wraps each command
 * in a MonitorThreadTask. beforeExecute and afterExecute stamp the start time and thread, and add
 * or remove the task in runningTasks. One shared Timer calls checkThread on every live pool in
 * poolSet every 20 s. Each over-limit task is logged each scan, but reported with its stack only
 * once. Every third scan, summary counts go to handleTimeOutCycle's hook.
 */
package com.qiniu.qplayer2ext.common.thread

import android.annotation.SuppressLint
import android.os.SystemClock
import android.util.Log
import java.lang.ref.WeakReference
import java.util.HashMap
import java.util.HashSet
import java.util.LinkedList
import java.util.Timer
import java.util.concurrent.BlockingQueue
import java.util.concurrent.ThreadFactory
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger
import kotlin.concurrent.timerTask

/**
 * 带监控功能的线程池
 */

open class MonitorThreadPool(
    name: String,
    corePoolSize: Int,
    maximumPoolSize: Int,
    keepAliveTime: Long,
    unit: TimeUnit?,
    workQueue: BlockingQueue<Runnable>?
) : ThreadPoolExecutor(
    corePoolSize, maximumPoolSize, keepAliveTime, unit, workQueue,
    BThreadFactory(name)
) {

    /**
     * Written by worker threads and read by the timer thread, so every access locks this list.
     */
    protected val runningTasks: MutableList<MonitorThreadTask> = LinkedList()

    // 检测次数
    var handleTimeOutCycle = 0

    // 线程池名字，用来在检测到线程卡住的时候，进行打印，方便问题定位
    var name = name

    /**
     * Reading mTimer forces the shared lazy timer to be created and scheduled when the first pool
     * is constructed.
     */
    init {
        mTimer
    }

    /**
     * Only threads created after this call get the new prefix; tasks wrapped afterwards carry the
     * new poolName.
     */
    fun changeName(newName: String) {
        name = newName
        (threadFactory as BThreadFactory).name = newName
    }

    /**
     * Runs on the timer thread and compares each running task's uptime-based start with the
     * warning limit.
     */
    protected open fun checkThread() {
        var timeOutCount = 0
        var normalTaskCount = 0
        // Counts scans; the third scan sets the cycle back to 0 and calls the hook.
        handleTimeOutCycle++
        val timeoutTaskMap = HashMap<String, Int>()
        synchronized(runningTasks) {
            for (t in runningTasks) {
                val cost = SystemClock.uptimeMillis() - t.startTime
                // warnThreadTime is in seconds; for example, 10 becomes 10000 ms against the uptime
                // cost.
                if (cost > BThreadPool.warnThreadTime * 1000) {
                    Log.w(TAG, t.currentThread?.name + " is running too long! cost "
                    + cost + " ms,thread state:" + t.currentThread?.state)
                    timeOutCount++
                    if (handleTimeOutCycle >= 3) {
                        // Per-pool timeout counts are gathered only on the third scan, so the map
                        // is empty on other scans.
                        val count = timeoutTaskMap[t.poolName]
                        if (count == null) {
                            timeoutTaskMap[t.poolName] = 1
                        } else {
                            timeoutTaskMap[t.poolName] = count + 1
                        }
                    }

                    // 每个线程卡顿只上报一次
                    if (t.hasReported) {
                        // An already-reported task still counts in timeOutCount, but its stack is
                        // not captured again.
                        continue
                    }

                    val errorTag = HashMap<String, String>()

                    errorTag["pool_name"] = t.poolName
                    t.currentThread?.name?.let {
                        errorTag["thread_name"] = it
                    }

                    Log.w(TAG, "reportThreadTimeOut:$errorTag")

                    // Marked before the stack dump so later scans skip reporting this task.
                    t.hasReported = true
                    t.currentThread?.let {
                        val stringBuilder = StringBuilder()
                        for (e in it.stackTrace) {
                            stringBuilder.append("$e\n")
                        }

                        Log.w(TAG, "=================stackTrace===================\n$stringBuilder")
                        errorTag["stack"] = stringBuilder.toString()
                    }

                    // With no reporter set, the timeout is only logged.
                    BThreadPool.mPoolReporter?.reportThreadTimeOut(errorTag)
                } else {
                    normalTaskCount++
                }
            }
        }
        // With the 20 s period, this is about every 60 s. The counts passed on come from this scan
        // alone.
        if (handleTimeOutCycle >= 3) {
            handleTimeOutCycle = 0
            handleTimeOutThread(timeOutCount, normalTaskCount, timeoutTaskMap)
        }
    }

    /**
     * Does nothing by default; subclasses override it to react to the summary.
     */
    protected open fun handleTimeOutThread(
        timeoutTaskCount: Int,
        normalTaskCount: Int,
        timeoutTaskMap: HashMap<String, Int>
    ) {
    }

    override fun execute(command: Runnable) {
        // Wrapping guarantees that the casts in beforeExecute and afterExecute succeed. An
        // already-wrapped task keeps its own poolName.
        val runnable = if (command !is MonitorThreadTask) {
            MonitorThreadTask(command, name)
        } else {
            command
        }
        super.execute(runnable)
    }

    override fun beforeExecute(t: Thread?, r: Runnable?) {
        super.beforeExecute(t, r)
        val task = r as? MonitorThreadTask ?: throw IllegalArgumentException("Runnable must is BThreadTask")
        // Uses the same uptime clock as checkThread, so the cost excludes deep sleep.
        task.startTime = SystemClock.uptimeMillis()
        task.currentThread = t

        synchronized(runningTasks) { runningTasks.add(task) }
    }

    override fun afterExecute(r: Runnable?, t: Throwable?) {
        super.afterExecute(r, t)
        val task = r as? MonitorThreadTask ?: throw IllegalArgumentException("Runnable must is BThreadTask")
        // Clears the thread so the idle task holds no reference to the worker.
        task.currentThread = null

        // Runs even when the task threw, so a failed task does not stay in the list.
        synchronized(runningTasks) { runningTasks.remove(r) }
    }

    @SuppressLint("NewThread")
    class BThreadFactory(name: String) : ThreadFactory {
        private val group: ThreadGroup
        private val threadNumber = AtomicInteger(1)
        var name = name

        /**
         * Names threads as name-1, name-2 and so on; the counter is never reset, not even by a
         * rename.
         */
        override fun newThread(r: Runnable): Thread {
            val th = Thread(
                group, r,
                name + "-" +
                        threadNumber.getAndIncrement(), 0
            )
            // New threads inherit daemon status and priority from their creator, so both are
            // forced to fixed values here.
            if (th.isDaemon) {
                th.isDaemon = false
            }
            if (th.priority != Thread.NORM_PRIORITY) {
                th.priority = Thread.NORM_PRIORITY
            }
            return th
        }

        init {
            val s = System.getSecurityManager()
            group = s?.threadGroup ?: Thread.currentThread().threadGroup
        }
    }

    companion object {
        private const val CHECK_PERIOD_TIME = 20000L // 20s

        /**
         * Schedules its first check 20 s after creation, then runs every 20 s on the Timer's
         * single thread.
         */
        internal val mTimer: Timer by lazy(LazyThreadSafetyMode.SYNCHRONIZED) {
            Timer().apply {
                schedule(timerTask {
                    // Prunes entries whose pool has been garbage-collected while it scans.
                    synchronized(poolSet) {
                        val iterator = poolSet.iterator()
                        while (iterator.hasNext()) {
                            val poolRef = iterator.next()
                            val pool = poolRef.get()
                            if (pool == null) {
                                iterator.remove()
                            } else {
                                pool.checkThread()
                            }
                        }
                    }
                }, CHECK_PERIOD_TIME, CHECK_PERIOD_TIME)
            }
        }


        const val TAG = "MonitorThreadPool"


        /**
         * Holds weak references, so a pool that is listed here can still be collected.
         */
        val poolSet = HashSet<WeakReference<MonitorThreadPool>>()
    }
}
