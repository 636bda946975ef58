/*
 * Wraps a runnable with its executor's id, task number and priority; for example, name "net",
 * poolId 3, task 7 gives "net(3)-thread-7".
 */
package com.qiniu.qplayer2ext.common.thread

class BThreadTask(val poolId: Int, poolName: String,
                  private val taskNum: Int, runnable: Runnable,
                  val isHighPriority: Boolean)
    : MonitorThreadTask(runnable, poolName) {

    fun getThreadName(): String {
        return "${poolName}($poolId)-thread-$taskNum"
    }
}
