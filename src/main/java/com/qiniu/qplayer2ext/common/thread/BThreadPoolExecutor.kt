/*
 * An ExecutorService that owns no threads. Each execute call wraps the command in a BThreadTask
 * tagged with this instance's poolId and a running task number, then submits it to a shared
 * BThreadPool pool. The task goes to the risk pool if the name was listed at construction, and to
 * the core pool otherwise. shutdown and shutdownNow move state from normal through shutdown to
 * terminated and hand poolId to the pool used for submission. Non-risky executors also hand it to
 * the discard pool.
 */
package com.qiniu.qplayer2ext.common.thread

import android.util.Log
import java.util.concurrent.AbstractExecutorService
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger

class BThreadPoolExecutor(private val name: String) : AbstractExecutorService() {
    companion object {
        private const val TAG = "BThreadPoolExecutor"

        private const val STATE_NORMAL = 0
        private const val STATE_SHUTDOWN = 1
        private const val STATE_TERMINATED = 2

        /**
         * Shared by all instances, so each executor gets a distinct poolId starting at 1.
         */
        private val poolNum = AtomicInteger(0)
    }

    private val poolId: Int = poolNum.incrementAndGet()
    /**
     * Counts per executor; the first task is numbered 1.
     */
    private val taskNum = AtomicInteger(0)
    private var isHighPriority = false
    private var isRisky = false
    @Volatile
    private var state = STATE_NORMAL

    /**
     * The check is made once and matches the whole name against each list entry, so a later init
     * does not reroute existing executors.
     */
    init {
        val riskThreadName = BThreadPool.riskThreadName
        if (riskThreadName != null && riskThreadName.contains(name)) {
            Log.w(TAG, "BThreadPoolExecutor:$name is risky!!!")
            isRisky = true
        }
    }

    /**
     * The flag is copied into each BThreadTask when it is created, so a change affects only tasks
     * submitted afterwards.
     */
    fun highPriority(value: Boolean): BThreadPoolExecutor {
        isHighPriority = value
        return this
    }

    override fun execute(command: Runnable) {
        // Once shutdown has begun, commands are dropped with a log line instead of throwing.
        if (state != STATE_NORMAL) {
            Log.w(TAG, "execute skipped, state=$state")
            return
        }
        val task = BThreadTask(poolId, name, taskNum.incrementAndGet(), command, isHighPriority)
        if (isRisky) {
            BThreadPool.getRiskThreadPool().execute(task)
        } else {
            BThreadPool.getCoreThreadPool().execute(task)
        }
    }

    override fun shutdown() {
        Log.i(TAG, "$name-${poolId} shutdown")
        state = STATE_SHUTDOWN

        if (isRisky) {
            BThreadPool.getRiskThreadPool().stopExecutor(poolId)
        } else {
            BThreadPool.getCoreThreadPool().stopExecutor(poolId)
            // Tasks submitted before a discard may sit in the discard pool, so they are stopped
            // there too.
            BThreadPool.mDiscardThreadPool?.stopExecutorNow(poolId)
        }
        state = STATE_TERMINATED
    }

    override fun shutdownNow(): MutableList<Runnable> {
        Log.i(TAG, "$name-${poolId} shutdownNow")
        state = STATE_SHUTDOWN
        val reList = if (isRisky) {
            BThreadPool.getRiskThreadPool().stopExecutorNow(poolId)
        } else {
            // Runnables returned by the core and discard pools are merged into one list.
            BThreadPool.getCoreThreadPool().stopExecutorNow(poolId).also {
                BThreadPool.mDiscardThreadPool?.stopExecutorNow(poolId)?.let { backupList ->
                    it.addAll(backupList)
                }
            }
        }
        state = STATE_TERMINATED
        return reList
    }

    override fun isShutdown(): Boolean {
        return state >= STATE_SHUTDOWN
    }

    override fun isTerminated(): Boolean {
        return state >= STATE_TERMINATED
    }

    override fun awaitTermination(timeout: Long, unit: TimeUnit): Boolean {
        throw UnsupportedOperationException("BThreadPoolExecutor not support awaitTermination")
    }
}
