/*
 * Tracks whether the player is in half-screen or full-screen, turns each switch into a requested
 * orientation on the activity through HalfScreenAndFullScreenHandler, and then notifies registered
 * listeners. It also acts as the gravity-sensor checker. The sensor handler is built and enabled
 * at construction, receives this instance, and consults isGravityOrientationEnable before
 * following device rotation. Both paths depend on playable params supplied through
 * onPlayableParamsChanged. Until those params arrive, a switch only records the type, and every
 * gravity check returns false. release must be called to free the sensor handler.
 */
package com.qiniu.qplayer2ext.commonplayer.screen

import android.content.pm.ActivityInfo
import androidx.activity.ComponentActivity
import com.qiniu.qplayer2ext.commonplayer.data.CommonPlayableParams
import com.qiniu.qplayer2ext.commonplayer.data.CommonVideoParams
import com.qiniu.qplayer2ext.commonplayer.data.DisplayOrientation
import com.qiniu.qplayer2ext.commonplayer.gravitysensor.GravitySensorHandler
import com.qiniu.qplayer2ext.commonplayer.gravitysensor.IGravitySensorChecker

internal class CommonPlayerScreenHandler<T3 : CommonPlayableParams, T4: CommonVideoParams>(
    private val mActivity: ComponentActivity
) : IGravitySensorChecker, ICommonPlayerScreenHandler {
    // 半屏和全屏状态切换
    private val mHalfScreenAndFullScreenHandler = HalfScreenAndFullScreenHandler(mActivity)

    // 重力感应状态切换处理
    private val mGravitySensorHandler = GravitySensorHandler(
        this, mActivity,this).apply { setGravitySensorEnable(true) }

    // 当前屏幕类型
    private var mCurrentScreenType = ScreenType.HALF_SCREEN

    // 屏幕变化监听器
    private val mScreenChangedListeners = ArrayList<ICommonPlayerScreenChangedListener>()

    /**
     * Supplies the video's display orientation to both switching and gravity checks; null until
     * onPlayableParamsChanged is first called.
     */
    private var mCurrentPlayableParams: T3? = null

    override fun addScreenChangedListener(listener: ICommonPlayerScreenChangedListener) {
        // ArrayList allows duplicates, so adding the same listener twice makes it fire twice per
        // switch, and one remove drops only one copy.
        mScreenChangedListeners.add(listener)
    }

    override fun removeScreenChangedListener(listener: ICommonPlayerScreenChangedListener) {
        mScreenChangedListeners.remove(listener)
    }

    fun removeAllScreenChangedListeners() {
        mScreenChangedListeners.clear()
    }

    override fun switchScreenType(screenType: ScreenType) {
        mCurrentScreenType = screenType

        // With no params yet, the new type is still stored and returned by getCurrentScreenType,
        // but no orientation is requested and no listener is told.
        mCurrentPlayableParams?.let {
            // 切换屏幕
            mHalfScreenAndFullScreenHandler.switchScreen(mCurrentScreenType, it.displayOrientation)

            // Listeners run in registration order, after the orientation request has already been
            // made.
            mScreenChangedListeners.forEach {
                // 通知外界屏幕变化
                it.onScreenTypeChanged(mCurrentScreenType)
            }
        }
    }

    override fun getCurrentScreenType(): ScreenType {
        return mCurrentScreenType
    }

    /**
     * 重力感应是否允许该状态改变
     * @param orientation Current device orientation.
     *
     * @return 返回true表明允许改变
     */
    override fun isGravityOrientationEnable(orientation: Int): Boolean {
        // Plain portrait is always allowed once params exist. For example, REVERSE_PORTRAIT with a
        // VERTICAL video passes in full screen but fails in half screen. LANDSCAPE with a VERTICAL
        // video fails. Any orientation value not tested here returns false.
        mCurrentPlayableParams?.let {
            // 如果是垂直状态
            if (orientation == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT) {
                return true
            }

            // 如果是反向竖屏状态，仅在全屏且视频为竖屏展示时允许
            if (orientation == ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT) {
                if (mCurrentScreenType == ScreenType.FULL_SCREEN &&
                    it.displayOrientation == DisplayOrientation.VERTICAL) {
                    return true
                }
            } else if (orientation == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE) {
                if (it.displayOrientation == DisplayOrientation.LANDSCAPE) {
                    return true
                }
            } else if (orientation == ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE) {
                if (it.displayOrientation == DisplayOrientation.LANDSCAPE) {
                    return true
                }
            }
        }

        return false
    }
    /**
     * Only stores the params; the current screen type is not re-applied, so the new orientation
     * takes effect on the next switch.
     */
    internal fun onPlayableParamsChanged(playableParams: T3) {
        mCurrentPlayableParams = playableParams
    }

    internal fun release() {
        mGravitySensorHandler.release()
    }
}
