/*
 * Asks the user to turn Bluetooth on through an AppActionDialog that shows a warning icon, a
 * title, and enable and cancel buttons.
 */
package com.mivetec.hub.ui.conpenont

import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.mivetec.hub.R

@Composable
fun EnableBluetoothDialog(
    onDismissRequest: () -> Unit,
    onRequestEnable: () -> Unit
) {
    // Visible is fixed to true, so callers show or hide the dialog by composing it or not.
    // Dismissing and cancelling share one callback.
    AppActionDialog(
        visible = true,
        topContent = EnableBluetoothDialogContent.warningIcon,
        title = stringResource(R.string.bluetooth_disabled_warning),
        message = "",
        confirmText = stringResource(R.string.enable_bluetooth),
        cancelText = stringResource(R.string.cancel),
        showCancel = true,
        onConfirmClick = onRequestEnable,
        onDismissRequest = onDismissRequest,
        onCancelClick = onDismissRequest,
    )
}
