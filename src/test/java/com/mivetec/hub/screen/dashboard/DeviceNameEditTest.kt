/*
 * Opens DeviceNameEditScreen with a stored name and checks that input is cut to 28 UTF-8 bytes and
 * that leaving with an edit shows the save dialog. The second test changes the name from the
 * device side after opening: the field follows it, and leaving does not count this as an unsaved
 * change.
 */
package com.mivetec.hub.screen.dashboard

import androidx.activity.ComponentActivity
import androidx.compose.ui.test.assertTextEquals
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.navigation.compose.rememberNavController
import com.ixreno.core.LeManager
import com.mivetec.hub.R
import com.mivetec.hub.utils.DeviceInfo
import com.mivetec.hub.utils.SharedPreferencesUtils
import com.mivetec.hub.screen.withHostActivity
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Renaming the device: the UTF-8 byte cap on the field and the unsaved-changes dialog. */
@RunWith(RobolectricTestRunner::class)
class DeviceNameEditTest {
    val rule = createAndroidComposeRule<ComponentActivity>()

    @get:Rule
    val host = withHostActivity(rule)

    @Test
    fun nameIsCappedAt28BytesAndLeavingAsksToSave() {
        // Stored before composition, so the field starts with "Buds".
        SharedPreferencesUtils.setDeviceInfo(rule.activity, DeviceInfo(address = "AA:BB", deviceName = "Buds"))
        rule.setContent { DeviceNameEditScreen(rememberNavController()) }
        val field = rule.onNode(hasSetTextAction())
        field.assertTextEquals("Buds")
        // Ten 3-byte characters are 30 bytes: only nine fit in 28.
        field.performTextReplacement("设".repeat(10))
        // Nine characters make 27 bytes; a tenth would make 30 and is dropped.
        field.assertTextEquals("设".repeat(9))
        // "<" is the screen's back control.
        rule.onNodeWithText("<").performClick()
        rule.onNodeWithText(rule.activity.getString(R.string.device_name_save_title)).assertExists()
        // Leaving without saving closes the dialog.
        rule.onNodeWithText(rule.activity.getString(R.string.return_directly)).performClick()
        rule.onNodeWithText(rule.activity.getString(R.string.device_name_save_title)).assertDoesNotExist()
    }

    @Test
    fun aNameTheDeviceReportsAfterOpeningIsNoUnsavedChange() {
        SharedPreferencesUtils.setDeviceInfo(rule.activity, DeviceInfo(address = "AA:BB", deviceName = "Buds"))
        rule.setContent { DeviceNameEditScreen(rememberNavController()) }
        // The device reports a new name after the screen has opened.
        LeManager.data.updateDeviceName("Live Buds")
        try {
            rule.onNode(hasSetTextAction()).assertTextEquals("Live Buds")
            rule.onNodeWithText("<").performClick()
            rule.onNodeWithText(rule.activity.getString(R.string.device_name_save_title)).assertDoesNotExist()
        } finally {
            // LeManager.data is shared by every test in the process, so the reported name must not
            // carry over.
            LeManager.data.clearDeviceInfo()
        }
    }
}
