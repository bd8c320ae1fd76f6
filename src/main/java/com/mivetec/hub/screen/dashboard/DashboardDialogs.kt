/*
 * Two stateless dashboard pieces built with Compose: a confirmation dialog layered on
 * AppActionDialog, and a small icon that can spin. ConfirmDialog passes visible = true, so it
 * shows whenever composed, and the caller hides it by no longer composing it.
 */
package com.mivetec.hub.screen.dashboard

import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.mivetec.hub.R
import com.mivetec.hub.ui.conpenont.AppActionDialog

/**
 * The cancel button and a dismiss request both call onDismiss, so callers handle one close path.
 * The message is left empty, so only the icon and title carry content.
 */
@Composable
fun ConfirmDialog(
    icon: Int,
    label: String,
    showCancel: Boolean = true,
    onDismiss: () -> Unit,
    onConfirm: () -> Unit
) {
    AppActionDialog(
        visible = true,
        topContent = {
            Icon(
                painterResource(icon), null,
                Modifier
                    .size(74.dp)
                    .padding(bottom = 10.dp),
                tint = Color.Unspecified
            )
        },
        title = label,
        message = "",
        confirmText = stringResource(R.string.confirm),
        cancelText = stringResource(R.string.cancel),
        showCancel = showCancel,
        onCancelClick = onDismiss,
        onConfirmClick = onConfirm,
        onDismissRequest = onDismiss,
    )
}

// Shows the icon, spinning it continuously while a connection is in progress.
@Composable
internal fun ConnectingIcon(iconRes: Int, isConnecting: Boolean) {
    Box(
        modifier = Modifier.size(20.dp),
        contentAlignment = Alignment.Center
    ) {
        if (isConnecting) {
            // Creating the transition inside this branch drops the animation when isConnecting
            // turns false, so the next connection starts again from 0 degrees.
            val infiniteTransition = rememberInfiniteTransition(label = "conn")
            val rotation by infiniteTransition.animateFloat(
                initialValue = 0f, targetValue = 360f,
                animationSpec = infiniteRepeatable(tween(2000, easing = LinearEasing)),
                label = "connAngle"
            )
            Image(painterResource(iconRes), null, Modifier.size(20.dp).rotate(rotation))
        } else {
            Image(painterResource(iconRes), null, Modifier.size(20.dp))
        }
    }
}
