/*
 * Shows a modal dialog with optional top content, a title, a message and up to two full-width
 * buttons, using colors from the Material theme. The caller owns the `visible` flag, and this code
 * never changes it. Back-press and outside-tap dismissal both go to `onDismissRequest` when their
 * flags allow. The confirm and cancel buttons only run their callbacks, so closing the dialog is
 * up to the caller. Whether the surface counts as light or dark decides how the cancel button is
 * styled.
 */
package com.mivetec.hub.ui.conpenont

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.luminance
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.mivetec.hub.ui.theme.appDialogButtonTextStyle
import com.mivetec.hub.ui.theme.appDialogMessageTextStyle
import com.mivetec.hub.ui.theme.appDialogTitleTextStyle

/**
 * `onCancelClick` defaults to `onDismissRequest`, so the cancel button acts like a dismissal
 * unless the caller gives it a separate action.
 */
@Composable
fun AppActionDialog(
    visible: Boolean,
    topContent: (@Composable () -> Unit)? = null,
    title: String,
    message: String = "",
    messageContent: (@Composable () -> Unit)? = null,
    confirmText: String,
    showConfirm: Boolean = true,
    cancelText: String = "",
    showCancel: Boolean = true,
    dismissOnClickOutside: Boolean = true,
    dismissOnBackPress: Boolean = true,
    onDismissRequest: () -> Unit,
    onConfirmClick: () -> Unit,
    onCancelClick: () -> Unit = onDismissRequest
) {
    // Returning early emits nothing, so the `Dialog` leaves composition and its window closes when
    // `visible` becomes false.
    if (!visible) return

    val colorScheme = MaterialTheme.colorScheme
    // Surface luminance picks the mode: a white surface has luminance 1.0 and counts as light,
    // while a near-black surface is close to 0.0 and counts as dark.
    val isDark = colorScheme.surface.luminance() < 0.5f

    val dialogColor = colorScheme.surface
    val titleColor = colorScheme.onSurface
    val messageColor = colorScheme.onSurfaceVariant
    val confirmColor = colorScheme.primary
    // The cancel button colors are fixed ARGB values for each mode instead of theme roles, so they
    // do not follow custom color schemes.
    val cancelBgColor = if (isDark) Color(0xFF374151) else Color.White
    val cancelColor = if (isDark) colorScheme.onSurface else Color(0xFF111827)
    // Outlined cancel button only on light surfaces
    val cancelBorder =
        if (isDark) null else BorderStroke(1.dp, confirmColor)

    // Back press and outside taps call `onDismissRequest`, not `onCancelClick`, even when the
    // cancel action has been overridden.
    Dialog(
        onDismissRequest = onDismissRequest,
        properties = DialogProperties(
            dismissOnBackPress = dismissOnBackPress,
            dismissOnClickOutside = dismissOnClickOutside
        )
    ) {
        Surface(
            shape = RoundedCornerShape(20.dp),
            color = dialogColor,
            modifier = Modifier.fillMaxWidth()
        ) {
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 20.dp, vertical = 20.dp),
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                // Top content is drawn with no spacer, so any gap below it has to come from the
                // content itself.
                topContent?.invoke()
                // A blank title is skipped entirely. The message below still keeps its 12dp top
                // padding, so it starts 12dp below the top content or the column edge.
                if (title.isNotBlank()) {
                    Text(
                        text = title,
                        style = appDialogTitleTextStyle,
                        color = titleColor
                    )
                }
                // Custom message content takes priority, so `message` is ignored whenever
                // `messageContent` is supplied. Custom content is aligned top-start rather than
                // centered like the text.
                if (messageContent != null) {
                    Box(
                        modifier = Modifier.padding(top = 12.dp),
                        contentAlignment = Alignment.TopStart
                    ) {
                        messageContent()
                    }
                } else if (message.isNotBlank()) {
                    Text(
                        text = message,
                        modifier = Modifier.padding(top = 12.dp),
                        style = appDialogMessageTextStyle,
                        color = messageColor,
                        textAlign = TextAlign.Center
                    )
                }
                // Each spacer sits inside its button's condition, so hiding a button also removes
                // the gap above it.
                if (showConfirm) {
                    Spacer(modifier = Modifier.height(20.dp))
                    // The confirm label is always white, whatever the primary color is.
                    Button(
                        onClick = onConfirmClick,
                        shape = RoundedCornerShape(12.dp),
                        colors = ButtonDefaults.buttonColors(
                            containerColor = confirmColor,
                            contentColor = Color.White
                        ),
                        modifier = Modifier
                            .fillMaxWidth()
                            .height(48.dp)
                    ) {
                        Text(
                            text = confirmText,
                            style = appDialogButtonTextStyle
                        )
                    }
                }
                if (showCancel) {
                    Spacer(modifier = Modifier.height(10.dp))
                    Button(
                        onClick = onCancelClick,
                        shape = RoundedCornerShape(12.dp),
                        colors = ButtonDefaults.buttonColors(
                            containerColor = cancelBgColor,
                            contentColor = cancelColor
                        ),
                        border = cancelBorder,
                        modifier = Modifier
                            .fillMaxWidth()
                            .height(48.dp)
                    ) {
                        // The label color is set here as well as the button's content color, so it
                        // overrides whatever color `appDialogButtonTextStyle` carries.
                        Text(
                            text = cancelText,
                            style = appDialogButtonTextStyle,
                            color = cancelColor
                        )
                    }
                }
            }
        }
    }
}
