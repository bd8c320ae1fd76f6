/*
 * Shows a modal dialog that matches each ConnectionDialogState, and draws a spinning connecting
 * indicator. ConnectionDialog picks one AppActionDialog setup per state. Its top content comes
 * from ConnectionDialogContent. The caller owns the state and moves it forward. The success case
 * reports back through onSubmit after a short pause.
 */
package com.mivetec.hub.ui.conpenont

import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.mivetec.hub.R
import com.mivetec.hub.ui.theme.LocalExtendedColors
import kotlinx.coroutines.delay

@Composable
fun ConnectionDialog(
    state: ConnectionDialogState,
    onSubmit: () -> Unit,
    onDismiss: () -> Unit
) {
    // IDLE composes nothing, so no dialog is shown.
    when (state) {
        ConnectionDialogState.IDLE -> {}
        // Back press and outside taps are turned off, and confirm does nothing, so this dialog
        // stays up until the caller changes the state.
        ConnectionDialogState.CONNECTING -> AppActionDialog(
            visible = true,
            title = "",
            cancelText = "",
            topContent = ConnectionDialogContent.connectingLoadingView,
            confirmText = stringResource(R.string.ok),
            showCancel = false,
            dismissOnBackPress = false,
            dismissOnClickOutside = false,
            onConfirmClick = {},
            onDismissRequest = onDismiss
        )

        ConnectionDialogState.SUCCESS -> {
            // Closes the dialog shortly after the success message is shown
            LaunchedEffect(Unit) {
                delay(800)
                onSubmit()
            }
            AppActionDialog(
                visible = true,
                topContent = ConnectionDialogContent.connectSuccessImage,
                title = stringResource(R.string.connection_success),
                cancelText = "",
                confirmText = stringResource(R.string.ok),
                showCancel = false,
                dismissOnBackPress = false,
                dismissOnClickOutside = false,
                onConfirmClick = {},
                onDismissRequest = onDismiss
            )
        }

        // The confirm button and dismiss requests both call onDismiss. Back press and outside taps
        // keep AppActionDialog's defaults here.
        ConnectionDialogState.FAILED -> AppActionDialog(
            visible = true,
            topContent = ConnectionDialogContent.connectFailedImage,
            title = stringResource(R.string.connection_failed_check_case),
            cancelText = "",
            confirmText = stringResource(R.string.ok),
            showCancel = false,
            onConfirmClick = onDismiss,
            onDismissRequest = onDismiss
        )
    }
}

@Composable
internal fun LoadingView() {
    // The target must change after the first composition for the animation to start. Flipping
    // enabled from false to true moves the target from 360 to 0.
    var enabled by remember { mutableStateOf(false) }
    LaunchedEffect(Unit) {
        enabled = true
    }

    // With infiniteRepeatable, the value runs linearly from 360 down to 0 over 12 s, then
    // restarts. Because 0° and 360° look the same, each turn joins smoothly, giving one steady
    // counterclockwise turn every 12 s.
    val rotateAnim by animateFloatAsState(
        targetValue = if (enabled) 0f else 360f,
        animationSpec = infiniteRepeatable(
            animation = tween(durationMillis = 12000, easing = LinearEasing),
            repeatMode = RepeatMode.Restart
        ),
        label = "loadingRotate"
    )
    Column(
        modifier = Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // There is no content description, so screen readers skip the icon and rely on the
        // "connecting" text below it.
        Image(
            painterResource(id = R.drawable.ic_loading2),
            contentDescription = null,
            modifier = Modifier
                .size(74.dp)
                .rotate(rotateAnim),
            colorFilter = ColorFilter.tint(color = MaterialTheme.colorScheme.primary)
        )
        Text(
            text = stringResource(R.string.connecting),
            modifier = Modifier.padding(top = 6.dp),
            color = LocalExtendedColors.current.cardArrowIconColor,
            fontSize = MaterialTheme.typography.bodyMedium.fontSize
        )
    }
}
