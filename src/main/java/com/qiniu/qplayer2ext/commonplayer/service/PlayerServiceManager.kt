/*
 * Keeps one running player service per service class, keyed by the class name, and hands those
 * instances to client objects. startService builds an instance by reflection, wires it to the
 * player core and calls onStart. bindService starts the service first when needed, then attaches
 * the client. unbindService stops a service once its last client leaves, unless the service is
 * persistent. stopService notifies the clients, then calls onStop. While release runs, every
 * start, bind, unbind and stop call returns without acting.
 */
package com.qiniu.qplayer2ext.commonplayer.service

import android.util.Log
import com.qiniu.qplayer2ext.commonplayer.ICommonPlayerCoreBinderProxy
import com.qiniu.qplayer2ext.commonplayer.ILogicProvider
import com.qiniu.qplayer2ext.commonplayer.data.CommonPlayableParams
import com.qiniu.qplayer2ext.commonplayer.data.CommonVideoParams

/**
 * service 管理器，infra 包内实现，app 内需要使用 service，则从该 manager 中获取
 */
class PlayerServiceManager <T2 : ILogicProvider, T3: CommonPlayableParams, T4: CommonVideoParams>(
        private val mPlayerCoreBinderProxy: ICommonPlayerCoreBinderProxy<T2, T3, T4>
) : IPlayerServiceManager <T2, T3, T4>{

    companion object {
        const val TAG = "PlayerServiceManager"

    }

    /**
     * The key is descriptor.id, the service class name, so two descriptors for the same class
     * share one record and one instance.
     */
    private val mServiceRecordsById : MutableMap<String, PlayerServiceRecord> = HashMap(16)

    // 正在执行 release 时，不允许进行 service 的增删操作
    private var mHandlingRelease = false

    /**
     * 启动 service
     */
    override fun startService(descriptor: ServiceDescriptor<*, T2, T3, T4>) {
        Log.i(TAG, "start service: {descriptor=$descriptor}")
        if (mHandlingRelease) {
            Log.i(TAG, "handling release now, do nothing!!!")
            return
        }

        var record = findServiceRecord(descriptor)
        if (record != null) {
            Log.w(TAG, "service is already started, do nothing")
            return
        }

        // 开始创建 service
        val service: IPlayerService<T2, T3, T4> = this.createPlayerService(descriptor)
        // The config is read only after the instance exists and is bound to the player core, so
        // serviceConfig() may depend on that binding.
        val config : ServiceConfig = service.serviceConfig()
        record = PlayerServiceRecord().apply {
            isPersistent = config.isPersistent || isCoreService
            instance = service
        }
        // onStart runs before the record is stored, so lookups made during onStart do not yet see
        // this service.
        record.instance!!.onStart()
        mServiceRecordsById[descriptor.id!!] = record

    }

    /**
     * 绑定指定 Descriptor 的Service，service 将被自动创建
     */
    override fun <T : IPlayerService<T2, T3, T4>> bindService(
        descriptor: ServiceDescriptor<T, T2, T3, T4>,
        client: Client<T, T2, T3, T4>
    ) {
        bindService(descriptor, client, true)
    }

    /**
     * 绑定指定 Descriptor 的Service，当service 没跑起来的时候，可以选择立即自动创建 service，或放弃绑定
     */
    override fun <T : IPlayerService<T2, T3, T4>> bindService(
        descriptor: ServiceDescriptor<T, T2, T3, T4>,
        client: Client<T, T2, T3, T4>,
        autoCreate: Boolean
    ) {
        if (mHandlingRelease) {
            Log.i(TAG, "handling release now, do nothing!!!")
            return
        }

        // Example: the first bind for a class with autoCreate true creates and starts the service,
        // then attaches the client; a later bind reuses that record and instance.
        var record = if (this.isPlayerServiceStarted(descriptor)) {
            this.findServiceRecord(descriptor)!!
        } else {
            if (!autoCreate) {
                Log.e(TAG, "service do not created, and autoCreate is false, bind failed")
                return
            } else {
                Log.i(TAG, "service do not created, create it first")
            }
            // The release check has already passed above, so startService stores a record here and
            // the lookup that follows finds it; a creation failure is thrown as a RuntimeException
            // before that lookup.
            this.startService(descriptor)
            this.findServiceRecord(descriptor)!!
        }

        // Duplicates are skipped so that one unbindService call fully detaches a client.
        if (!record.clients.contains(client)) { // 添加client
            record.clients.add(client)
        }

        // 绑定 service 到 client
        client.service = record.instance as T?
    }

    override fun unbindService(
        descriptor: ServiceDescriptor<*, T2, T3, T4>,
        client: Client<*, T2, T3, T4>
    ) {
        if (mHandlingRelease) {
            Log.i(TAG, "handling release now, do nothing!!!")
            return
        }

        // 找到 record，删除 client ，且判断是否真的需要 stop service
        val record = this.findServiceRecord(descriptor)
        if (record == null) {
            Log.w(TAG, "service($descriptor) do not started")
            return
        }

        record.clients.remove(client)
        // Example: with two clients bound, the first unbind leaves the service running; the second
        // stops it unless the record is persistent.
        if (record.clients.isEmpty()) {
            // service 无 client，且该 service 不是长期的，则会自动被 stop
            if (!record.isPersistent) {
                this.stopService(descriptor)
            }
        }

    }

    /**
     * 停止指定 Descriptor 的 service，并通知所有该 service 绑定的 client（默认会将其 service 引用置空）
     */
    override fun stopService(descriptor: ServiceDescriptor<*, T2, T3, T4>) {
        Log.i(TAG, "stop service: {descriptor=$descriptor}")
        if (mHandlingRelease) {
            Log.i(TAG, "handling release now, do nothing!!!")
            return
        }

        // 找到service，并置空
        val record = this.findServiceRecord(descriptor)
        if (record == null) {
            Log.w(TAG, "service($descriptor) do not started")
            return
        }

        // 清空关联bind的client
        record.clients.forEach {
            it.onPlayerServiceStop() // 由 client 子类重写该方法，而非注册回调
        }

        record.instance?.onStop()

        // 删除service
        val id = descriptor.id
        // Once the record is gone, the next start or bind for this class builds a fresh instance.
        mServiceRecordsById.remove(id)

    }

    /**
     * 置空所有 service record
     */
    override fun release() {
        // Setting the flag makes any start, bind, unbind or stop issued from inside onStop return
        // early, so the map is not changed while it is being iterated; clients are not notified
        // here.
        mHandlingRelease = true
        // stop 所有 service
        mServiceRecordsById.forEach() {
            it.value.instance?.onStop()
        }

        mServiceRecordsById.clear()
        mHandlingRelease = false
    }

    /**
     * 查找指定 service 的PlayerServiceRecord
     */
    private fun findServiceRecord(descriptor: ServiceDescriptor<*, T2, T3, T4>): PlayerServiceRecord? {
        // A descriptor must carry a class, or this throws a NullPointerException.
        val id = descriptor.id!!
        return mServiceRecordsById[id]
    }

    @Suppress("UNCHECKED_CAST")
    private fun createPlayerService(descriptor: ServiceDescriptor<*, T2, T3, T4>) : IPlayerService<T2, T3, T4> {
        return try {
            // The service class needs a public no-argument constructor; any reflection or cast
            // failure is rethrown as a RuntimeException.
            val c = descriptor.clazz!!.getConstructor()
            val instance = c.newInstance() as IPlayerService<T2, T3, T4>
            mPlayerCoreBinderProxy.bindCommonPlayerCore(instance)
            instance
        } catch (e: Exception) {
            throw RuntimeException("create service error", e)
        }
    }

    /**
     * 该 Descriptor 的 service 是否已启动
     */
    private fun isPlayerServiceStarted(descriptor: ServiceDescriptor<*, T2, T3, T4>) : Boolean {
        val id = descriptor.id
        return mServiceRecordsById.containsKey(id)
    }

    private inner class PlayerServiceRecord {
        // service 类
        var instance: IPlayerService<T2, T3, T4>? = null
        // core Service 类型，判断指定功能的 service 是 core service 还是 附件 service
        var isCoreService: Boolean = false
        // 该 service 是否需要常驻，常驻的 service 在没有 bind 的 client 时也不会被 stop
        var isPersistent: Boolean = false
        // 与该 service 绑定的 client列表
        var clients: MutableList<Client<*, T2, T3, T4>> = ArrayList(2)
    }

    /**
     * bindService fills service, and onPlayerServiceStop clears it; subclasses that override the
     * callback take over that clearing.
     */
    open class Client<T : IPlayerService<T2, T3, T4>, T2 : ILogicProvider, T3: CommonPlayableParams, T4: CommonVideoParams> {
        var service : T? = null

        open fun onPlayerServiceStop() {
            service = null
        }
    }

    /**
     * Built only through obtain, and its id is derived from the class name, so the descriptor
     * holds no state apart from the class.
     */
    class ServiceDescriptor<T : IPlayerService<T2, T3, T4>, T2 : ILogicProvider, T3: CommonPlayableParams, T4: CommonVideoParams> private constructor() {

        var clazz : Class<out T>? = null
            private set

        val id : String? get() = clazz?.name

        companion object {

            @JvmStatic
            fun <T : IPlayerService<T2, T3, T4>, T2 : ILogicProvider, T3: CommonPlayableParams, T4: CommonVideoParams> obtain(clazz: Class<out T>): ServiceDescriptor<T, T2, T3, T4> =
                ServiceDescriptor<T, T2, T3, T4>().apply {
                    this.clazz = clazz
                }
        }

        override fun toString(): String {
            return id ?: super.toString()
        }
    }



    /**
     * Built only through obtain; isPersistent keeps the service running after its last client
     * unbinds.
     */
    class ServiceConfig private constructor() {

        var isPersistent: Boolean = false
            private set

        companion object {

            @JvmStatic
            fun obtain(isPersistent: Boolean): ServiceConfig {
                return ServiceConfig().apply {
                    this.isPersistent = isPersistent
                }
            }

        }
    }

}
