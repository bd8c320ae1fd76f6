/*
 * Walks a signed-out user by taps from the first start to a connected device: consent, rescan,
 * connect, the sign-in prompt, then phone and password with the terms ticked. A second rescan and
 * connect must then reach the dashboard with the link up and the device's address saved.
 */
package com.mivetec.hub

import com.ixreno.core.LeManager
import com.ixreno.standin.StandInGattShadow
import com.mivetec.core.model.LeConnected
import com.mivetec.hub.model.UserStore
import com.mivetec.hub.utils.SharedPreferencesUtils
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** From the app's start by taps: a signed-out user connecting is asked to sign in, then reaches the dashboard. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [StandInGattShadow::class])
class ConnectFromStartTest {
    @Test
    fun signInAtTheConnectPromptThenConnectOpensTheDashboard() {
        val driver = AppDriver().start()
        // Looks each text up in the app's resources at call time, so the taps match the strings
        // the screens show.
        fun text(id: Int) = driver.app.resources.getString(id)
        assertTrue(driver.settle(5000) { driver.shows(text(R.string.privacy_agreement_title)) })
        driver.tap(text(R.string.agree))
        assertTrue(driver.settle(8000) { driver.shows(text(R.string.rescan)) })
        driver.tap(text(R.string.rescan))
        // The device counts as found once its name appears on screen.
        assertTrue(driver.settle(8000) { driver.shows(driver.device.name) })
        driver.tap(text(R.string.click_to_connect))
        // Signed out, connecting asks for an account first: the stub cloud's seeded user signs in.
        assertTrue(driver.settle(3000) { driver.shows(text(R.string.agree_and_login)) })
        driver.tap(text(R.string.agree_and_login))
        assertTrue(driver.settle(3000) { driver.shows(text(R.string.input_password_placeholder)) })
        // Each field is focused by tapping its placeholder text before typing into it.
        driver.tap(text(R.string.input_phone_placeholder))
        driver.type("13800000000")
        driver.tap(text(R.string.input_password_placeholder))
        driver.type("abc12345")
        driver.tap(text(R.string.login_button))
        assertTrue(driver.settle(3000) { driver.shows(text(R.string.agree_and_login)) }) // the terms, not yet ticked
        driver.tap(text(R.string.agree_and_login))
        driver.settle(500)
        // Submits a second time, now with the terms ticked.
        driver.tap(text(R.string.login_button))
        assertTrue(driver.settle(8000) { driver.shows(text(R.string.rescan)) })
        // A stored token shows that the sign-in succeeded.
        assertFalse(UserStore.getToken(driver.app).isBlank())
        driver.tap(text(R.string.rescan))
        assertTrue(driver.settle(8000) { driver.shows(driver.device.name) })
        driver.tap(text(R.string.click_to_connect))
        // The power-off text is what marks the dashboard in this test.
        assertTrue(driver.settle(10_000) { driver.shows(text(R.string.power_off)) })
        assertTrue(LeManager.connectionFlow.value is LeConnected)
        // The saved device info must carry the same MAC that driver.device reports.
        assertEquals(driver.device.mac, SharedPreferencesUtils.getDeviceInfo(driver.app).address)
        driver.stop()
    }
}
