/*
 * Wraps a Runnable with the start time, thread and report flag that the monitoring pool fills in.
 */
package com.qiniu.qplayer2ext.common.thread

/**
 * 带监控信息的Runnable
 */
open class MonitorThreadTask(val runnable: Runnable, val poolName: String) : Runnable {
    var startTime: Long = 0
    var currentThread: Thread? = null
    var hasReported = false

    override fun run() {
        runnable.run()
    }
}
