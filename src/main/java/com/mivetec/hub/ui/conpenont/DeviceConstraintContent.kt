/*
 * Shows a device detail card inside a caller's ConstraintLayout, with a close button, the device's
 * name and address, a device preview, and Connect and Back buttons. Content is the only
 * composable; it reads everything from constructor values. Each pass writes the shared tracker,
 * resets the scope and creates fresh references. After emitting the card, it compares the scope's
 * helper hash with the value taken before the reset, and reports a change only after composition
 * is applied.
 */
package com.mivetec.hub.ui.conpenont

import android.view.View
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.SideEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.constraintlayout.compose.ConstraintLayoutScope
import androidx.navigation.NavController

import com.mivetec.core.model.DeviceWrapper
import com.mivetec.hub.screen.HubPreview
import com.mivetec.hub.ui.theme.ExtendedTheme

/**
 * A null device leaves the name and address texts empty instead of hiding the card.
 */
internal class DeviceConstraintContent(
    private val contentTracker: MutableState<Unit>,
    private val scope: ConstraintLayoutScope,
    private val onHelpersChanged: () -> Unit,
    private val onDismiss: () -> Unit,
    private val device: DeviceWrapper?,
    private val onLogoView: (View) -> Unit,
    private val onConnect: () -> Unit,
    private val connectEnabled: Boolean,
    private val navController: NavController
) {
    @Composable
    fun Content() {
        // Assigned on every composition of this content, before the scope is reset.
        contentTracker.value = Unit
        // Read before reset, so the comparison at the end can tell whether this pass changed the
        // helpers.
        val helpersHashCode = scope.helpersHashCode
        scope.reset()
        // Both references are recreated on each pass because reset drops the previous ones; only
        // closeRef is given constraints here.
        val (contentRef, closeRef) = scope.createRefs()
        // Pinned to the parent's end with its top linked to contentRef's top; tapping it calls
        // onDismiss.
        IconButton(
            onClick = onDismiss,
            modifier = with(scope) {
                Modifier.constrainAs(closeRef) {
                    top.linkTo(contentRef.top)
                    end.linkTo(parent.end)
                }
            }
        ) { Icon(imageVector = Icons.Default.Close, contentDescription = null) }
        Column(modifier = Modifier.fillMaxWidth()) {
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(10.dp, 34.dp, 10.dp, 0.dp),
                horizontalAlignment = Alignment.Start
            ) {
                // The name is bold and cut to one line with an ellipsis, while the address below
                // has no line limit.
                Text(
                    text = device?.deviceName ?: "",
                    modifier = Modifier.padding(bottom = 6.dp),
                    color = MaterialTheme.colorScheme.onSurface,
                    fontSize = MaterialTheme.typography.bodyLarge.fontSize,
                    fontWeight = FontWeight.Bold,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1
                )
                Text(
                    text = device?.address ?: "",
                    color = ExtendedTheme.colors.tertiaryText,
                    fontSize = MaterialTheme.typography.bodyMedium.fontSize,
                    fontWeight = FontWeight.Normal
                )
            }
            // The padding comes before fillMaxHeight, so the preview row takes 40% of the height
            // left after that padding.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(12.dp, 10.dp, 12.dp, 12.dp)
                    .fillMaxHeight(0.4f),
                horizontalArrangement = Arrangement.Center,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // Type and dial id fall back to empty strings, but imageId goes through toString
                // on a nullable result, so a null device passes the text "null".
                HubPreview(
                    device?.deviceType ?: "",
                    device?.dialId ?: "",
                    device?.imageId.toString(),
                    { onLogoView(it) }
                )
            }
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(12.dp, 6.dp),
                horizontalArrangement = Arrangement.Center,
                verticalAlignment = Alignment.CenterVertically
            ) {
                Button(
                    onClick = onConnect,
                    modifier = Modifier.fillMaxWidth(),
                    enabled = connectEnabled,
                    shape = RoundedCornerShape(12.dp),
                    colors = ButtonDefaults.buttonColors(
                        containerColor = MaterialTheme.colorScheme.primary,
                        contentColor = MaterialTheme.colorScheme.secondaryContainer
                    ),
                    content = { Text(text = "Connect") })
            }
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(12.dp, 6.dp),
                horizontalArrangement = Arrangement.Center,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // Both values follow one theme test: the dark theme gives no border and the
                // cardButtonDefault container, and the light theme gives a white container with a
                // 1dp primary border.
                val borderStroke = if (ExtendedTheme.isDarkTheme()) null else BorderStroke(1.dp, MaterialTheme.colorScheme.primary)
                val containerColor = if (ExtendedTheme.isDarkTheme()) ExtendedTheme.colors.cardButtonDefault else Color.White
                // Back pops the NavController back stack directly rather than calling onDismiss.
                Button(
                    onClick = { navController.popBackStack() },
                    modifier = Modifier.fillMaxWidth(),
                    shape = RoundedCornerShape(12.dp),
                    colors = ButtonDefaults.buttonColors(
                        containerColor = containerColor,
                        contentColor = MaterialTheme.colorScheme.secondaryContainer
                    ),
                    border = borderStroke,
                    content = { Text(text = "Back") })
            }
        }
        // Notify the layout when constraint helpers changed during this composition
        val currentHelpersHashCode = scope.helpersHashCode
        // For example, a hash of 7 before reset and 9 now means the helpers changed, so the
        // callback is scheduled; equal values skip it.
        if (currentHelpersHashCode != helpersHashCode) {
            // SideEffect runs onHelpersChanged after this composition is applied, not while it is
            // running.
            SideEffect(onHelpersChanged)
        }
    }
}
