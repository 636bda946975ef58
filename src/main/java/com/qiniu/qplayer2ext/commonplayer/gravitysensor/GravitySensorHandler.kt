/*
 * Turns device rotation into player screen-type switches. An OrientationEventListener reports the
 * angle, and when it falls within 5 degrees of 0, 90, 180 or 270, the handler checks the app
 * switch and, for the two portrait bands, the system auto-rotate setting. It then asks the checker
 * whether that orientation is allowed and, if so, tells the screen handler. A ContentObserver on
 * the auto-rotate setting keeps the system flag current. setGravitySensorEnable turns the listener
 * on and off, and release also stops observing the setting.
 */
package com.qiniu.qplayer2ext.commonplayer.gravitysensor

import android.content.ContentResolver
import android.content.Context
import android.content.pm.ActivityInfo
import android.database.ContentObserver
import android.hardware.SensorManager
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.provider.Settings.SettingNotFoundException
import android.util.Log
import android.view.OrientationEventListener

import com.qiniu.qplayer2ext.commonplayer.screen.ICommonPlayerScreenHandler
import com.qiniu.qplayer2ext.commonplayer.screen.ScreenType

class GravitySensorHandler(
    private val mGravitySensorChecker: IGravitySensorChecker,
    context: Context,
    private val mCommonPlayerScreenHandler: ICommonPlayerScreenHandler
) {

    /**
     * Set only through setGravitySensorEnable and checked first in every angle band.
     */
    private var mAppGravitySensorEnable = false
    /**
     * Mirrors the system auto-rotate setting, and only the portrait and reverse-portrait bands
     * consult it.
     */
    private var mSystemGravitySensorEnable = false
    /**
     * Last orientation switched to, as an ActivityInfo constant; -1 matches none, so the first
     * allowed band always switches. It stops repeated switches while the device stays within one
     * band.
     */
    private var mCurrentOrientation = -1

    /**
     * Declared before mSystemGravityHelper because that helper's initializer uses it, and
     * properties initialize in declaration order.
     */
    private val mSystemGravityChangedListener = object : SystemGravityHelper.OnSystemGravityChangedListener {
        override fun onOpen() {
            mSystemGravitySensorEnable = true
        }

        override fun onClose() {
            mSystemGravitySensorEnable = false
        }
    }

    private val mOrientationEventListener = object : OrientationEventListener(context, SensorManager.SENSOR_DELAY_NORMAL) {
        override fun onOrientationChanged(rotation: Int) {
            // OrientationEventListener reports ORIENTATION_UNKNOWN, which is -1, when the device
            // lies flat.
            if (rotation <= -1) {
                return
            }

            // 以目标角度±5度为区间判断方向
            when (rotation) {
                in 175..185 -> {
                    // Example: an angle of 178 lands here; with both switches on and the last
                    // orientation not reverse portrait, an allowed switch goes to
                    // REVERSE_FULL_SCREEN.
                    if (!mAppGravitySensorEnable || !mSystemGravitySensorEnable) {
                        return
                    }
                    if (mCurrentOrientation == ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT) {
                        return
                    }
                    // A refused orientation leaves mCurrentOrientation unchanged, so the checker
                    // is asked again on each event in this band.
                    if (mGravitySensorChecker.isGravityOrientationEnable(ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT)) {
                        mCurrentOrientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT
                        mCommonPlayerScreenHandler.switchScreenType(ScreenType.REVERSE_FULL_SCREEN)
                        Log.i(TAG, "gravity to reverse portrait")
                    } else {
                        Log.i(TAG, "NOT ALLOW gravity to reverse portrait")
                    }
                }
                in 85..95 -> {
                    // This band and the next check only the app switch. An angle of 90 maps to
                    // reverse landscape and 270 to landscape.
                    if (!mAppGravitySensorEnable) {
                        return
                    }
                    if (mCurrentOrientation == ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE) {
                        return
                    }
                    if (mGravitySensorChecker.isGravityOrientationEnable(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE)) {
                        mCurrentOrientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE
                        mCommonPlayerScreenHandler.switchScreenType(ScreenType.REVERSE_FULL_SCREEN)
                        Log.i(TAG, "gravity to reverse landscape")
                    } else {
                        Log.i(TAG, "NOT ALLOW gravity to reverse landscape")
                    }
                }
                in 265..275 -> {
                    if (!mAppGravitySensorEnable) {
                        return
                    }
                    if (mCurrentOrientation == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE) {
                        return
                    }
                    if (mGravitySensorChecker.isGravityOrientationEnable(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE)) {
                        mCurrentOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
                        mCommonPlayerScreenHandler.switchScreenType(ScreenType.FULL_SCREEN)
                        Log.i(TAG, "gravity to landscape")
                    } else {
                        Log.i(TAG, "NOT ALLOW gravity to landscape")
                    }
                }
                in 355..360, in 0..5 -> {
                    if (!mAppGravitySensorEnable || !mSystemGravitySensorEnable) {
                        return
                    }
                    if (mCurrentOrientation == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT) {
                        return
                    }
                    if (mGravitySensorChecker.isGravityOrientationEnable(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT)) {
                        mCurrentOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
                        mCommonPlayerScreenHandler.switchScreenType(ScreenType.HALF_SCREEN)
                        Log.i(TAG, "gravity to portrait")
                    } else {
                        Log.i(TAG, "NOT ALLOW gravity to portrait")
                    }
                }
            }
        }
    }

    /**
     * Follows the system auto-rotate setting; its current value is read once at start.
     */
    private val mSystemGravityHelper = SystemGravityHelper(context, Handler(Looper.getMainLooper())).apply {
        // The listener must be set before onChange, which returns early while no listener is set.
        setChangedListener(mSystemGravityChangedListener)
        startObserver()
        onChange(false)
    }

    /**
     * The app gate and the orientation listener go on and off together.
     */
    fun setGravitySensorEnable(enable: Boolean) {
        // Disabling also stops sensor events, so no switch happens until enabled again, and
        // mCurrentOrientation is kept across the toggle.
        mAppGravitySensorEnable = enable
        if (enable) mOrientationEventListener.enable() else mOrientationEventListener.disable()
    }

    /**
     * Turns the sensor off and stops following the auto-rotate setting, for good.
     */
    fun release() {
        setGravitySensorEnable(false)
        mSystemGravityHelper.stopObserver()
    }

    /**
     * ContentObserver whose callbacks run on a main-looper handler, turning auto-rotate setting
     * changes into open or close calls.
     */
    private class SystemGravityHelper(
        private val mContext: Context,
        handler: Handler
    ) : ContentObserver(handler) {

        private val mResolver: ContentResolver = mContext.contentResolver
        private var mChangedListener: OnSystemGravityChangedListener? = null

        /**
         * Re-reads the setting on every call instead of relying on the notification, so the manual
         * call at start works the same way.
         */
        override fun onChange(selfChange: Boolean) {
            super.onChange(selfChange)
            if (mChangedListener == null) {
                return
            }
            if (getGravityOpenStatus(mContext)) {
                //打开
                mChangedListener?.onOpen()
            } else {
                //关闭
                mChangedListener?.onClose()
            }
        }

        fun startObserver() {
            mResolver.registerContentObserver(
                Settings.System.getUriFor(
                    Settings.System.ACCELEROMETER_ROTATION
                ), false, this
            )
        }

        fun stopObserver() {
            mResolver.unregisterContentObserver(this)
        }

        fun setChangedListener(changedListener: OnSystemGravityChangedListener?) {
            mChangedListener = changedListener
        }

        interface OnSystemGravityChangedListener {
            fun onOpen()
            fun onClose()
        }

        companion object {
            private const val TAG = "SystemGravityHelper"

            fun getGravityOpenStatus(context: Context): Boolean {
                // Starts at 1, so a missing setting counts as auto-rotate on, and any non-zero
                // value means on.
                var open = 1
                try {
                    open = Settings.System.getInt(
                        context.contentResolver,
                        Settings.System.ACCELEROMETER_ROTATION
                    )
                } catch (e: SettingNotFoundException) {
                    Log.e(TAG, "$e")
                }
                return open != 0
            }
        }
    }

    interface GravitySensorListener {
        fun onOrientationChanged(orientation: Int)
    }

    companion object {
        const val TAG = "GravitySensorHandler"
    }
}
