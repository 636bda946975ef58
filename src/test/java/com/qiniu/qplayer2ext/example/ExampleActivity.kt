/*
 * Example activity that puts the player into its own FrameLayout. It builds a data source with two
 * videos, one control panel configuration used in half and full screen, and one environment that
 * switches to the next video when the current one completes, so the two videos play in turn.
 * TitleWidget is a panel widget that shows the current playable's URL. The container must be the
 * content view before CommonPlayer is built, because the player adds its layers to that container;
 * the loop after construction logs them.
 */
package com.qiniu.qplayer2ext.example

import android.content.Context
import android.os.Bundle
import android.util.AttributeSet
import android.util.Log
import android.widget.FrameLayout
import android.widget.TextView
import androidx.activity.ComponentActivity
import com.qiniu.qmedia.component.player.QMediaModel
import com.qiniu.qplayer2ext.R
import com.qiniu.qplayer2ext.commonplayer.CommonPlayer
import com.qiniu.qplayer2ext.commonplayer.CommonPlayerConfig
import com.qiniu.qplayer2ext.commonplayer.CommonPlayerCore
import com.qiniu.qplayer2ext.commonplayer.ILogicProvider
import com.qiniu.qplayer2ext.commonplayer.controller.ICommonPlayerVideoSwitcher
import com.qiniu.qplayer2ext.commonplayer.data.CommonPlayableParams
import com.qiniu.qplayer2ext.commonplayer.data.CommonPlayerDataSource
import com.qiniu.qplayer2ext.commonplayer.data.CommonVideoParams
import com.qiniu.qplayer2ext.commonplayer.data.DisplayOrientation
import com.qiniu.qplayer2ext.commonplayer.enviroment.ICommonPlayerEnvironment
import com.qiniu.qplayer2ext.commonplayer.layer.control.ControlPanelConfig
import com.qiniu.qplayer2ext.commonplayer.layer.control.ControlPanelConfigElement
import com.qiniu.qplayer2ext.commonplayer.layer.control.IControlWidget
import com.qiniu.qplayer2ext.commonplayer.screen.ScreenType

typealias ExampleCore = CommonPlayerCore<ILogicProvider, CommonPlayableParams, CommonVideoParams>

/**
 * What an app does to put the player into one of its screens: a FrameLayout of its own holds every
 * layer, and two videos of one environment play one after the other.
 */
class ExampleActivity : ComponentActivity() {
    // Root for every layer the player adds; the example test expects five children.
    lateinit var container: FrameLayout
    lateinit var player: CommonPlayer<Unit, ILogicProvider, CommonPlayableParams, CommonVideoParams>

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        container = FrameLayout(this)
        setContentView(container)
        // Video ids 1 and 2, with one playable each; switchVideo and the playlist environment
        // refer to these ids.
        val dataSource = CommonPlayerDataSource.DataSourceBuilder<CommonPlayableParams, CommonVideoParams>()
            .addVideo(CommonVideoParams(1), listOf(video("first.mp4")))
            .addVideo(CommonVideoParams(2), listOf(video("second.mp4")))
            .build()
        val panel = ControlPanelConfig(
            PANEL, listOf(
                ControlPanelConfigElement(
                    R.layout.example_control_panel,
                    arrayListOf(ScreenType.HALF_SCREEN, ScreenType.FULL_SCREEN),
                    DisplayOrientation.LANDSCAPE
                )
            )
        )
        // The keys of the enviroments and controlContainerConfig maps must match the environment
        // and panel names each playable carries, because that is how a playable is matched to
        // them.
        player = CommonPlayer(
            CommonPlayerConfig(
                CommonPlayerConfig.CommonPlayerCoreConfig(
                    context = applicationContext,
                    playerDataSource = dataSource,
                    activity = this,
                    rootContainer = container,
                    enviroments = hashMapOf(ENVIRONMENT to PlaylistEnvironment()),
                    controlContainerConfig = hashMapOf(PANEL to panel)
                )
            )
        )
        for (i in 0 until container.childCount) {
            Log.i(TAG, "layer $i: ${container.getChildAt(i).javaClass.simpleName}")
        }
        val switcher = player.getPlayerVideoSwitcher()
        // Logs the current id each time the switcher's subject emits a video switch.
        switcher.switchVideoIdSubject.subscribe { Log.i(TAG, "current video id: ${switcher.getCurrentVideoId()}") }
        switcher.switchVideo(1)
    }

    override fun onDestroy() {
        // The player is released before the activity finishes being destroyed; the example test
        // expects a final STOPPED state for the video that was playing.
        player.release()
        super.onDestroy()
    }

    // Every playable names PANEL, landscape display and ENVIRONMENT, which tie it to the panel
    // configuration and to PlaylistEnvironment.
    private fun video(url: String) = CommonPlayableParams(
        QMediaModel(url, 3000), PANEL, DisplayOrientation.LANDSCAPE, ENVIRONMENT, 0
    )

    /** Plays the next video when one completes. */
    class PlaylistEnvironment : ICommonPlayerEnvironment<ILogicProvider, CommonPlayableParams, CommonVideoParams> {
        override fun getName() = ENVIRONMENT
        override fun getServiceTypes() = emptySet<String>()
        // Every playable passes authentication, whatever its parameters.
        override fun authentication(playableParams: CommonPlayableParams, videoParams: CommonVideoParams?) = true
        override fun start() = Unit
        override fun stop() = Unit
        // Attaching the listener here, once the core is bound, means each completed video leads
        // straight to switchNextVideo, so video 1 is followed by video 2.
        override fun bindPlayerCore(playerCore: ExampleCore) {
            val switcher = playerCore.mCommonPlayerVideoSwitcher
            switcher.addVideoPlayEventListener(object :
                ICommonPlayerVideoSwitcher.ICommonVideoPlayEventListener<CommonPlayableParams, CommonVideoParams> {
                override fun onVideoParamsCompleted(videoParams: CommonVideoParams) {
                    switcher.switchNextVideo()
                }
            })
        }
    }

    /** The control panel's one widget: it shows what plays. */
    class TitleWidget(context: Context, attrs: AttributeSet?) : TextView(context, attrs),
        IControlWidget<ILogicProvider, CommonPlayableParams, CommonVideoParams> {
        private var core: ExampleCore? = null
        override fun bindPlayerCore(playerCore: ExampleCore) {
            core = playerCore
        }

        override fun onWidgetActive() {
            // Reads the URL each time the widget becomes active; the text becomes null if the core
            // is not bound yet or nothing is playing.
            text = core?.mCommonPlayerVideoSwitcher?.getCurrentPlayableParams()?.mediaModel?.url
        }

        override fun onWidgetInactive() = Unit
    }

    companion object {
        const val TAG = "ExampleActivity"
        const val ENVIRONMENT = "vod"
        const val PANEL = "normal"
    }
}
