/*
 * Shows a confirmation dialog with a rich-text body by passing AppActionDialog an empty plain
 * message and a Text slot for the styled content.
 */
package com.mivetec.hub.ui.conpenont

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.AnnotatedString
import com.mivetec.hub.ui.theme.appDialogMessageTextStyle

/**
 * Dismissing without a button runs onCancel unless the caller passes a different onDismissRequest.
 */
@Composable
fun AppConfirmDialog(
    title: String,
    content: AnnotatedString,
    confirmText: String,
    cancelText: String,
    onConfirm: () -> Unit,
    onCancel: () -> Unit,
    onDismissRequest: () -> Unit = onCancel
) {
    // Visibility is fixed at true, so the caller shows or hides the dialog by whether it calls
    // this composable.
    AppActionDialog(
        visible = true,
        title = title,
        message = "",
        messageContent = {
            Text(
                text = content,
                color = MaterialTheme.colorScheme.onBackground,
                style = appDialogMessageTextStyle,
            )
        },
        confirmText = confirmText,
        cancelText = cancelText,
        showCancel = true,
        onDismissRequest = onDismissRequest,
        onConfirmClick = onConfirm,
        onCancelClick = onCancel,
    )
}
