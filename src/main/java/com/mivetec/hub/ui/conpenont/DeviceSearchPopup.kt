/*
 * Builds two Compose overlays: a login prompt dialog and a device popup anchored to the bottom of
 * the screen. GoLoginDialog fills in AppActionDialog with fixed texts, sends confirm to
 * onRequestEnable and sends both cancel and outside dismissal to onDismissRequest. BudsPopup sizes
 * a panel from the smallest screen width and slides it in when show is true. It passes the device
 * and every callback to BudsPopupContent.
 */
package com.mivetec.hub.ui.conpenont

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.slideIn
import androidx.compose.animation.slideOut
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.constraintlayout.compose.ConstraintLayout
import androidx.navigation.NavController
import com.mivetec.core.model.DeviceWrapper
import com.mivetec.hub.R

@Composable
fun GoLoginDialog(
    onRequestEnable: () -> Unit,
    onDismissRequest: () -> Unit,
) {
    // visible is always true, so the caller shows or hides this dialog by choosing whether to call
    // GoLoginDialog at all.
    AppActionDialog(
        visible = true,
        title = stringResource(R.string.please_login_for_device_experience),
        message = "",
        confirmText = stringResource(R.string.agree_and_login),
        onConfirmClick = onRequestEnable,
        cancelText = stringResource(R.string.reject),
        showCancel = true,
        onCancelClick = onDismissRequest,
        onDismissRequest = onDismissRequest
    )
}

@Composable
fun BudsPopup(
    device: DeviceWrapper?,
    show: Boolean,
    connectEnabled: Boolean = true,
    onConnect: () -> Unit,
    navController: NavController,
    onDismiss: () -> Unit,
    onLogoView: (String?) -> Unit,
) {
    // For a smallest width of 360dp, the panel is 360*335/375 = 321.6dp wide and 360*268/375 + 80
    // = 337.28dp tall.
    val screenWidthDp = LocalConfiguration.current.smallestScreenWidthDp.dp
    // Popup size scales with the smallest screen width relative to a 375dp wide design
    val modifier = Modifier
        .width(screenWidthDp * 335f / 375f)
        .height((screenWidthDp * 268f / 375f) + 80.dp)
    // The full-screen Box with BottomCenter alignment and 16dp bottom padding keeps the panel
    // resting just above the bottom edge.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .padding(bottom = 16.dp),
        contentAlignment = Alignment.BottomCenter
    ){
        // Both offsets equal the panel's own height, so it slides up from below its resting place
        // and leaves downward.
        AnimatedVisibility(
            visible = show,
            modifier = modifier,
            enter = slideIn { IntOffset(0, it.height) },
            exit = slideOut { IntOffset(0, it.height) },
        ) {
            Surface(
                modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(16.dp),
                color = MaterialTheme.colorScheme.surface,
            ) {
                ConstraintLayout(modifier = Modifier.fillMaxSize()) {
                    // The arguments are positional, so their order must match BudsPopupContent's
                    // parameter order.
                    BudsPopupContent(device, onDismiss, onLogoView, onConnect, connectEnabled,navController)
                }
            }
        }
    }
}
