/*
 * Builds a location-warning action dialog: confirming calls onRequestEnable, while cancelling and
 * dismissing both go to onDismissRequest.
 */
package com.mivetec.hub.ui.conpenont

import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.mivetec.hub.R

@Composable
fun EnableLocationDialog(onDismissRequest: () -> Unit, onRequestEnable: () -> Unit) {
    // Visibility is fixed to true, so the caller hides the dialog only by no longer composing it;
    // the message is left empty.
    AppActionDialog(
        visible = true,
        title = stringResource(R.string.location_disabled_warning),
        message = "",
        confirmText = stringResource(R.string.enable_location),
        cancelText = stringResource(R.string.cancel),
        showCancel = true,
        topContent = EnableLocationDialogContent.warningIcon,
        onDismissRequest = onDismissRequest,
        onConfirmClick = onRequestEnable,
        onCancelClick = onDismissRequest
    )
}
