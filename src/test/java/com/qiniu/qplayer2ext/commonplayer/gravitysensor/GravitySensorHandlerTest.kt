/*
 * Checks that accelerometer readings change the player's screen type and the activity's requested
 * orientation. build writes the system auto-rotate setting, registers a shadow accelerometer and
 * plays video 1, whose playable keeps its default orientation, while video 2 is vertical. tilt
 * sends one reading and asserts the resulting screen type. The tests cover the auto-rotate setting
 * on and off, a change of that setting while playing, the zones for a vertical video, and that
 * release stops both the sensor handling and the settings observer.
 */
package com.qiniu.qplayer2ext.commonplayer.gravitysensor

import android.content.pm.ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
import android.content.pm.ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE
import android.hardware.Sensor
import android.hardware.SensorManager
import android.provider.Settings
import com.qiniu.qplayer2ext.PlayerFixture
import com.qiniu.qplayer2ext.commonplayer.data.DisplayOrientation.VERTICAL
import com.qiniu.qplayer2ext.commonplayer.screen.ScreenType
import com.qiniu.qplayer2ext.commonplayer.screen.ScreenType.FULL_SCREEN
import com.qiniu.qplayer2ext.commonplayer.screen.ScreenType.HALF_SCREEN
import com.qiniu.qplayer2ext.commonplayer.screen.ScreenType.REVERSE_FULL_SCREEN
import com.qiniu.qplayer2ext.idle
import com.qiniu.qplayer2ext.playable
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.SensorEventBuilder
import org.robolectric.shadows.ShadowSensor
import kotlin.math.cos
import kotlin.math.sin

@RunWith(RobolectricTestRunner::class)
class GravitySensorHandlerTest {
    private val app = RuntimeEnvironment.getApplication()
    private val sensor = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER)

    private fun build(autoRotate: Int): PlayerFixture {
        Settings.System.putInt(app.contentResolver, Settings.System.ACCELEROMETER_ROTATION, autoRotate)
        shadowOf(app.getSystemService(SensorManager::class.java)).addSensor(sensor)
        return PlayerFixture(listOf(1L to listOf(playable("l")), 2L to listOf(playable("v", displayOrientation = VERTICAL))))
            .apply { switcher.switchVideo(1, null); idle() }
    }

    /** Sends an accelerometer reading that OrientationEventListener reads as the device at [deg]. */
    private fun PlayerFixture.tilt(deg: Int, expected: ScreenType) {
        val r = Math.toRadians(deg.toDouble())
        // Gravity is split between x and y. At 0 degrees this gives (0, 9.8); at 270 it gives
        // (9.8, about 0), because sin is -1 and cos is 0.
        val values = floatArrayOf((-9.8 * sin(r)).toFloat(), (9.8 * cos(r)).toFloat(), 0f)
        shadowOf(app.getSystemService(SensorManager::class.java))
            .sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(sensor).setValues(values).build())
        assertEquals("$deg", expected, core.getCommonPlayerScreenHandler()!!.getCurrentScreenType())
    }

    @Test
    fun deviceTurnsLandscapeVideoFullScreenAndBackWithAutoRotateUntilRelease() {
        val f = build(0)
        // With auto-rotate off, 270 degrees gives FULL_SCREEN and requests LANDSCAPE.
        f.tilt(270, FULL_SCREEN)
        assertEquals(SCREEN_ORIENTATION_LANDSCAPE, f.activity.requestedOrientation)
        // With auto-rotate off, turning back upright keeps full screen.
        f.tilt(0, FULL_SCREEN)
        // The setting change is picked up after idle(), and then a near-upright tilt of 2 degrees
        // returns to half screen.
        Settings.System.putInt(app.contentResolver, Settings.System.ACCELEROMETER_ROTATION, 1)
        idle()
        f.tilt(2, HALF_SCREEN)
        f.player.release()
        // After release, tilting no longer changes the screen type, and no observer is left on the
        // auto-rotate setting.
        f.tilt(270, HALF_SCREEN)
        val uri = Settings.System.getUriFor(Settings.System.ACCELEROMETER_ROTATION)
        assertTrue(shadowOf(app.contentResolver).getContentObservers(uri).isEmpty())
    }

    @Test
    fun zonesFollowDisplayOrientationAndStartingAutoRotate() {
        val f = build(1)
        // With auto-rotate on from the start, 90 degrees gives the reverse full screen; 45 is
        // still in that zone, and 358 goes back to half screen.
        f.tilt(90, REVERSE_FULL_SCREEN)
        assertEquals(SCREEN_ORIENTATION_REVERSE_LANDSCAPE, f.activity.requestedOrientation)
        f.tilt(45, REVERSE_FULL_SCREEN)
        f.tilt(358, HALF_SCREEN)
        f.switcher.switchVideo(2, null)
        idle()
        // For the vertical video, neither 270 nor 180 degrees leaves half screen.
        f.tilt(270, HALF_SCREEN)
        f.tilt(180, HALF_SCREEN)
    }
}
