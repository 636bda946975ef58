/*
 * Assembles one player instance from a core config: the native player context, the service and
 * environment managers, the optional view layers, and the path that turns switch requests into
 * playback. The constructor runs in a fixed order: managers and the video switcher first, then
 * layers, then handler settings, then the switch subscription. A request leaves the video
 * switcher's subject, moves to the main thread, passes the environment manager's veto and reaches
 * the control handler's playMediaModel; the screen handler and control panel then follow it.
 * Screen changes and playback starts both restyle the control panel and the toast container from
 * the current screen type and playable params. release() stops services, releases containers and
 * disposes the subscription.
 */
package com.qiniu.qplayer2ext.commonplayer

import android.content.Context

import com.qiniu.qmedia.component.player.QPlayerContext
import com.qiniu.qplayer2ext.common.rxjava3.into
import com.qiniu.qplayer2ext.common.rxjava3.subscribeBy
import com.qiniu.qplayer2ext.commonplayer.controller.CommonPlayerVideoSwitcher
import com.qiniu.qplayer2ext.commonplayer.controller.ICommonPlayerVideoSwitcher
import com.qiniu.qplayer2ext.commonplayer.data.CommonPlayableParams
import com.qiniu.qplayer2ext.commonplayer.data.CommonPlayerDataSource
import com.qiniu.qplayer2ext.commonplayer.data.CommonVideoParams
import com.qiniu.qplayer2ext.commonplayer.data.DisplayOrientation
import com.qiniu.qplayer2ext.commonplayer.enviroment.CommonPlayerEnviromentManager
import com.qiniu.qplayer2ext.commonplayer.layer.PlayerRootLayer
import com.qiniu.qplayer2ext.commonplayer.layer.control.PlayerControlPanelContainer
import com.qiniu.qplayer2ext.commonplayer.layer.function.PlayerFunctionContainer
import com.qiniu.qplayer2ext.commonplayer.layer.gesture.PlayerGestureLayer
import com.qiniu.qplayer2ext.commonplayer.layer.render.PlayerRenderLayer
import com.qiniu.qplayer2ext.commonplayer.layer.toast.PlayerToastContainer
import com.qiniu.qplayer2ext.commonplayer.screen.CommonPlayerScreenHandler
import com.qiniu.qplayer2ext.commonplayer.screen.ICommonPlayerScreenChangedListener
import com.qiniu.qplayer2ext.commonplayer.screen.ICommonPlayerScreenHandler
import com.qiniu.qplayer2ext.commonplayer.screen.ScreenType
import com.qiniu.qplayer2ext.commonplayer.service.CommonPlayerEnvironmentServiceManager
import com.qiniu.qplayer2ext.commonplayer.service.ICommonPlayerEnvironmentServiceManager
import com.qiniu.qplayer2ext.commonplayer.service.PlayerServiceManager

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.disposables.CompositeDisposable

/**
 * Implements the binder proxy so a binder can receive this core through bindCommonPlayerCore. The
 * generic types fix the logic provider, playable params and video params types shared by every
 * container, manager and switcher built here.
 */
class CommonPlayerCore<T2 : ILogicProvider, T3 : CommonPlayableParams, T4 : CommonVideoParams>(
    coreConfig: CommonPlayerConfig.CommonPlayerCoreConfig<T2, T3, T4>
) : ICommonPlayerCoreBinderProxy<T2, T3, T4> {

    /**
     * Built first in init, because the layers and initPlayerContext both read its render and
     * control handlers.
     */
    val mPlayerContext: QPlayerContext//播放器核心对象

    /**
     * Holds the config's activity, so it is null when the config carries none.
     */
    val mAndroidContext: Context?//当前运行环境的上下文

    var playerFunctionWidgetContainer: PlayerFunctionContainer<T2, T3, T4>? = null//功能组件容器
        /**
         * Assigned only inside initLayers. It stays null when the config turns the widget off or
         * lacks an activity or root container, which is why every use goes through ?.
         */
        private set

    var playerControlPanelContainer: PlayerControlPanelContainer<T2, T3, T4>? = null//控制面板容器
        private set

    var playerToastContainer: PlayerToastContainer? = null//toast显示容器
        private set

    var playerGestureLayer: PlayerGestureLayer? = null//手势容器
        private set

    /**
     * Stays null under the same conditions as the other layers; it is set only when screen
     * rendering is enabled.
     */
    private var playerRenderLayer: PlayerRenderLayer? = null//渲染层

    private var playerRootLayer: PlayerRootLayer? = null//根容器

    /**
     * Null unless both an activity and a root container were given, so callers of
     * getCommonPlayerScreenHandler must handle null.
     */
    private var mCommonPlayerScreenHandler: CommonPlayerScreenHandler<T3, T4>? = null//屏幕切换处理者

    private val playerServiceManager: PlayerServiceManager<T2, T3, T4>

    /**
     * Wraps playerServiceManager together with the config's service owners; the environment
     * manager uses it, and outside callers reach it through its interface getter.
     */
    private val playerEnviromentServiceManager: CommonPlayerEnvironmentServiceManager<T2, T3, T4>

    /**
     * Its onBeforePlayableParamsChange decides whether each switch request actually plays.
     */
    private val commonPlayerEnviromentManager: CommonPlayerEnviromentManager<T2, T3, T4>//播放环境

    val logicProvider: T2?//逻辑供应者

    val mCommonPlayerVideoSwitcher: CommonPlayerVideoSwitcher<T3, T4>//控制器

    /**
     * Owns the switch subscription made in initCommonPlayerController; disposing it in release
     * ends that subscription.
     */
    private val mCompositeDisposable: CompositeDisposable//销毁自动管理

    val playerDataSource: CommonPlayerDataSource<T3, T4>//数据源

    init {
        // When there is no activity, the files-directory path argument falls back to the empty
        // string instead of failing.
        mPlayerContext = QPlayerContext(
            coreConfig.logLevel,
            coreConfig.activity?.getExternalFilesDir(null)?.path ?: "",
            coreConfig.authorId
        )
        mAndroidContext = coreConfig.activity

        // Receives this partly built core; only fields assigned above this line are set at that
        // point.
        playerServiceManager = PlayerServiceManager(this)
        playerEnviromentServiceManager = CommonPlayerEnvironmentServiceManager(
            playerServiceManager,
            coreConfig.serviceOwners
        )
        commonPlayerEnviromentManager = CommonPlayerEnviromentManager(
            coreConfig.enviroments,
            playerEnviromentServiceManager,
            this
        )
        logicProvider = coreConfig.logicProvider
        // Built from the same data source that is stored in playerDataSource below, so both refer
        // to the config's object.
        mCommonPlayerVideoSwitcher = CommonPlayerVideoSwitcher(coreConfig.playerDataSource)
        mCompositeDisposable = CompositeDisposable()
        playerDataSource = coreConfig.playerDataSource

        // Runs before initCommonPlayerController, so the containers and screen handler that the
        // subscription uses are already assigned or known to be absent when the first switch
        // arrives.
        initLayers(coreConfig)

        initPlayerContext(coreConfig)

        initCommonPlayerController()
    }

    /**
     * Copies the playback settings (decode type, seek mode, start action, speed, SEI) and render
     * settings (ratio, blind type) from the config onto the native handlers. The control handler
     * is initialized with coreConfig.context before any setter runs.
     */
    private fun initPlayerContext(coreConfig: CommonPlayerConfig.CommonPlayerCoreConfig<T2, T3, T4>) {
        mPlayerContext.playerControlHandler.apply {
            init(coreConfig.context)
            setDecodeType(coreConfig.decodeType)
            setSeekMode(coreConfig.seekMode)
            setStartAction(
                coreConfig.startAction
            )
            setSpeed(coreConfig.speed)
            setSEIEnable(coreConfig.seiEnable)
        }
        mPlayerContext.playerRenderHandler.apply {
            setRenderRatio(coreConfig.renderRatio)
            setBlindType(coreConfig.blindType)
        }
    }

    private fun initLayers(coreConfig: CommonPlayerConfig.CommonPlayerCoreConfig<T2, T3, T4>) {
        // Without both an activity and a root container, no layer, screen handler or layout
        // listener is created, and every later ?. call on them does nothing.
        if (coreConfig.activity != null && coreConfig.rootContainer != null) {
            //构造根容器
            playerRootLayer = PlayerRootLayer(coreConfig.rootContainer)
            //构造屏幕切换处理者
            mCommonPlayerScreenHandler = CommonPlayerScreenHandler(coreConfig.activity)
            //准备监听切换横竖屏事件
            coreConfig.commonPlayerScreenChangedListener?.run {
                // The caller's listener is registered before the internal one added below.
                mCommonPlayerScreenHandler?.addScreenChangedListener(this)
            }
            // The listener reads the container fields when an event arrives, not when it is
            // registered, so it sees containers created further down in this method.
            mCommonPlayerVideoSwitcher.addVideoPlayEventListener(object :
                ICommonPlayerVideoSwitcher.ICommonVideoPlayEventListener<T3, T4> {
                // Does nothing when the screen handler is absent or reports no current screen
                // type.
                override fun onPlayableParamsStart(playableParams: T3, videoParams: T4) {
                    //根据播放内容的参数，改变控制面板的样式，改变toast的展示方式
                    mCommonPlayerScreenHandler?.getCurrentScreenType()?.apply {
                        //更新控制面板效果
                        playerControlPanelContainer?.switchTo(
                            playableParams.controlPanelType,
                            this,
                            playableParams.displayOrientation
                        )
                        //更新toast展示效果
                        playerToastContainer?.refreshToast(
                            this,
                            playableParams.displayOrientation
                        )
                    }
                }
            })
            mCommonPlayerScreenHandler?.addScreenChangedListener(object :
                ICommonPlayerScreenChangedListener {
                // With no current playable params, it switches to the empty panel type and
                // DisplayOrientation.NONE, so a rotation before the first playback still updates
                // the panel and toasts.
                override fun onScreenTypeChanged(screenType: ScreenType) {
                    //更新控制面板效果
                    playerControlPanelContainer?.switchTo(
                        mCommonPlayerVideoSwitcher.getCurrentPlayableParams()?.controlPanelType
                            ?: "",
                        screenType,
                        mCommonPlayerVideoSwitcher.getCurrentPlayableParams()?.displayOrientation
                            ?: DisplayOrientation.NONE
                    )
                    //更新toast展示效果
                    playerToastContainer?.refreshToast(
                        screenType,
                        mCommonPlayerVideoSwitcher.getCurrentPlayableParams()?.displayOrientation
                            ?: DisplayOrientation.NONE
                    )
                }

            })
            // Layers are added in this order: toast, function widgets, control panel, gesture,
            // render. Each is added at index 0, so each one goes to the position of the layer
            // added before it.
            if (coreConfig.toastEnable) {
                val playerToastContainer = PlayerToastContainer(coreConfig.activity)
                playerRootLayer?.addLayer(playerToastContainer, 0)
                this.playerToastContainer = playerToastContainer
            }
            if (coreConfig.functionWidgetEnable) {
                val playerFunctionWidgetContainer =
                    PlayerFunctionContainer(coreConfig.activity, this)
                playerRootLayer?.addLayer(playerFunctionWidgetContainer, 0)
                this.playerFunctionWidgetContainer = playerFunctionWidgetContainer
            }
            if (coreConfig.controlPanelEnable) {
                val playerControlPanelContainer =
                    PlayerControlPanelContainer(
                        coreConfig.controlContainerConfig,
                        coreConfig.activity,
                        this
                    )
                playerRootLayer?.addLayer(playerControlPanelContainer, 0)
                this.playerControlPanelContainer = playerControlPanelContainer
            }
            if (coreConfig.gestureEnable) {
                val playerGestureLayer =
                    PlayerGestureLayer(coreConfig.activity)
                playerRootLayer?.addLayer(playerGestureLayer, 0)
                this.playerGestureLayer = playerGestureLayer
            }
            // The render layer is given the render handler, so video output is drawn into this
            // view only when it is enabled.
            if (coreConfig.screenRenderEnable) {
                val playerRenderLayer =
                    PlayerRenderLayer(
                        coreConfig.activity,
                        mPlayerContext.playerRenderHandler,
                        coreConfig.screenRenderType
                    )
                playerRootLayer?.addLayer(playerRenderLayer, 0)
                this.playerRenderLayer = playerRenderLayer
            }
        }
    }

    /**
     * Hands the core to the binder, which does the actual binding.
     */
    override fun bindCommonPlayerCore(playerCoreBinder: ICommonPlayerCoreBinder<T2, T3, T4>) {
        playerCoreBinder.bindPlayerCore(this)
    }

    /**
     * Exposes the manager through its interface type, keeping the concrete class private.
     */
    fun getPlayerEnviromentServiceManager(): ICommonPlayerEnvironmentServiceManager<T2, T3, T4> {
        return playerEnviromentServiceManager
    }

    /**
     * Disposing ends the switch subscription, so later switches no longer start playback. The
     * disposable cannot take new subscriptions afterwards, so call this once, at the end of the
     * core's life. Services get their stop first, while the layers they may use still stand.
     */
    fun release() {
        // Screen listeners are released first, so rotations during teardown no longer restyle
        // containers that are about to be released.
        mCommonPlayerScreenHandler?.release()
        playerEnviromentServiceManager.stop()
        // Runs after the environment service manager's stop, which wraps this manager.
        playerServiceManager.release()
        playerFunctionWidgetContainer?.release()
        playerControlPanelContainer?.release()
        playerToastContainer?.release()
        // Last step: no new switch reaches playMediaModel once the containers are gone.
        mCompositeDisposable.dispose()
    }

    private fun initCommonPlayerController() {
        // The switcher follows the native player's state changes from here on.
        mPlayerContext.playerControlHandler.addPlayerStateChangeListener(
            mCommonPlayerVideoSwitcher
        )
        // Events may come from any thread. observeOn keeps the view and player calls below on the
        // Android main thread.
        mCommonPlayerVideoSwitcher.switchPlayableParamsSubject
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeBy {
                onNext {
                    // If the environment manager returns false, the request is dropped: nothing
                    // plays and the screen handler and panel stay unchanged.
                    if (commonPlayerEnviromentManager.onBeforePlayableParamsChange(
                            it,
                            mCommonPlayerVideoSwitcher.getSwitchVideoParams()
                        )
                    ) {
                        // For example, params with startPos 0 start the media model from its
                        // start. The screen handler and panel update only after this call is made.
                        mPlayerContext.playerControlHandler.playMediaModel(
                            it.mediaModel,
                            it.startPos
                        )
                        mCommonPlayerScreenHandler?.onPlayableParamsChanged(it)
                        // Falls back to ScreenType.NONE when there is no screen handler.
                        playerControlPanelContainer?.switchTo(
                            it.controlPanelType,
                            mCommonPlayerScreenHandler?.getCurrentScreenType()
                                ?: ScreenType.NONE,
                            it.displayOrientation
                        )
                    }
                }
                // Errors are consumed without action. Under Rx rules an error also ends this
                // subscription, so later switch requests are not received.
                onError {}
            }
            .into(mCompositeDisposable)
    }

    /**
     * Returns the interface type, or null when initLayers skipped creating the handler.
     */
    fun getCommonPlayerScreenHandler(): ICommonPlayerScreenHandler? {
        return mCommonPlayerScreenHandler
    }
}
