package com.qiniu.qplayer2ext.commonplayer

import android.content.Context
import android.view.ViewGroup
import androidx.activity.ComponentActivity
import com.qiniu.qmedia.component.player.QPlayerSetting
import com.qiniu.qplayer2ext.commonplayer.data.CommonPlayableParams
import com.qiniu.qplayer2ext.commonplayer.data.CommonPlayerDataSource
import com.qiniu.qplayer2ext.commonplayer.data.CommonVideoParams
import com.qiniu.qplayer2ext.commonplayer.enviroment.ICommonPlayerEnvironment
import com.qiniu.qplayer2ext.commonplayer.layer.control.ControlPanelConfig
import com.qiniu.qplayer2ext.commonplayer.layer.render.ScreenRenderType
import com.qiniu.qplayer2ext.commonplayer.screen.ICommonPlayerScreenChangedListener
import com.qiniu.qplayer2ext.commonplayer.service.IPlayerServiceOwner

/**
 * 通用播放器配置
 */
class CommonPlayerConfig<
        T1,
        T2 : ILogicProvider,
        T3 : CommonPlayableParams,
        T4 : CommonVideoParams>(
    val playerCoreConfig: CommonPlayerCoreConfig<T2, T3, T4>
) {

    /**
     * 播放核心配置。activity 和 rootContainer 都不为空时才会构造各个 layer
     */
    class CommonPlayerCoreConfig<T2 : ILogicProvider, T3 : CommonPlayableParams, T4 : CommonVideoParams>(
        val context: Context, // 播放器内核使用的上下文
        val playerDataSource: CommonPlayerDataSource<T3, T4>, // 数据源
        val activity: ComponentActivity? = null, // 播放器所在的页面
        val rootContainer: ViewGroup? = null, // 放置各个 layer 的根容器
        val logicProvider: T2? = null, // 逻辑供应者
        val enviroments: HashMap<String, ICommonPlayerEnvironment<T2, T3, T4>> = HashMap(), // 以环境类型为 key
        val serviceOwners: HashMap<String, IPlayerServiceOwner<T2, T3, T4>> = HashMap(), // 以服务名为 key
        val controlContainerConfig: HashMap<String, ControlPanelConfig> = HashMap(), // 以控制面板类型为 key
        val commonPlayerScreenChangedListener: ICommonPlayerScreenChangedListener? = null,
        val toastEnable: Boolean = true,
        val functionWidgetEnable: Boolean = true,
        val controlPanelEnable: Boolean = true,
        val gestureEnable: Boolean = true,
        val screenRenderEnable: Boolean = true,
        val screenRenderType: ScreenRenderType = ScreenRenderType.SURFACE_VIEW,
        val logLevel: QPlayerSetting.LogLevel = QPlayerSetting.LogLevel.INFO,
        val authorId: String = "",
        val decodeType: QPlayerSetting.DecodeType = QPlayerSetting.DecodeType.AUTO,
        val seekMode: QPlayerSetting.SeekMode = QPlayerSetting.SeekMode.NORMAL,
        val startAction: QPlayerSetting.StartAction = QPlayerSetting.StartAction.PLAYING,
        val speed: Float = 1f,
        val seiEnable: Boolean = false,
        val renderRatio: QPlayerSetting.RenderRatio = QPlayerSetting.RenderRatio.AUTO,
        val blindType: QPlayerSetting.BlindType = QPlayerSetting.BlindType.NONE
    )
}
