/*
 * Draws a dashboard card that lets the user choose one of three noise-control modes, ANC.OPEN,
 * ANC.TRANSPARENT or ANC.OFF, as a row of toggle buttons with a label row underneath. The card
 * keeps no state of its own: the incoming anc decides which button is checked, highlighted and
 * given its selected icon, and the highlight moves only when the caller recomposes with a new
 * value. Every button tap goes through the same connection gate, then calls onClick and, when the
 * tap selects a new mode, onStateChanged. Taps on the card surface outside the buttons reach
 * onClick through the clickable modifier.
 */
package com.mivetec.hub.screen.dashboard

import android.widget.Toast
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButtonDefaults
import androidx.compose.material3.IconToggleButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.SideEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.mivetec.core.model.ANC
import com.mivetec.hub.R
import com.mivetec.hub.log.AppLogUtils
import com.mivetec.hub.ui.conpenont.MyCard
import com.mivetec.hub.ui.theme.ExtendedTheme
import com.mivetec.hub.ui.theme.LocalExtendedColors

/**
 * Must be called from a Column, since it is an extension on ColumnScope. The caller owns the
 * current mode and applies changes that arrive through onStateChanged; connection only decides
 * whether a tap is ignored, refused with a toast or passed on.
 */
@Composable
fun ColumnScope.NoiseControlCard(
    anc: ANC,
    connection: MyConnection,
    onClick: () -> Unit,
    onStateChanged: (ANC) -> Unit
) {

    // Runs after each recomposition that completes. It logs the shown mode and a timestamp under
    // the ANC_PERF tag, which can be compared with the T0 entries logged on each tap.
    SideEffect {
        AppLogUtils.d("ANC_PERF", "[T4] NoiseControlCard 重组完成, anc=$anc, t=${System.currentTimeMillis()}")
    }

    // Only used to pick the track colour behind the three buttons.
    val isDarkMode = ExtendedTheme.isDarkTheme()

    // 选中项的背景色
    val selectedRowBackground = Color(0xFF35B0FD)

    // Background of the rounded track holding the buttons; the dark variant is slightly
    // translucent.
    val rowBackground = if (isDarkMode) {
        Color(0xFF2D3239).copy(alpha = 0.95f) // 深色横幅背景
    } else {
        Color(0xFFEBEBED) // 浅色横幅背景
    }
    // The context is captured here because the click lambdas cannot read composition locals.
    val context = LocalContext.current
    // The strings are resolved during composition because stringResource is composable and cannot
    // be called inside the onCheckedChange lambdas that show the toasts.
    val operationSuccess = stringResource(R.string.operation_success)
    val pleaseConnectFirst = stringResource(R.string.please_connect_device_first)
    // Card-level taps are handled by the clickable modifier, which calls onClick with no
    // connection check, unlike the buttons.
    MyCard(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 20.dp, vertical = 0.dp)
            .clickable {
                onClick()
            },
        onTap = {

        },
        shape = RoundedCornerShape(12.dp),
        color = LocalExtendedColors.current.myCardBackground
    ) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 12.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // Header row holding only the card title.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(vertical = 12.dp),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                Text(
                    text = stringResource(R.string.noise_control),
                    color = MaterialTheme.colorScheme.onBackground,
                    fontSize = MaterialTheme.typography.titleSmall.fontSize,
                    fontWeight = FontWeight.Medium,
                )
            }
            // Segmented track: clipped to a 25dp pill with rowBackground, and SpaceBetween spreads
            // the three 90dp buttons across its width.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(25.dp))
                    .background(rowBackground),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // With a tint of Color.Unspecified the icon keeps its drawable colours, so only
                // the container colour from this set can show up. This first set leaves the
                // checked content colour at its default.
                val iconButtonColors = IconButtonDefaults.iconToggleButtonColors(
                    checkedContainerColor = if (anc == ANC.OPEN) {
                        MaterialTheme.colorScheme.primaryContainer
                    } else {
                        Color.Transparent
                    },
                )
                // checked is derived from anc, and the lambda receives the toggled value. Tapping
                // the mode already shown gives checked=false, so only onClick runs. Example:
                // anc=OFF, tap this button, checked=true, so onStateChanged(ANC.OPEN) runs and the
                // success toast appears.
                IconToggleButton(
                    checked = anc == ANC.OPEN,
                    onCheckedChange = { checked ->
                        AppLogUtils.d("ANC_PERF", "[T0] 点击降噪, t=${System.currentTimeMillis()}")
                        if (connection == MyConnection.Connecting) {
                            // While a connection is being set up, taps are dropped without any
                            // feedback.
                            return@IconToggleButton
                        }
                        if (connection != MyConnection.Connected) {
                            // Any state other than Connected or Connecting refuses the tap with a
                            // toast and skips both callbacks.
                            Toast.makeText(context, pleaseConnectFirst, Toast.LENGTH_SHORT).show()
                            return@IconToggleButton
                        }

                        onClick()

                        if (checked) {
                            // The success toast is shown right after onStateChanged returns.
                            // Nothing here waits for a result or checks one.
                            onStateChanged(ANC.OPEN)
                            Toast.makeText(context, operationSuccess, Toast.LENGTH_SHORT).show()
                        }
                    },
                    modifier = Modifier
                        .width(90.dp)
                        .height(50.dp)
                        .background(
                            brush = if (anc == ANC.OPEN) {
                                // A gradient with the same colour at both ends paints solid
                                // selectedRowBackground inside the 25dp shape. This pill is what
                                // marks the selected segment on the track.
                                Brush.verticalGradient(
                                    colors = listOf(selectedRowBackground, selectedRowBackground)
                                )
                            } else {
                                Brush.verticalGradient(
                                    colors = listOf(Color.Transparent, Color.Transparent)
                                )
                            },
                            shape = RoundedCornerShape(25.dp)
                        ),
                    colors = iconButtonColors,
                    shape = RoundedCornerShape(25.dp)
                ) {
                    // The selected drawable variant follows anc, not the button's own pressed
                    // state.
                    Icon(
                        painter = painterResource(
                            if (anc == ANC.OPEN) R.drawable.ic_noise_on_selected else R.drawable.ic_noise_on
                        ),
                        contentDescription = null,
                        modifier = Modifier.size(28.dp),
                        tint = Color.Unspecified
                    )
                }
                // Same pattern as the first set, but this one also sets checkedContentColor for
                // the checked case.
                val iconButtonColors1 = IconButtonDefaults.iconToggleButtonColors(
                    checkedContainerColor = if (anc == ANC.TRANSPARENT) {
                        MaterialTheme.colorScheme.primaryContainer
                    } else {
                        Color.Transparent
                    },
                    checkedContentColor = if (anc == ANC.TRANSPARENT) {
                        MaterialTheme.colorScheme.onPrimaryContainer
                    } else {
                        Color.Unspecified
                    }
                )
                // Same gate and callback order as the noise-cancelling button. Tapping it while
                // anc is already TRANSPARENT only calls onClick.
                IconToggleButton(
                    checked = anc == ANC.TRANSPARENT,
                    onCheckedChange = { checked ->
                        AppLogUtils.d("ANC_PERF", "[T0] 点击通透, t=${System.currentTimeMillis()}")
                        if (connection == MyConnection.Connecting) {
                            return@IconToggleButton
                        }
                        if (connection != MyConnection.Connected) {
                            Toast.makeText(context, pleaseConnectFirst, Toast.LENGTH_SHORT).show()
                            return@IconToggleButton
                        }

                        onClick()

                        if (checked) {
                            // This is reached only when anc was OPEN or OFF, because only then
                            // does the toggle report checked=true.
                            onStateChanged(ANC.TRANSPARENT)
                            Toast.makeText(context, operationSuccess, Toast.LENGTH_SHORT).show()
                        }

                    },
                    modifier = Modifier
                        .width(90.dp)
                        .height(50.dp)
                        .background(
                            brush = if (anc == ANC.TRANSPARENT) {
                                // Highlight pill for the transparency segment, shown only while
                                // anc is TRANSPARENT.
                                Brush.verticalGradient(
                                    colors = listOf(selectedRowBackground, selectedRowBackground)
                                )
                            } else {
                                Brush.verticalGradient(
                                    colors = listOf(Color.Transparent, Color.Transparent)
                                )
                            },
                            shape = RoundedCornerShape(25.dp)
                        ),
                    colors = iconButtonColors1
                ) {
                    // Chooses the highlighted or plain transparency icon from anc.
                    Icon(
                        painter = painterResource(
                            if (anc == ANC.TRANSPARENT) R.drawable.ic_noise_trans_selected else R.drawable.ic_noise_trans
                        ),
                        contentDescription = null,
                        modifier = Modifier.size(28.dp),
                        tint = Color.Unspecified
                    )
                }
                // Colours for the off button, built the same way as the transparency set.
                val iconButtonColors2 = IconButtonDefaults.iconToggleButtonColors(
                    checkedContainerColor = if (anc == ANC.OFF) {
                        MaterialTheme.colorScheme.primaryContainer
                    } else {
                        Color.Transparent
                    },
                    checkedContentColor = if (anc == ANC.OFF) {
                        MaterialTheme.colorScheme.onPrimaryContainer
                    } else {
                        Color.Unspecified
                    }
                )
                // Same gate as the other two buttons. Selecting OFF goes through
                // onStateChanged(ANC.OFF) like any other mode.
                IconToggleButton(
                    checked = anc == ANC.OFF,
                    onCheckedChange = { checked ->
                        AppLogUtils.d("ANC_PERF", "[T0] 点击关闭, t=${System.currentTimeMillis()}")
                        if (connection == MyConnection.Connecting) {
                            return@IconToggleButton
                        }
                        if (connection != MyConnection.Connected) {
                            Toast.makeText(context, pleaseConnectFirst, Toast.LENGTH_SHORT).show()
                            return@IconToggleButton
                        }

                        onClick()

                        if (checked) {
                            // Reached only when the current mode was OPEN or TRANSPARENT.
                            onStateChanged(ANC.OFF)
                            Toast.makeText(context, operationSuccess, Toast.LENGTH_SHORT).show()
                        }
                    },
                    modifier = Modifier
                        .width(90.dp)
                        .height(50.dp)
                        .background(
                            brush = if (anc == ANC.OFF) {
                                // Highlight pill for the off segment, shown only while anc is OFF.
                                Brush.verticalGradient(
                                    colors = listOf(selectedRowBackground, selectedRowBackground)
                                )
                            } else {
                                Brush.verticalGradient(
                                    colors = listOf(Color.Transparent, Color.Transparent)
                                )
                            },
                            shape = RoundedCornerShape(25.dp)
                        ),
                    colors = iconButtonColors2
                ) {
                    // This icon is 24dp while the other two are 28dp; all sit inside identical
                    // 50dp-high buttons.
                    Icon(
                        painter = painterResource(
                            if (anc == ANC.OFF) R.drawable.ic_noise_off_selected else R.drawable.ic_noise_off
                        ),
                        contentDescription = null,
                        modifier = Modifier.size(24.dp),
                        tint = Color.Unspecified
                    )
                }
            }

            // The labels use the same 90dp width and SpaceBetween as the buttons, so each label
            // lines up under its button. The label order must match the button order above.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(vertical = 10.dp),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // A single line with ellipsis keeps long translations within the 90dp column
                // instead of wrapping and misaligning the row.
                Text(
                    text = stringResource(R.string.noise_cancelling),
                    modifier = Modifier.width(90.dp),
                    color = LocalExtendedColors.current.cardArrowIconColor,
                    fontSize = 14.sp,
                    fontWeight = FontWeight.Normal,
                    textAlign = TextAlign.Center,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1
                )
                // Label for the middle button, the transparency mode.
                Text(
                    text = stringResource(R.string.transparency),
                    modifier = Modifier.width(90.dp),
                    color = LocalExtendedColors.current.cardArrowIconColor,
                    fontSize = 14.sp,
                    fontWeight = FontWeight.Normal,
                    textAlign = TextAlign.Center,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1
                )
                // Label for the right-hand button, which sends ANC.OFF.
                Text(
                    text = stringResource(R.string.off),
                    modifier = Modifier.width(90.dp),
                    color = LocalExtendedColors.current.cardArrowIconColor,
                    fontSize = 14.sp,
                    fontWeight = FontWeight.Normal,
                    textAlign = TextAlign.Center,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1
                )
            }

        }
    }
}
