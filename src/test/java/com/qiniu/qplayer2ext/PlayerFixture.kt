package com.qiniu.qplayer2ext

import android.os.Looper
import android.widget.FrameLayout
import androidx.activity.ComponentActivity
import com.qiniu.qmedia.component.player.QMediaModel
import com.qiniu.qmedia.component.player.QPlayerControlHandler
import com.qiniu.qplayer2ext.commonplayer.CommonPlayer
import com.qiniu.qplayer2ext.commonplayer.CommonPlayerConfig
import com.qiniu.qplayer2ext.commonplayer.CommonPlayerCore
import com.qiniu.qplayer2ext.commonplayer.ILogicProvider
import com.qiniu.qplayer2ext.commonplayer.data.CommonPlayableParams
import com.qiniu.qplayer2ext.commonplayer.data.CommonPlayerDataSource
import com.qiniu.qplayer2ext.commonplayer.data.CommonVideoParams
import com.qiniu.qplayer2ext.commonplayer.data.DisplayOrientation
import com.qiniu.qplayer2ext.commonplayer.enviroment.ICommonPlayerEnvironment
import com.qiniu.qplayer2ext.commonplayer.layer.control.ControlPanelConfig
import com.qiniu.qplayer2ext.commonplayer.layer.render.ScreenRenderType
import com.qiniu.qplayer2ext.commonplayer.screen.ICommonPlayerScreenChangedListener
import com.qiniu.qplayer2ext.commonplayer.service.IPlayerServiceOwner
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import java.time.Duration

typealias P = CommonPlayableParams
typealias V = CommonVideoParams
typealias Core = CommonPlayerCore<ILogicProvider, P, V>

const val ENV = "env"

fun playable(
    url: String,
    durationMs: Long = 1000,
    environmentType: String = ENV,
    controlPanelType: String = "",
    displayOrientation: DisplayOrientation = DisplayOrientation.LANDSCAPE,
    startPos: Long = 0
) = CommonPlayableParams(QMediaModel(url, durationMs), controlPanelType, displayOrientation, environmentType, startPos)

/** Runs the main looper for the given time, as the player's posts and the engine's clock need. */
fun idle(ms: Long = 0) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

/** An environment that accepts what `accept` allows and records what is done to it. */
open class TestEnvironment(
    private val name: String,
    private val services: Set<String> = emptySet(),
    private val accept: (P) -> Boolean = { true }
) : ICommonPlayerEnvironment<ILogicProvider, P, V> {
    val events = ArrayList<String>()
    var core: Core? = null
    override fun getName() = name
    override fun getServiceTypes() = services
    override fun authentication(playableParams: P, videoParams: V?) = accept(playableParams)
    override fun start() { events.add("start") }
    override fun stop() { events.add("stop") }
    override fun bindPlayerCore(playerCore: Core) { events.add("bind"); core = playerCore }
}

/**
 * Builds a CommonPlayer as the example does: an activity, a FrameLayout of its own as the root
 * container, every layer on, a data source, environments, service owners and panel configs.
 */
class PlayerFixture(
    videos: List<Pair<Long, List<P>>> = listOf(1L to listOf(playable("v1")), 2L to listOf(playable("v2"))),
    environments: Map<String, ICommonPlayerEnvironment<ILogicProvider, P, V>> = mapOf(ENV to TestEnvironment(ENV)),
    serviceOwners: Map<String, IPlayerServiceOwner<ILogicProvider, P, V>> = emptyMap(),
    panels: Map<String, ControlPanelConfig> = emptyMap(),
    screenListener: ICommonPlayerScreenChangedListener? = null,
    screenRenderType: ScreenRenderType = ScreenRenderType.SURFACE_VIEW,
    coreConfig: (CommonPlayerConfig.CommonPlayerCoreConfig<ILogicProvider, P, V>) -> CommonPlayerConfig.CommonPlayerCoreConfig<ILogicProvider, P, V> = { it }
) {
    val activity: ComponentActivity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
    val container = FrameLayout(activity).also { activity.setContentView(it) }
    val dataSource = CommonPlayerDataSource.DataSourceBuilder<P, V>().apply {
        videos.forEach { (id, list) -> addVideo(CommonVideoParams(id), list) }
    }.build()
    val player = CommonPlayer(
        CommonPlayerConfig<Unit, ILogicProvider, P, V>(
            coreConfig(
                CommonPlayerConfig.CommonPlayerCoreConfig(
                    context = activity.applicationContext,
                    playerDataSource = dataSource,
                    activity = activity,
                    rootContainer = container,
                    enviroments = HashMap(environments),
                    serviceOwners = HashMap(serviceOwners),
                    controlContainerConfig = HashMap(panels),
                    commonPlayerScreenChangedListener = screenListener,
                    screenRenderType = screenRenderType
                )
            )
        )
    )

    @Suppress("UNCHECKED_CAST")
    val core: Core = CommonPlayer::class.java.getDeclaredField("mPlayerCore")
        .apply { isAccessible = true }.get(player) as Core

    val engine: QPlayerControlHandler get() = core.mPlayerContext.playerControlHandler
    val switcher get() = core.mCommonPlayerVideoSwitcher
}
