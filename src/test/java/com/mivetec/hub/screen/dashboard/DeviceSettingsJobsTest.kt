package com.mivetec.hub.screen.dashboard

import android.Manifest
import android.app.Application
import android.bluetooth.BluetoothAdapter
import androidx.activity.ComponentActivity
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.material3.Text
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.navigation.NavHostController
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import androidx.test.core.app.ApplicationProvider
import com.ixreno.core.LeManager
import com.ixreno.core.LeScanner
import com.ixreno.standin.StandInDevice
import com.ixreno.standin.StandInGattShadow
import com.mivetec.core.model.ControlAction
import com.mivetec.core.model.DeviceWrapper
import com.mivetec.core.model.LeConnected
import com.mivetec.core.model.Language
import com.mivetec.hub.R
import com.mivetec.hub.screen.language.LanguageScreen
import com.mivetec.hub.utils.DeviceInfo
import com.mivetec.hub.utils.SharedPreferencesUtils
import com.mivetec.stub.server.StubServer
import java.time.Duration
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.async
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import com.mivetec.hub.screen.withHostActivity
import org.junit.Rule
import org.junit.rules.ExternalResource
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.LooperMode
import org.robolectric.shadows.ShadowSystemClock

/** The device settings screens, tapped, each sending its command to the stand-in device. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [StandInGattShadow::class])
@LooperMode(LooperMode.Mode.INSTRUMENTATION_TEST) // the scanner and the BLE library post to the main looper
class DeviceSettingsJobsTest {
    val rule = createAndroidComposeRule<ComponentActivity>()

    private val device = shared

    companion object {
        private val shared = StandInDevice()
    }
    /**
     * Volatile so the pump thread sees after() set it to false and stops.
     */
    @Volatile private var pumping = true

    // Binds before the compose rule starts, outside its test dispatcher.
    private val bound = object : ExternalResource() {
        override fun before() = runBlocking {
            val app = ApplicationProvider.getApplicationContext<Application>()
            shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT)
            shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true)
            StandInDevice.current = device
            // The BLE library's delayed steps run on the paused looper clock: let it follow real time.
            Thread { while (pumping) { ShadowSystemClock.advanceBy(Duration.ofMillis(5)); Thread.sleep(5) } }
                .apply { isDaemon = true }.start()
            // The SDK stays linked between tests (one process): bind again only once the link is gone.
            if (LeManager.connectionFlow.value !is LeConnected || !device.isConnected) {
                device.advertise()
                // Started undispatched, so the collector is subscribed before startScan and cannot
                // miss the first find.
                val found = async(start = CoroutineStart.UNDISPATCHED) { LeScanner.deviceFoundFlow.first() }
                LeScanner.startScan()
                // single() fails unless exactly one device is in the found batch; withTimeout
                // fails the rule after 5 s.
                val scanned = DeviceWrapper(withTimeout(5000) { found.await() }.single())
                LeScanner.stopScan()
                // After a test that deleted the device its old link may still be closing: one retry.
                assertTrue(LeManager.bindDevice(scanned).isSuccess || run { delay(1000); LeManager.bindDevice(scanned).isSuccess })
            }
            device.reportAll()
            // Waits until the feature report has filled the supported languages, so screens such
            // as LanguageScreen have entries.
            withTimeout(5000) { while (LeManager.data.supported.value.languages.isEmpty()) delay(20) }
            device.received.clear()
        }

        override fun after() {
            // Stops the stub server that one test starts; the other tests leave it stopped.
            StubServer.stop()
            device.settle()
            // Ends this instance's pump thread; the next test starts its own.
            pumping = false
        }
    }

    @get:Rule
    val host = withHostActivity(rule, bound)

    private fun text(id: Int) = rule.activity.getString(id)

    @Test
    fun playModeGameIsSent() {
        rule.setContent { ModeSwitch(rememberNavController()) }
        rule.onNodeWithText(text(R.string.game_mode)).performClick()
        assertArrayEquals(byteArrayOf(4, 1, 1), device.next(0x0010))
    }

    @Test
    fun screenAlwaysOnIsSentAsMinusOne() {
        rule.setContent { ScreenOffTime(rememberNavController()) }
        rule.onNodeWithText(text(R.string.always_on)).performClick()
        // Four -1 bytes, so the minus-one value is sent as a 4-byte field of all 0xFF.
        assertArrayEquals(byteArrayOf(0x0E, 4, -1, -1, -1, -1), device.next(0x0010))
    }

    @Test
    fun findLeftEarbudStartsThenStops() {
        StubServer.start() // the earbuds show once the preview model comes from the cloud
        rule.setContent { FindDeviceCard(rememberNavController()) }
        // Waits up to 10 s for the earbud controls, which appear only once the preview has loaded.
        rule.waitUntil(10_000) { rule.onAllNodes(hasClickAction()).fetchSemanticsNodes().size >= 3 }
        // Clickables in order: back, left earbud, right earbud.
        val left = rule.onAllNodes(hasClickAction())[1]
        left.performClick()
        assertArrayEquals(byteArrayOf(ControlAction.FIND_LEFT.code, 1, 1), device.next(0x0021))
        left.performClick()
        // The same control toggles: the last byte goes from 1 on the first tap to 0 on the second.
        assertArrayEquals(byteArrayOf(ControlAction.FIND_LEFT.code, 1, 0), device.next(0x0021))
    }

    @Test
    fun deviceLanguageIsSentAndShown() {
        rule.setContent { LanguageScreen(rememberNavController()) }
        rule.onNodeWithText(Language.EN.autonym).performClick()
        // Only the first two bytes are compared.
        assertEquals(listOf<Byte>(0, 2), device.next(0x0010).take(2))
        // The shown state changes only when the device reports the language back.
        rule.waitUntil(5000) { LeManager.data.deviceState.value.language == Language.EN }
    }

    @Test
    fun renameIsSentKeptAndConfirmed() {
        rule.setContent { DeviceNameEditScreen(rememberNavController()) }
        rule.onNode(hasSetTextAction()).performTextReplacement("Neo")
        rule.onNodeWithText(text(R.string.save)).performClick()
        // The payload ends with the UTF-8 bytes of the new name.
        assertArrayEquals(byteArrayOf(2, 3) + "Neo".toByteArray(), device.next(0x0003))
        rule.waitUntil(5000) { rule.onAllNodesWithText(text(R.string.device_name_update_success)).fetchSemanticsNodes().isNotEmpty() }
        // The stored device info takes the new name only after the device accepts it.
        rule.waitUntil(5000) { SharedPreferencesUtils.getDeviceInfo(rule.activity)?.deviceName == "Neo" }
    }

    @Test
    fun dashboardPowersOffThenDeletesTheDeviceBackToHome() {
        SharedPreferencesUtils.setDeviceInfo(rule.activity, DeviceInfo(address = device.mac, deviceName = device.name))
        lateinit var nav: NavHostController
        rule.setContent {
            nav = rememberNavController()
            NavHost(nav, startDestination = "DASHBOARD") {
                composable("DASHBOARD") { DashboardScreen(nav) }
                composable("HOME") { Text("home") }
            }
        }
        rule.onNodeWithText(text(R.string.power_off)).performScrollTo().performClick()
        rule.onNodeWithText(text(R.string.confirm)).performClick()
        // Power-off is a single-byte command with no arguments.
        assertArrayEquals(byteArrayOf(ControlAction.POWER_OFF.code), device.next(0x0021))
        rule.onNodeWithText(text(R.string.delete_device)).performScrollTo().performClick()
        rule.onNodeWithText(text(R.string.confirm)).performClick()
        rule.waitForIdle()
        assertEquals("HOME", nav.currentDestination?.route)
        // Deleting clears the stored address, and the next before() binds again because the link
        // is gone.
        assertTrue(SharedPreferencesUtils.getDeviceInfo(rule.activity)?.address.isNullOrBlank())
    }
}
