/*
 * Compose screen for renaming the connected device. The field starts from the name the device
 * reports through LeManager, or from the name stored in SharedPreferences, and every edit is kept
 * within a UTF-8 byte limit. Saving calls LeManager.setDeviceName in a coroutine. On success it
 * updates the stored DeviceInfo, sets a flag on the previous back stack entry and shows a success
 * dialog that pops the screen. The back arrow and system back both go through requestLeave, which
 * asks about saving when there are unsaved edits. The state holders deviceNameState, isSaving and
 * the two dialog flags are shared by these callbacks and the UI.
 */
package com.mivetec.hub.screen.dashboard

import android.widget.Toast
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.CenterAlignedTopAppBar
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.res.stringResource
import androidx.compose.runtime.LaunchedEffect
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.navigation.NavController
import com.ixreno.core.LeManager
import com.mivetec.hub.R
import com.mivetec.hub.ui.conpenont.AppActionDialog
import com.mivetec.hub.ui.conpenont.ColumnBackgroundDark
import com.mivetec.hub.utils.DeviceInfo
import com.mivetec.hub.utils.SharedPreferencesUtils
import kotlinx.coroutines.launch
import kotlin.text.Charsets

/**
 * The limit counts UTF-8 bytes, not characters. An ASCII letter is 1 byte and a CJK character is
 * 3, so at most 9 CJK characters fit (27 bytes), since a 10th would make 30.
 */
private const val MAX_DEVICE_NAME_BYTES = 28

@Composable
fun DeviceNameEditScreen(navController: NavController) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val focusRequester = remember { FocusRequester() }

    // Collected with lifecycle awareness, so a new product name from the device recomputes
    // initialName below.
    val deviceInfoModel by LeManager.data.deviceInfo.collectAsStateWithLifecycle()
    // Read once for the life of this composition. Later writes during save do not refresh this
    // value.
    val storedDeviceInfo = remember { SharedPreferencesUtils.getDeviceInfo(context) }

    // Priority is the trimmed product name if it is not blank, then the trimmed stored name, then
    // an empty string. For example, a product name of "  " trims to empty and falls back to the
    // stored name.
    val initialName = remember(deviceInfoModel.productName, storedDeviceInfo?.deviceName) {
        deviceInfoModel.productName?.trim()?.takeIf { it.isNotEmpty() }
            ?: storedDeviceInfo?.deviceName?.trim().orEmpty()
    }

    // Keyed on initialName, so a new name from the device replaces the field and drops any
    // in-progress edit.
    val deviceNameState = remember(initialName) { mutableStateOf(initialName) }
    val showLeaveDialog = remember { mutableStateOf(false) }
    val isSaving = remember { mutableStateOf(false) }
    val showSuccessDialog = remember { mutableStateOf(false) }
    val trimmedName by remember(deviceNameState) { derivedStateOf { deviceNameState.value.trim() } }
    // Compares trimmed text, so adding only leading or trailing spaces does not count as a change
    // and leaving will not prompt.
    val hasChanges by remember(initialName) { derivedStateOf { trimmedName != initialName.trim() } }
    // Asks before leaving only when there are edits and no save is running. During a save, or with
    // no edits, it pops straight away.
    fun requestLeave() {
        if (hasChanges && !isSaving.value) {
            showLeaveDialog.value = true
        } else {
            navController.popBackStack()
        }
    }

    // Checks run in order: an empty name shows a toast, and an over-limit name is truncated with a
    // toast but not sent, so the user must press save again. The over-limit case can come from an
    // initial name that never passed through onValueChange.
    fun saveAndLeave() {
        if (trimmedName.isEmpty()) {
            Toast.makeText(context, context.getString(R.string.enter_device_name), Toast.LENGTH_SHORT).show()
            return
        }
        if (deviceNameByteLength(trimmedName) > MAX_DEVICE_NAME_BYTES) {
            deviceNameState.value = limitDeviceNameBytes(trimmedName)
            Toast.makeText(context, "设备名称最多 28 字节", Toast.LENGTH_SHORT).show()
            return
        }
        // isSaving disables the field, buttons and back arrow while the call runs.
        scope.launch {
            isSaving.value = true
            // Exceptions are folded into Result.failure so both outcomes are handled by the same
            // onSuccess/onFailure chain below.
            val result = try {
                LeManager.setDeviceName(trimmedName)
            } catch (throwable: Throwable) {
                Result.failure(throwable)
            } finally {
                // Reset in finally, before the result is handled, so the UI is re-enabled on
                // success, failure or exception alike.
                isSaving.value = false
            }
            result
                .onSuccess {
                    // Re-reads preferences so only deviceName changes on the current stored
                    // record. If nothing is stored, a new DeviceInfo holding just the name is
                    // created.
                    val updatedInfo = SharedPreferencesUtils.getDeviceInfo(context)?.copy(deviceName = trimmedName)
                        ?: DeviceInfo(deviceName = trimmedName)
                    SharedPreferencesUtils.setDeviceInfo(context, updatedInfo)
                    // Lets the previous screen see the rename through its savedStateHandle.
                    // Nothing is set if there is no previous entry.
                    navController.previousBackStackEntry?.savedStateHandle?.set("device_name_updated", true)
                    // The screen does not pop here; it pops from the success dialog's confirm
                    // button.
                    showSuccessDialog.value = true
                }
                .onFailure { throwable ->
                    Toast.makeText(
                        context,
                        context.getString(R.string.operation_failed) + (throwable.message ?: ""),
                        Toast.LENGTH_SHORT
                    ).show()
                }
        }
    }

    // System back uses the same unsaved-edit check as the back arrow.
    BackHandler {
        requestLeave()
    }

    // Runs once on first composition to focus the text field.
    LaunchedEffect(Unit) {
        focusRequester.requestFocus()
    }

    // Shown by requestLeave. Save runs saveAndLeave, whose success path opens the success dialog,
    // while the return button pops and discards the edit.
    AppActionDialog(
        visible = showLeaveDialog.value,
        onDismissRequest = { showLeaveDialog.value = false },
        title = stringResource(R.string.device_name_save_title),
        message = stringResource(R.string.device_name_save_message),
        confirmText = stringResource(R.string.save),
        cancelText = stringResource(R.string.return_directly),
        onConfirmClick = {
            showLeaveDialog.value = false
            saveAndLeave()
        },
        onCancelClick = {
            showLeaveDialog.value = false
            navController.popBackStack()
        },
    )

    // Back press and outside taps cannot dismiss this dialog, and onDismissRequest does nothing,
    // so confirm is the only way out and it leaves the screen.
    AppActionDialog(
        visible = showSuccessDialog.value,
        onDismissRequest = {},
        title = stringResource(R.string.device_name_update_success),
        message = "",
        confirmText = stringResource(R.string.confirm),
        showCancel = false,
        dismissOnBackPress = false,
        dismissOnClickOutside = false,
        onConfirmClick = {
            showSuccessDialog.value = false
            navController.popBackStack()
        },
    )

    ColumnBackgroundDark(
        bottomBarShow = false,
        navActive = "my",
        enableOuterScroll = false,
        navController = navController,
    ) {
        // The back arrow calls requestLeave and is disabled while saving.
        CenterAlignedTopAppBar(
            title = {
                Text(stringResource(R.string.device_name_title))
            },
            navigationIcon = {
                IconButton(onClick = ::requestLeave, enabled = !isSaving.value) {
                    Text("<")
                }
            },
            actions = {},
            colors = TopAppBarDefaults.topAppBarColors(
                containerColor = Color.Transparent
            ),
        )

        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 36.dp, vertical = 36.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(44.dp),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Each edit, including a paste, is cut to the byte limit at a code point boundary
                // before it is stored.
                BasicTextField(
                    value = deviceNameState.value,
                    onValueChange = { deviceNameState.value = limitDeviceNameBytes(it) },
                    modifier = Modifier
                        .weight(1f)
                        .focusRequester(focusRequester),
                    enabled = !isSaving.value,
                    singleLine = true,
                    textStyle = TextStyle(
                        color = MaterialTheme.colorScheme.onBackground,
                        fontSize = MaterialTheme.typography.titleMedium.fontSize,
                    ),
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Text),
                    cursorBrush = SolidColor(MaterialTheme.colorScheme.primary),
                    decorationBox = { innerTextField ->
                        innerTextField()
                    },
                )

                // Clears the field. Save stays disabled until text is entered again.
                IconButton(
                    onClick = { deviceNameState.value = "" },
                    enabled = deviceNameState.value.isNotEmpty() && !isSaving.value,
                ) {
                    Text("x")
                }
            }

            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(1.dp)
                    .background(MaterialTheme.colorScheme.onBackground.copy(alpha = 0.45f)),
            )

            // Needs only a non-blank name and no running save, not hasChanges, so an unchanged
            // name can still be sent to the device.
            Button(
                onClick = ::saveAndLeave,
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(top = 74.dp)
                    .height(48.dp),
                enabled = !isSaving.value && trimmedName.isNotEmpty(),
                shape = RoundedCornerShape(10.dp),
                colors = ButtonDefaults.buttonColors(
                    containerColor = MaterialTheme.colorScheme.primary,
                    contentColor = Color.White,
                ),
            ) {
                Text(stringResource(R.string.save))
            }
        }
    }
}

/**
 * Counts bytes as the device limit does. For example, "ab" is 2 and one CJK character is 3.
 */
private fun deviceNameByteLength(name: String): Int = name.toByteArray(Charsets.UTF_8).size

// Cuts the name to at most maxBytes UTF-8 bytes without splitting a code point.
private fun limitDeviceNameBytes(name: String, maxBytes: Int = MAX_DEVICE_NAME_BYTES): String {
    // Copies whole code points until the next one would pass maxBytes.
    val builder = StringBuilder()
    var byteCount = 0
    var index = 0
    while (index < name.length) {
        // codePointAt joins a surrogate pair into one code point, so a 4-byte emoji is measured
        // and kept or dropped as a unit.
        val codePoint = name.codePointAt(index)
        val char = String(Character.toChars(codePoint))
        val charBytes = char.toByteArray(Charsets.UTF_8).size
        // The loop stops at the first code point that does not fit and never skips ahead to
        // smaller ones. For example, 26 ASCII letters followed by an emoji give 26 + 4 = 30 > 28,
        // so the result is the 26 letters.
        if (byteCount + charBytes > maxBytes) {
            break
        }
        builder.append(char)
        byteCount += charBytes
        // Advances by 2 for a supplementary code point and by 1 otherwise, keeping index on a code
        // point start.
        index += Character.charCount(codePoint)
    }
    return builder.toString()
}
