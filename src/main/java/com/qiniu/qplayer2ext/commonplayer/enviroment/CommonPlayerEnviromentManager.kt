/*
 * Keeps one active playback environment, picked from the injected map by each playable's
 * environmentType. Before new playable params take effect, onBeforePlayableParamsChange asks the
 * matching environment to authenticate them, and a false return rejects the change. When the type
 * differs from the current one, the old environment is stopped and the service manager gets both
 * environments' service-type sets. The new environment is then bound to the player core, once per
 * name, and started. The current type, the current and last environment and the set of bound names
 * are the only state, and only that method changes them.
 */
package com.qiniu.qplayer2ext.commonplayer.enviroment

import com.qiniu.qplayer2ext.commonplayer.CommonPlayerCore
import com.qiniu.qplayer2ext.commonplayer.ILogicProvider
import com.qiniu.qplayer2ext.commonplayer.data.CommonPlayableParams
import com.qiniu.qplayer2ext.commonplayer.data.CommonVideoParams
import com.qiniu.qplayer2ext.commonplayer.service.CommonPlayerEnvironmentServiceManager

/**
 * @description 环境管理器
 * 负责环境的鉴权、初始化与切换
 */
class CommonPlayerEnviromentManager<T2 : ILogicProvider,
        T3 : CommonPlayableParams,
        T4 : CommonVideoParams>(
    private val mEnviroments: HashMap<String, ICommonPlayerEnvironment<T2, T3, T4>>,
    private val mCommonPlayerEnvironmentServiceManager: CommonPlayerEnvironmentServiceManager<T2, T3, T4>,
    private val mCommonPlayerCore: CommonPlayerCore<T2, T3, T4>
) {
    /**
     * Type key of the active environment, compared with each incoming environmentType to decide
     * whether a switch is needed.
     */
    private var currentEnviromentPlayType: String = ""
    private var currentEnviroment: ICommonPlayerEnvironment<T2, T3, T4>? = null
    private var lastEnviroment: ICommonPlayerEnvironment<T2, T3, T4>? = null

    /**
     * Names from getName, not map keys, of environments already given the player core, so
     * switching back to one does not bind it again.
     */
    private val bindedCoreEnviroments = HashSet<String>()

    internal fun onBeforePlayableParamsChange(playableParams: T3, videoParams: T4?): Boolean {
        val environment = this.getEnvironment(playableParams.environmentType)
        // Returns false when no environment is registered for the type or authentication fails,
        // and no state changes in that case.
        return if (environment != null && environment.authentication(playableParams, videoParams)) {
            /**
             * 未定义或者本次播放参数环境和原先的参数环境不相同
             */
            if (playableParams.environmentType != currentEnviromentPlayType) {
                lastEnviroment = currentEnviroment
                currentEnviromentPlayType = playableParams.environmentType
                currentEnviroment = getEnvironment(currentEnviromentPlayType)

                // The outgoing environment stops before services are reconciled and before the new
                // one starts. On the first switch lastEnviroment is null, so nothing is stopped
                // and null is passed as the old service set.
                lastEnviroment?.stop()

                val lastServices = lastEnviroment?.getServiceTypes()
                val currentServices = currentEnviroment?.getServiceTypes()
                mCommonPlayerEnvironmentServiceManager.onEnviromentChanged(
                    lastServices,
                    currentServices
                )

                // Example: switching a, then b, then a binds a and b once each, and the last
                // switch only starts a.
                currentEnviroment?.let {
                    if (!bindedCoreEnviroments.contains(it.getName())) {
                        currentEnviroment?.bindPlayerCore(mCommonPlayerCore)
                        bindedCoreEnviroments.add(it.getName())
                    }
                    currentEnviroment?.start()
                }

                true
            } else {
                // Same type as before, so the running environment is kept untouched.
                true
            }
        } else {
            false
        }
    }

    internal fun onAfterPlayableParamsChanged(
        playableParams: T3,
        videoParams: T4?
    ) {

    }

    private fun getEnvironment(type: String): ICommonPlayerEnvironment<T2, T3, T4>? {
        return if (mEnviroments.containsKey(type)) {
            mEnviroments[type]
        } else {
            null
        }
    }

    companion object {
        private const val TAG = "CommonPlayerEnviromentManager"
    }
}
