/*
 * Builds a Bluetooth permission dialog whose title and message come from the two Bluetooth
 * usage-description strings; confirming calls onRequestEnable, while cancelling and dismissing
 * both call onDismissRequest.
 */
package com.mivetec.hub.ui.conpenont

import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.mivetec.hub.R

@Composable
fun GrantPermissionDialog(onDismissRequest: () -> Unit, onRequestEnable: () -> Unit) {
    // Shown unconditionally, so the caller removes it by leaving it out of composition.
    AppActionDialog(
        visible = true,
        title = stringResource(R.string.NSBluetoothAlwaysUsageDescription),
        message = stringResource(R.string.NSBluetoothPeripheralUsageDescription),
        confirmText = stringResource(R.string.confirm),
        cancelText = stringResource(R.string.cancel),
        showCancel = true,
        topContent = GrantPermissionDialogContent.warningIcon,
        onDismissRequest = onDismissRequest,
        onConfirmClick = onRequestEnable,
        onCancelClick = onDismissRequest
    )
}
