/*
 * Runs BThreadTask jobs on a monitored executor with an unbounded maximum size and a 60-second
 * keep-alive that also applies to core threads. The constructor registers the pool in the shared
 * weak poolSet. The overridden monitoring hooks log state, send reports through
 * BThreadPool.mPoolReporter, and may give up the core pool or shut down an idle discard pool.
 * Every submitted or queued task must be a BThreadTask, and its poolId lets callers drop one
 * group's queued tasks and interrupt its running ones.
 */
package com.qiniu.qplayer2ext.common.thread

import android.util.Log
import java.lang.ref.WeakReference
import java.util.LinkedList
import java.util.concurrent.LinkedBlockingDeque
import java.util.concurrent.TimeUnit

class BCoreThreadPool constructor(name: String, corePoolSize: Int) : MonitorThreadPool(
    name, corePoolSize, Integer.MAX_VALUE,
    60L, TimeUnit.SECONDS, BLinkedBlockingDeque()
) {

    companion object {
        const val TAG = "BCoreThreadPool"
    }

    /**
     * Idle core threads also end after the 60-second keep-alive. The pool is held only weakly in
     * poolSet, so registering it does not keep it from being collected.
     */
    init {
        allowCoreThreadTimeOut(true)
        //ensure the shared monitor timer is created
        mTimer
        synchronized(poolSet) {
            poolSet.add(WeakReference(this))
        }
    }

    override fun handleTimeOutThread(
        timeoutTaskCount: Int,
        normalTaskCount: Int,
        timeoutTaskMap: HashMap<String, Int>
    ) {
        // Only pools named POOL_NAME_CORE or POOL_NAME_DISCARD react to timeouts, and any other
        // name does nothing here.
        if (name == POOL_NAME_CORE) {
            Log.v(
                TAG,
                "core pool handle timeOutThread:$timeoutTaskCount task timeout and corePoolSize is $corePoolSize"
            )
            // The threshold scales with core size: with corePoolSize 10 the limit is 4.0, so five
            // or more timed-out tasks trigger the discard.
            if (timeoutTaskCount > corePoolSize * 0.4) {
                //discard core pool
                BThreadPool.tryDiscardCorePool()

                var reportMap = HashMap<String, String>().apply {
                    put("report_when", REPORT_WHEN_DISCARD)
                    put("pool_size", poolSize.toString())
                    put("active_count", activeCount.toString())
                    put("queue_size", queue.size.toString())
                }

                // Entries are sorted by descending count so the two groups with the most timed-out
                // tasks are reported; with one entry only the first pair is set, and with none
                // neither is.
                var list = ArrayList(timeoutTaskMap.entries)
                if (list.size > 1) {
                    list.sortWith(Comparator<MutableMap.MutableEntry<String, Int>> { a, b ->
                        b.value.compareTo(a.value)
                    })
                }
                list.let {
                    if (list.size > 0) {
                        reportMap["first_pool_name"] = list[0].key
                        reportMap["first_pool_count"] = list[0].value.toString()
                    }
                    if (list.size > 1) {
                        reportMap["second_pool_name"] = list[1].key
                        reportMap["second_pool_count"] = list[1].value.toString()
                    }
                }
                Log.w(TAG, "report discard core pool:$reportMap")
                BThreadPool.mPoolReporter?.reportCoreThreadState(reportMap)
            }
        } else if (name == POOL_NAME_DISCARD) {
            Log.v(
                TAG,
                "discard pool handle timeOutThread:$timeoutTaskCount task timeout and normalTaskCount is $normalTaskCount"
            )
            // The discard pool is shut down only once it has no normal tasks left, and
            // BThreadPool.mDiscardThreadPool is cleared so the static field no longer points to
            // the stopped pool.
            if (normalTaskCount == 0) {
                //discard pool to idle, Ready to destroy it.
                Log.i(TAG, "shutdown discard pool")
                shutdownNow()
                BThreadPool.mDiscardThreadPool = null
            }
        }
    }

    override fun checkThread() {
        super.checkThread()
        //等待队列超过告警阈值时上报
        if (queue.size > BThreadPool.warnQueueCount) {
            var reportMap = HashMap<String, String>().apply {
                put("report_when", REPORT_WHEN_QUEUE)
                put("pool_name", name)
                put("pool_size", poolSize.toString())
                put("active_count", activeCount.toString())
                put("queue_size", queue.size.toString())
            }
            //运行队列中的线程归类
            var taskCountMap = HashMap<String, Int>()
            // Running tasks are counted per poolName while holding runningTasks' lock; for example
            // tasks from groups A, A and B give {A=2, B=1}, and A is reported first.
            synchronized(runningTasks) {
                var iterator = runningTasks.iterator()
                while (iterator.hasNext()) {
                    val task = iterator.next()
                    var value = taskCountMap[task.poolName]
                    if (value == null) {
                        taskCountMap[task.poolName] = 1
                    } else {
                        taskCountMap[task.poolName] = value + 1
                    }
                }
            }
            var taskList = ArrayList(taskCountMap.entries)
            if (taskList.size > 1) {
                taskList.sortWith(Comparator<MutableMap.MutableEntry<String, Int>> { a, b ->
                    b.value.compareTo(a.value)
                })
            }
            taskList.let {
                if (taskList.size > 0) {
                    reportMap["first_pool_name"] = taskList[0].key
                    reportMap["first_pool_count"] = taskList[0].value.toString()
                }
                if (taskList.size > 1) {
                    reportMap["second_pool_name"] = taskList[1].key
                    reportMap["second_pool_count"] = taskList[1].value.toString()
                }
            }
            Log.w(TAG, "reportCoreThreadState:$reportMap")
            BThreadPool.mPoolReporter?.reportCoreThreadState(reportMap)
        }
    }

    /**
     * Runnables that are not BThreadTask are rejected with IllegalArgumentException before
     * reaching the base executor.
     */
    override fun execute(command: Runnable) {
        if (command is BThreadTask) {
            super.execute(command)
        } else {
            throw IllegalArgumentException("Runnable must is BThreadTask")
        }
    }

    /**
     * 根据poolId移除队列中的任务
     */
    fun stopExecutor(poolId: Int) {
        removeTaskInQueue(poolId)
    }

    /**
     * Unlike stopExecutor, this also interrupts the poolId's running tasks, and it returns the
     * inner runnables of the tasks removed from the queue, not the running ones.
     */
    fun stopExecutorNow(poolId: Int): MutableList<Runnable> {
        val tasks = removeTaskInQueue(poolId)
        stopTaskRunning(poolId)
        return tasks
    }

    /**
     * Synchronized on the pool instance; each matching queued task is removed, and its wrapped
     * runnable, not the BThreadTask itself, is collected.
     */
    @Synchronized
    private fun removeTaskInQueue(poolId: Int): MutableList<Runnable> {
        val iterator = queue.iterator()
        var list = LinkedList<Runnable>()
        while (iterator.hasNext()) {
            val runnable = iterator.next()
            if (runnable is BThreadTask && runnable.poolId == poolId) {
                list.add(runnable.runnable)
                iterator.remove()
            }
        }
        return list
    }

    /**
     * Interrupts each running task of the poolId whose thread is not already interrupted, ignoring
     * SecurityException, and drops it from runningTasks whether or not it had a thread.
     */
    private fun stopTaskRunning(poolId: Int) {
        synchronized(runningTasks) {
            val iterator = runningTasks.iterator()
            while (iterator.hasNext()) {
                val task = iterator.next()
                if (task is BThreadTask && task.poolId == poolId) {
                    task.currentThread?.let {
                        if (!it.isInterrupted) {
                            try {
                                it.interrupt()
                            } catch (e: SecurityException) {
                            }
                        }
                    }
                    iterator.remove()
                }

            }
        }
    }

    /**
     * Renames the worker thread to the task's own name before each run, and a runnable that is not
     * a BThreadTask throws.
     */
    override fun beforeExecute(t: Thread?, r: Runnable?) {
        super.beforeExecute(t, r)
        if (r is BThreadTask) {
            t?.name = r.getThreadName()
        } else {
            throw IllegalArgumentException("Runnable must is BThreadTask")
        }
    }

    //Accepts only BThreadTask; high-priority tasks are refused by offer so they are not queued.
    private class BLinkedBlockingDeque : LinkedBlockingDeque<Runnable>() {
        /**
         * Refusing a high-priority task keeps it out of the queue, and a ThreadPoolExecutor then
         * starts a new thread for it, which the Integer.MAX_VALUE maximum permits.
         */
        override fun offer(r: Runnable): Boolean {
            if (r is BThreadTask) {
                return if (!r.isHighPriority)
                    super.offer(r)
                else
                    false
            } else {
                throw IllegalArgumentException("Runnable must is BThreadTask")
            }
        }

        override fun offer(r: Runnable, timeout: Long, unit: TimeUnit): Boolean {
            if (r is BThreadTask) {
                return if (!r.isHighPriority)
                    super.offer(r, timeout, unit)
                else
                    false
            } else {
                throw IllegalArgumentException("Runnable must is BThreadTask")
            }
        }
    }
}
