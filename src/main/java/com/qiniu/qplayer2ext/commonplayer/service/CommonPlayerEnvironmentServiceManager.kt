/*
 * Starts and stops player services grouped by environment tags. Each tag is looked up in the owner
 * map given at construction, and that owner receives the shared service manager. On an environment
 * change only the differing tags are touched, and the new tag set is recorded so stop can later
 * shut down the whole current environment. Tags without a matching owner are skipped silently.
 */
package com.qiniu.qplayer2ext.commonplayer.service

import com.qiniu.qplayer2ext.commonplayer.ILogicProvider
import com.qiniu.qplayer2ext.commonplayer.data.CommonPlayableParams
import com.qiniu.qplayer2ext.commonplayer.data.CommonVideoParams

class CommonPlayerEnvironmentServiceManager<T2 : ILogicProvider, T3 : CommonPlayableParams, T4: CommonVideoParams>(
    private val mPlayerServiceManager: IPlayerServiceManager<T2, T3, T4>,
    private val mPlayerServiceOwners: HashMap<String, IPlayerServiceOwner<T2, T3, T4>>
) : ICommonPlayerEnvironmentServiceManager<T2, T3, T4> {
    private var mCurrentServiceTags: Set<String> = HashSet()

    internal fun start() {

    }

    /**
     * Stops every service of the current environment; the recorded tag set is left as it is.
     */
    internal fun stop() {
        stopServices(mCurrentServiceTags)
    }

    /**
     * Example: old {a,b} and new {b,c} give intersection {b}, so a is stopped, then c is started,
     * and b keeps running untouched. A null old set stops nothing; a null new set stops every old
     * tag. Stopping runs before starting.
     */
    internal fun onEnviromentChanged(oldEnviromentServiceTags: Set<String>?, newEnviromentServiceTags: Set<String>?) {
        var startServiceNames = newEnviromentServiceTags ?: HashSet()
        var stopServiceNames = oldEnviromentServiceTags ?: HashSet()

        // 获取服务交集
        val intersectServiceNames = stopServiceNames.intersect(startServiceNames)

        // 获取旧环境中需要停止的服务
        stopServiceNames = stopServiceNames.subtract(intersectServiceNames)

        // 获取新环境中需要开启的服务
        startServiceNames = startServiceNames.subtract(intersectServiceNames)

        mCurrentServiceTags = newEnviromentServiceTags ?: HashSet()

        // 停止、释放老环境的服务
        stopServices(stopServiceNames)

        // 开启新环境的服务
        startServices(startServiceNames)
    }

    /**
     * Returns null when no owner has this name; otherwise the owner's service is returned as
     * whatever type the caller asks for, without a check here.
     */
    override fun <T> getPlayerService(ownerName: String): T? {
        return getPlayerServiceOwner(ownerName)?.service<T?>()
    }

    private fun stopServices(tags: Set<String>) {
        tags.forEach {
            // 停止、释放该服务
            getPlayerServiceOwner(it)?.stop(mPlayerServiceManager)
        }
    }

    private fun startServices(tags: Set<String>) {
        tags.forEach {
            // 开启该服务
            getPlayerServiceOwner(it)?.start(mPlayerServiceManager)
        }
    }

    private fun getPlayerServiceOwner(name: String): IPlayerServiceOwner<T2, T3, T4>? {
        return mPlayerServiceOwners[name]
    }
}
