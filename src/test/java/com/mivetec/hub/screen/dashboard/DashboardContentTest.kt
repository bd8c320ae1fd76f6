/*
 * Renders DashboardContent directly with fixed arguments and checks three things: feature bits
 * decide which cards appear, a settings row tapped while disconnected raises the connect dialog,
 * and an ANC tap shows the new mode before the device confirms it. The test owns connectDialog and
 * deviceState, so it can read the dialog flag and push device reports into the running
 * composition. The last test calls checkConnectState with no UI at all.
 */
package com.mivetec.hub.screen.dashboard

import androidx.activity.ComponentActivity
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.rememberScrollState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.test.assertIsOff
import androidx.compose.ui.test.assertIsOn
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.unit.dp
import androidx.lifecycle.ViewModelProvider
import androidx.navigation.compose.rememberNavController
import com.mivetec.core.model.ANC
import com.mivetec.core.model.DeviceFeature
import com.mivetec.core.usecase.DeviceStateModel
import com.mivetec.core.usecase.SupportedModel
import com.mivetec.hub.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import com.mivetec.hub.screen.withHostActivity
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The dashboard body: cards by the device's feature bits, the connect gate, and ANC selection. */
@RunWith(RobolectricTestRunner::class)
class DashboardContentTest {
    val rule = createAndroidComposeRule<ComponentActivity>()

    @get:Rule
    val host = withHostActivity(rule)

    /**
     * Passed in as the fail dialog's state, so the tests can read whether the content asked to
     * connect.
     */
    private val connectDialog = mutableStateOf(false)
    /**
     * Read inside setContent, so assigning a new model recomposes the content as a device report
     * would.
     */
    private val deviceState = mutableStateOf(DeviceStateModel(anc = ANC.OFF))

    /**
     * The view model comes from the activity's provider, so the instance returned here is the one
     * the content uses.
     */
    private fun show(features: Set<DeviceFeature>, connection: MyConnection): DashboardViewModel {
        val viewModel = ViewModelProvider(rule.activity)[DashboardViewModel::class.java]
        rule.setContent {
            Column {
                DashboardContent(
                    scrollState = rememberScrollState(), statusBarTop = 0.dp, connectionState = connection,
                    density = LocalDensity.current, deviceTitle = "Buds", selectedIndex = mutableStateOf(0),
                    connectionDrawable = R.drawable.ic_connected, currentDeviceType = "", cachedDialIdHex = "",
                    deviceStateDialIdHex = "", viewModel = viewModel, navController = rememberNavController(),
                    deviceStateModel = deviceState.value, cachedImageIdHex = "", deviceStateImageIdHex = "",
                    supportedModel = SupportedModel(deviceFeatures = features, deviceFeaturesLoaded = true),
                    showConnectFailDialog = connectDialog, topPadding = 8.dp, dividerBottomPadding = 6.dp,
                    showPowerOffDialog = mutableStateOf(false), showResetDialog = mutableStateOf(false),
                    showDeleteDialog = mutableStateOf(false),
                )
            }
        }
        return viewModel
    }

    private fun text(id: Int) = rule.activity.getString(id)

    @Test
    fun cardsFollowTheFeatureBits() {
        show(setOf(DeviceFeature.NOISE_CONTROL, DeviceFeature.POWER_OFF), MyConnection.Connected)
        rule.onNodeWithText(text(R.string.noise_control)).assertExists()
        rule.onNodeWithText(text(R.string.power_off)).assertExists()
        // Features missing from the set, such as FIND_DEVICE and FACTORY_RESET, must not produce a
        // card.
        rule.onNodeWithText(text(R.string.find_device)).assertDoesNotExist()
        rule.onNodeWithText(text(R.string.factory_reset)).assertDoesNotExist()
        // Device info is listed whatever the bits say.
        rule.onNodeWithText(text(R.string.device_info)).assertExists()
    }

    @Test
    fun settingRowWhileDisconnectedAsksToConnectFirst() {
        // Disconnected is the case checked; POWER_OFF just gives the list at least one feature.
        show(setOf(DeviceFeature.POWER_OFF), MyConnection.Disconnected)
        rule.onNodeWithText(text(R.string.device_info)).performClick()
        assertTrue(connectDialog.value)
    }

    @Test
    fun ancTapShowsTheChosenModeUntilTheDeviceConfirms() {
        val viewModel = show(setOf(DeviceFeature.NOISE_CONTROL), MyConnection.Connected)
        val buttons = rule.onAllNodes(isToggleable())
        // The device reports OFF, so the TRANSPARENT button starts unselected.
        buttons[1].assertIsOff()
        buttons[1].performClick()
        // TRANSPARENT is the second button: shown at once, while the device still reports OFF.
        buttons[1].assertIsOn()
        // The tap time is recorded; the test uses it to show the click went through the view
        // model.
        assertTrue(viewModel.lastAncClickTime > 0)
        deviceState.value = DeviceStateModel(anc = ANC.TRANSPARENT)
        rule.waitForIdle()
        // The device's confirmation matches the chosen mode, so the selection stays where it is.
        buttons[1].assertIsOn()
        // Connected, so the tap never reaches the connect gate's dialog.
        assertFalse(connectDialog.value)
    }

    @Test
    fun connectGateRule() {
        val dialog = mutableStateOf(false)
        // Connecting returns false but leaves the dialog closed: a link is still being made.
        assertEquals(false, checkConnectState(mutableStateOf(MyConnection.Connecting), dialog))
        assertFalse(dialog.value)
        assertEquals(true, checkConnectState(mutableStateOf(MyConnection.Connected), dialog))
        // Failed returns false and opens the dialog, asking the user to connect.
        assertEquals(false, checkConnectState(mutableStateOf(MyConnection.Failed), dialog))
        assertTrue(dialog.value)
    }
}
