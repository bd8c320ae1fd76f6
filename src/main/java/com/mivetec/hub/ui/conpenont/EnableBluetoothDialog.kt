package com.mivetec.hub.ui.conpenont

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Warning
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.mivetec.hub.R

@Composable
fun EnableBluetoothDialog(
    onDismissRequest: () -> Unit,
    onRequestEnable: () -> Unit
) {
    // show is always true, so callers control visibility by composing or skipping this. The
    // dismiss button and outside dismissal both call onDismissRequest.
    AppActionDialog(
        show = true,
        icon = {
            Icon(
                imageVector = Icons.Filled.Warning,
                contentDescription = null,
            )
        },
        title = stringResource(R.string.bluetooth_disabled_warning),
        message = "",
        confirmText = stringResource(R.string.enable_bluetooth),
        dismissText = stringResource(R.string.cancel),
        showDismissButton = true,
        onConfirm = onRequestEnable,
        onDismissRequest = onDismissRequest,
        onDismiss = onDismissRequest,
    )
}
