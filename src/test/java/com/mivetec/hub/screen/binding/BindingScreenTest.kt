/*
 * Puts one fake scan result into the scanner's map and opens BINDING on top of HOME inside a
 * NavHost. With the compose clock under manual control, settle() moves the looper, snapshots and
 * clock together. The test then walks through the permission request, the listed device, the
 * sign-in prompt shown on tap, dismissing it, and going back.
 */
package com.mivetec.hub.screen.binding

import android.Manifest
import android.os.Looper
import androidx.activity.ComponentActivity
import androidx.compose.material3.Text
import androidx.compose.runtime.snapshots.Snapshot
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import com.ixreno.core.LeScanner
import com.mivetec.hub.MyApp
import com.mivetec.hub.R
import com.mivetec.hub.screen.home.grantBluetooth
import com.mivetec.hub.screen.home.registerComponentActivity
import com.mivetec.hub.screen.home.scanResult
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.sync.withLock
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.rules.RuleChain
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** BINDING: the scanned devices are listed, a tap without sign-in asks to log in, back returns HOME. */
@RunWith(RobolectricTestRunner::class)
@Config(application = MyApp::class)
class BindingScreenTest {
    val rule = createAndroidComposeRule<ComponentActivity>()
    /**
     * The component-activity registration wraps the compose rule, so it runs before the activity
     * is launched.
     */
    @get:Rule val chain: RuleChain = RuleChain.outerRule(registerComponentActivity()).around(rule)
    private fun str(id: Int) = rule.activity.getString(id)

    /**
     * With autoAdvance off, nothing advances by itself; three rounds give chained effects a chance
     * to run and recompose.
     */
    private fun settle() {
        repeat(3) {
            shadowOf(Looper.getMainLooper()).idle()
            Snapshot.sendApplyNotifications()
            // Only the compose clock moves 400 ms here; real time still needs the sleep below.
            rule.mainClock.advanceTimeBy(400)
        }
    }

    @Test
    fun listConnectAndBack() {
        grantBluetooth(enabled = true)
        val found = scanResult("AA:BB:CC:DD:EE:21", "List Buds")
        // The result is keyed by its device address and written under the scanner's mutex.
        runBlocking { LeScanner.mutex.withLock { LeScanner.scanResultMap[found.device.address] = found } }
        // From here on the compose clock moves only inside settle().
        rule.mainClock.autoAdvance = false
        rule.setContent {
            val nav = rememberNavController()
            NavHost(nav, "HOME") {
                composable("HOME") { Text("HOME") }
                composable("BINDING") { BindingScreen(nav) }
            }
            // Navigating after the first composition leaves HOME on the back stack, so back can
            // return to it.
            androidx.compose.runtime.LaunchedEffect(Unit) { nav.navigate("BINDING") }
        }
        settle()
        // The camera permission is not granted, so opening the screen asks for the ones it needs.
        assertTrue(shadowOf(rule.activity).lastRequestedPermission!!.requestedPermissions.contains(Manifest.permission.CAMERA))
        // The view model reads the scanner's results a second after the scan starts.
        Thread.sleep(2_000)
        settle()
        rule.onNodeWithText("List Buds").assertExists()
        rule.onNodeWithText("List Buds").performClick()
        settle()
        rule.onNodeWithText(str(R.string.please_login_for_device_experience)).assertExists()
        // Rejecting closes the prompt without signing in.
        rule.onNodeWithText(str(R.string.reject)).performClick()
        settle()
        rule.onNodeWithText(str(R.string.please_login_for_device_experience)).assertDoesNotExist()

        // The back control is taken as the first clickable node left by this text filter; tapping
        // it should pop BINDING.
        rule.onAllNodes(hasClickAction() and !hasText("", substring = true)).onFirst().performClick()
        settle()
        rule.onNodeWithText("HOME").assertExists()
    }
}
