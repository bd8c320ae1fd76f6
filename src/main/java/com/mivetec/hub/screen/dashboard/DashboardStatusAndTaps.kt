/*
 * Builds the dashboard's connection header and the handlers for its taps. ConnectStatusColumn
 * shows a one-line title beside a connecting icon, above a gradient bar. The title records its
 * measured pixel width in titleWidth during layout, and the bar reads that width to size itself,
 * so the shared state links the two. The tap handlers for find device, mode switch and screen-off
 * time navigate only when checkConnectState returns true. onConnectClick logs the current state
 * and then asks the view model to connect, while modeSettingsTrailing renders the mode label and
 * arrow at the end of a settings row.
 */
package com.mivetec.hub.screen.dashboard

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.TextAutoSize
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.zIndex
import androidx.navigation.NavController
import com.mivetec.core.model.ANC
import com.mivetec.core.usecase.DeviceStateModel
import com.mivetec.hub.R
import com.mivetec.hub.log.AppLogUtils
import com.mivetec.hub.ui.theme.ExtendedTheme
import com.mivetec.hub.ui.theme.HubMemberTextStyles
import kotlin.collections.listOf
import kotlin.jvm.internal.Ref
import kotlin.ranges.coerceAtLeast

/**
 * Connection title with a connecting icon, underlined by a gradient bar
 * that is at least as wide as the measured title.
 */
@Composable
internal fun ConnectStatusColumn(
    connectState: State<MyConnection>,
    density: Density,
    titleText: Ref.ObjectRef<String>,
    titleWidth: MutableState<Int>,
    connectIconState: State<Int>,
) {
    Column(
        modifier = Modifier
            .padding(start = 8.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // True only for MyConnection.Connecting; any other connection value passes false to
        // ConnectingIcon.
        val isConnecting = connectState.value == MyConnection.Connecting

        // Its zIndex of 5 is above the bar's zIndex of 1, so among the Column's children the title
        // row is drawn over the bar.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(28.dp)
                .zIndex(5f),
            contentAlignment = Alignment.CenterStart,
        ) {
            Row(
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.Start,
            ) {
                // Step-based auto-sizing picks a font between 15sp and 20sp that fits one line.
                // onTextLayout then stores the resulting pixel width, so the bar below follows
                // whichever size was chosen.
                Text(
                    text = titleText.element,
                    autoSize = TextAutoSize.StepBased(
                        minFontSize = 15.sp,
                        maxFontSize = 20.sp,
                    ),
                    maxLines = 1,
                    onTextLayout = { result: TextLayoutResult ->
                        titleWidth.value = result.size.width
                    },
                    style = TextStyle(fontWeight = FontWeight.Bold),
                    color = MaterialTheme.colorScheme.onBackground,
                )
                Spacer(modifier = Modifier.width(5.dp))
                ConnectingIcon(
                    connectIconState.value,
                    isConnecting,
                )
            }
        }
        // The stored width is in pixels and is converted with density, then held to at least 24dp.
        // For example, at density 2.0 a 120px title gives a 60dp bar, while 0 before the first
        // layout gives 24dp. The gradient fades from full primary to transparent, left to right.
        Box(
            modifier = Modifier
                .offset(y = 1.dp)
                .clip(RoundedCornerShape(3.dp))
                .width(
                    density
                        .run { titleWidth.value.toDp() }
                        .coerceAtLeast(24.dp),
                )
                .zIndex(1f)
                .height(2.5.dp)
                .background(
                    brush = Brush.horizontalGradient(
                        listOf(
                            MaterialTheme.colorScheme.primary,
                            MaterialTheme.colorScheme.primary.copy(alpha = 0.5f),
                            MaterialTheme.colorScheme.primary.copy(alpha = 0.0f),
                        ),
                    ),
                ),
        )
    }
}
internal fun onConnectClick(
    connectState: State<MyConnection>,
    viewModel: DashboardViewModel,
    deviceTypeState: State<String>,
    dialIdState: MutableState<String>,
    dialIdFromCbState: String,
) {
    val connectState = connectState.value
    val deviceTypeState = deviceTypeState.value
    // Falls back to dialIdFromCbState when the stored dial id is empty or whitespace. The result
    // is used only in the log message.
    val dialId = dialIdState.value.ifBlank { dialIdFromCbState }
    AppLogUtils.d(
        "ConnectTapTrace",
        "DashboardScreen.onConnect invoke state=$connectState deviceType=$deviceTypeState dialId=$dialId",
    )
    // The connection attempt is made whatever the current connection state or device type is.
    viewModel.tryConnect()
}

private fun ancValue(state: MutableState<ANC>): ANC = state.value

internal fun onAncSelected(
    viewModel: DashboardViewModel,
    state: MutableState<ANC>,
    anc: ANC,
) {
    // The local selection is written before the view model is notified, so the screen state
    // already holds the new ANC value when onAncChanged runs.
    state.value = anc
    viewModel.onAncChanged(anc)
}

internal fun onFindDeviceClick(
    navController: NavController,
    state: State<DeviceStateModel>,
    connectState: State<MyConnection>,
    connectReadyState: MutableState<Boolean>,
) {
    // Logs the name of the device's eq value under the tag "jjj" before any connection check.
    AppLogUtils.d("jjj", state.value.eq.name)
    // Navigation to the FIND_DEVICE route happens only when checkConnectState returns true for the
    // current connection and readiness states.
    if (checkConnectState(connectState, connectReadyState)) {
        navController.navigate("FIND_DEVICE")
    }
}

internal fun onModeSwitchClick(
    navController: NavController,
    connectState: State<MyConnection>,
    connectReadyState: MutableState<Boolean>,
) {
    if (checkConnectState(connectState, connectReadyState)) {
        navController.navigate("MODE_SWITCH")
    }
}

@Composable
internal fun RowScope.modeSettingsTrailing(
    settingEndSpacing: Dp,
    state: State<DeviceStateModel>,
) {
    Text(
        text = stringResource(
            if (state.value.headphonesMode.ordinal == 1) {
                R.string.game_mode
            } else {
                R.string.music_mode
            },
        ),
        style = HubMemberTextStyles.bodyMuted14,
        color = ExtendedTheme.colors.cardArrowIconColor,
    )
    Spacer(modifier = Modifier.width(settingEndSpacing))
    // Color.Unspecified leaves the drawable's own colours untinted, and the null description marks
    // the arrow as decorative.
    Icon(
        painter = painterResource(R.drawable.ic_arrow_right),
        contentDescription = null,
        modifier = Modifier.size(16.dp),
        tint = Color.Unspecified,
    )
}

internal fun onScreenOffTimeClick(
    navController: NavController,
    connectState: State<MyConnection>,
    connectReadyState: MutableState<Boolean>,
) {
    // Uses the same connection gate as the other navigation taps before opening the
    // SCREEN_OFF_TIME route.
    if (checkConnectState(connectState, connectReadyState)) {
        navController.navigate("SCREEN_OFF_TIME")
    }
}
