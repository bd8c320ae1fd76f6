/*
 * Checks the find-phone alert against Robolectric's shadow vibrator. A start must set the vibrator
 * going and a stop must end it. A second start that is left alone must still vibrate at 14 s and
 * be quiet at 16 s.
 */
package com.mivetec.hub

import android.content.Context
import android.os.Looper
import android.os.Vibrator
import android.os.VibratorManager
import androidx.test.core.app.ApplicationProvider
import com.mivetec.hub.utils.FindPhoneAlertController
import java.time.Duration
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** The phone alerts when the device asks, stops when asked, and stops by itself after 15 s. */
@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class FindPhoneAlertTest {
    private val app = ApplicationProvider.getApplicationContext<Context>()
    /**
     * The vibrator is read through VibratorManager, so shadowOf gives the vibrator whose state the
     * asserts check.
     */
    private val vibrator: Vibrator =
        app.getSystemService(VibratorManager::class.java)!!.defaultVibrator

    @Test
    fun alertStartsStopsAndEndsByItself() {
        FindPhoneAlertController.start(app)
        assertTrue(shadowOf(vibrator).isVibrating)
        FindPhoneAlertController.stop(app)
        assertFalse(shadowOf(vibrator).isVibrating)

        FindPhoneAlertController.start(app)
        // idleFor moves the main looper's clock forward and runs whatever falls due. 14 s stays
        // under the 15 s limit, while 14 + 2 = 16 s passes it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(14))
        assertTrue(shadowOf(vibrator).isVibrating)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        assertFalse(shadowOf(vibrator).isVibrating)
    }
}
