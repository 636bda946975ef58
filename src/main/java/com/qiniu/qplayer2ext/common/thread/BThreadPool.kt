/*
 * Holds process-wide settings and lazily creates the shared pools: a core pool sized by
 * corePoolSize and a risk pool fixed at 4 threads. init sets the sizes, warning thresholds, the
 * reporter and, in the String overload, the comma-separated risky names. BThreadPoolExecutor reads
 * riskThreadName in its constructor, so init must run before executors are created for routing to
 * take effect. tryDiscardCorePool parks the current core pool as the discard pool so the next
 * getCoreThreadPool call builds a fresh one.
 */
package com.qiniu.qplayer2ext.common.thread

import android.text.TextUtils
import android.util.Log
import java.lang.ref.WeakReference
import java.util.concurrent.ExecutorService
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import kotlin.jvm.JvmStatic

const val POOL_NAME_CORE = "BPool"
const val POOL_NAME_DISCARD = "${POOL_NAME_CORE}(discard)"
const val POOL_NAME_RISK = "${POOL_NAME_CORE}(risk)"

class BThreadPool {
    interface PoolReporter {
        fun reportCoreThreadState(params: Map<String, String>)
        fun reportThreadTimeOut(params: Map<String, String>)
    }

    companion object {
        const val TAG = "BThreadPool"
        /**
         * Defaults to 8 and is read when the core pool is first created; init also pushes a new
         * value into a pool that already exists.
         */
        internal var corePoolSize = 8
        internal var warnThreadTime = 60
        internal var warnQueueCount = 8
        /**
         * Set only by the String init overload; while it is null, no executor is routed to the
         * risk pool.
         */
        internal var riskThreadName: List<String>? = null
        internal var mPoolReporter: PoolReporter? = null

        /**
         * The companion's lock makes concurrent first callers share one instance; reset and
         * tryDiscardCorePool take the same lock.
         */
        @Synchronized
        internal fun getCoreThreadPool(): BCoreThreadPool {
            if (mCoreThreadPool == null) {
                mCoreThreadPool = BCoreThreadPool(
                    POOL_NAME_CORE,
                    corePoolSize
                )
            }
            return mCoreThreadPool!!
        }

        private var mCoreThreadPool: BCoreThreadPool? = null

        @Synchronized
        internal fun getRiskThreadPool(): BCoreThreadPool {
            if (mRiskThreadPool == null) {
                mRiskThreadPool = BCoreThreadPool(
                    POOL_NAME_RISK,
                    4
                )
            }
            return mRiskThreadPool!!
        }

        /**
         * Filled only while it is null, so a second discard leaves the current core pool in place.
         */
        internal var mDiscardThreadPool: BCoreThreadPool? = null
        private var mRiskThreadPool: BCoreThreadPool? = null

        @JvmStatic
        fun init(
            corePoolSize: String?,
            warnThreadTime: String?,
            warnQueueCount: String?,
            riskThreadName: String?,
            poolReporter: PoolReporter
        ) {
            mPoolReporter = poolReporter
            Log.i(
                TAG,
                "init corePoolSize:$corePoolSize warnThreadTime:$warnThreadTime " + "warnQueueCount:$warnQueueCount risky_thread_name:$riskThreadName"
            )
            // A null or empty string keeps the current value. A non-numeric string makes toInt
            // throw, after mPoolReporter and any earlier fields have already been set.
            if (!TextUtils.isEmpty(corePoolSize)) {
                this.corePoolSize = corePoolSize!!.toInt()
                mCoreThreadPool?.setCorePoolSize(corePoolSize.toInt())
            }
            if (!TextUtils.isEmpty(warnThreadTime)) {
                this.warnThreadTime = warnThreadTime!!.toInt()
            }
            if (!TextUtils.isEmpty(warnQueueCount)) {
                this.warnQueueCount = warnQueueCount!!.toInt()
            }
            // For example, "a,b" gives [a, b]. Entries are not trimmed, so "a, b" gives "a" and "
            // b". Passing null clears the list.
            this.riskThreadName =
                riskThreadName?.split(",")
        }

        /**
         * Unlike the String overload, this one leaves riskThreadName unchanged and applies the
         * values without any checks.
         */
        @JvmStatic
        fun init(
            corePoolSize: Int,
            warnThreadTime: Int,
            warnQueueCount: Int,
            poolReporter: PoolReporter
        ) {
            mPoolReporter = poolReporter
            this.corePoolSize = corePoolSize
            mCoreThreadPool?.setCorePoolSize(corePoolSize)
            this.warnThreadTime = warnThreadTime
            this.warnQueueCount = warnQueueCount
            Log.i(
                TAG,
                "init corePoolSize:$corePoolSize warnThreadTime:$warnThreadTime warnQueueCount:$warnQueueCount"
            )
        }

        @Synchronized
        internal fun reset() {
            // getCoreThreadPool creates a pool when none exists, so a reset with no pool builds
            // one and shuts it down at once.
            getCoreThreadPool().shutdownNow()
            mCoreThreadPool = null
        }

        @Synchronized
        internal fun tryDiscardCorePool() {
            if (mDiscardThreadPool == null && mCoreThreadPool != null) {
                Log.w(TAG, "discard core pool!")
                // The old pool object stays reachable here so that BThreadPoolExecutor shutdown
                // calls can still reach tasks tagged with their poolId.
                mDiscardThreadPool = mCoreThreadPool
                mDiscardThreadPool!!.changeName(POOL_NAME_DISCARD)
                mCoreThreadPool = null
            }
        }

        @JvmStatic
        fun newSingleThreadExecutor(name: String): ExecutorService {
            val executorService = MonitorThreadPool(
                name, 1, 1, 60, TimeUnit.MILLISECONDS,
                LinkedBlockingQueue()
            )
            // Together with the 60 ms keep-alive above, this lets the lone thread exit when idle,
            // so an unused executor holds no thread.
            executorService.allowCoreThreadTimeOut(true)
            // A weak reference keeps the registry from holding an executor alive. poolSet is
            // shared, so it is mutated under its own lock.
            synchronized(MonitorThreadPool.poolSet) { MonitorThreadPool.poolSet.add(WeakReference(executorService)) }
            return executorService
        }

    }
}
