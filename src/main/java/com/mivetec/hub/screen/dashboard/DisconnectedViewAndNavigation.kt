/*
 * Draws the dashboard's connection-status pill and the trailing part of a settings row, and guards
 * two navigation actions behind the connection state. DisconnectedView picks one of four views
 * from a MyConnection value. Taps on the Disconnected and Failed buttons go through
 * throttledTapConnect, which keeps one remembered timestamp so repeated taps within
 * TAP_CONNECT_GUARD_MS of the last accepted tap are dropped. The navigation helpers navigate to a
 * fixed route only when checkConnectState returns true for the given state and canCall flag.
 */
package com.mivetec.hub.screen.dashboard

import android.os.SystemClock
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.navigation.NavController
import com.mivetec.core.usecase.DeviceStateModel
import com.mivetec.hub.R
import com.mivetec.hub.log.AppLogUtils
import com.mivetec.hub.ui.theme.ExtendedTheme
import com.mivetec.hub.ui.theme.HubMemberTextStyles

//region Composables

/**
 * 连接设置项尾部操作区：
 * - 已连接时显示屏幕常亮时间
 * - 统一显示右箭头图标
 */
@Composable
internal fun RowScope.screenOffTrailing(
    connectionState: State<MyConnection>,
    spaceBetween: Dp,
    deviceInfo: State<DeviceStateModel>,
) {
    // The hold-on time label is shown only while connected. In every other state the row shows
    // just the spacer and the arrow.
    if (connectionState.value == MyConnection.Connected) {
        val holdOnTime = deviceInfo.value.screenHoldOnTime
        // Both 0 and -1 show the "always on" label. Any other value, including other negatives, is
        // formatted as seconds; for example, 30 fills the seconds format with 30.
        if (holdOnTime != 0 && holdOnTime != -1) {
            Text(
                text = stringResource(R.string.seconds_format, holdOnTime),
                color = ExtendedTheme.colors.cardArrowIconColor,
                style = HubMemberTextStyles.bodyMuted14,
            )
        } else {
            Text(
                text = stringResource(R.string.always_on),
                color = ExtendedTheme.colors.cardArrowIconColor,
                style = HubMemberTextStyles.bodyMuted14,
            )
        }
    }
    // The spacer and arrow are drawn in every connection state, so the arrow stays in place
    // whether or not the time label is present.
    Spacer(Modifier.width(spaceBetween))
    Icon(
        painter = painterResource(R.drawable.ic_arrow_right),
        modifier = Modifier.size(16.dp),
        contentDescription = null,
        tint = Color.Unspecified,
    )
}

/**
 * 仅在已连接状态下进入远程相机。
 */
internal fun navigateCameraIfConnected(
    controller: NavController,
    connectionState: State<MyConnection>,
    canCall: MutableState<Boolean>,
) {
    // Navigation depends entirely on checkConnectState's result. canCall is passed straight
    // through, so whatever that check does with the flag happens before any navigation.
    if (checkConnectState(connectionState, canCall)) {
        // The route is a plain string literal. It must match the destination name used wherever
        // the navigation graph is built.
        controller.navigate("REMOTE_CAMERA")
    }
}

/**
 * 仅在已连接状态下进入设备信息。
 */
internal fun navigateDeviceInfoIfConnected(
    controller: NavController,
    connectionState: State<MyConnection>,
    canCall: MutableState<Boolean>,
) {
    // Uses the same gate as the camera helper, so both destinations follow one connection rule.
    if (checkConnectState(connectionState, canCall)) {
        controller.navigate("DEVICE_INFO")
    }
}

/**
 * 根据连接状态切换 Connected/Disconnected/Connecting/Failed 按钮视图。
 */
@Composable
fun DisconnectedView(state: MyConnection, tapConnect: () -> Unit) {
    AppLogUtils.d("DisconnectedView", state.name)
    // The timestamp is remembered outside the when block, so it survives recomposition and is
    // shared by the Disconnected and Failed buttons. A tap accepted in one state throttles a tap
    // in the other. A value of 0 means no tap has been accepted yet.
    val lastTapConnectAt = remember { mutableStateOf(0L) } // 最近执行点击动作
    when (state) {
        MyConnection.Connected -> {
            // onClick does nothing: in the connected state the button only shows status.
            TextButton(
                onClick = {},
                modifier = Modifier.defaultMinSize(minHeight = 40.dp),
                shape = CircleShape,
            ) {
                Text(
                    text = stringResource(R.string.hub_connected),
                    style = HubMemberTextStyles.labelEmphasisOnPrimary
                )
            }

        }

        MyConnection.Connecting -> {
            // The icon turns 0 to 360 degrees every 2000 ms with linear easing, then restarts at
            // 0, so it spins at constant speed. The transition exists only while the state is
            // Connecting.
            val rotation by rememberInfiniteTransition()
                .animateFloat(
                    initialValue = 0f,
                    targetValue = 360f,
                    animationSpec = infiniteRepeatable(
                        animation = tween(2000, easing = LinearEasing)
                    )
                )
            Row(
                Modifier
                    .defaultMinSize(minHeight = 40.dp)
                    .background(ExtendedTheme.colors.accentTeal, CircleShape)
                    .padding(horizontal = 10.dp),
                horizontalArrangement = Arrangement.Center,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Icon(
                    painter = painterResource(R.drawable.ic_loading2),
                    tint = Color.Unspecified,
                    modifier = Modifier
                        .size(20.dp)
                        .rotate(rotation),
                    contentDescription = null,
                )
                Spacer(Modifier.width(8.dp))
                Text(
                    text = stringResource(R.string.connecting),
                    color = MaterialTheme.colorScheme.onPrimary,
                    style = HubMemberTextStyles.bodyMuted14,
                )
            }
        }

        MyConnection.Disconnected -> {
            // The current state is passed only so the throttle can log it. The throttle decision
            // depends on time alone.
            TextButton(
                onClick = {
                    throttledTapConnect(
                        connection = state,
                        lastTapConnectAt = lastTapConnectAt,
                        onActualConnect = tapConnect,
                    )
                },
                shape = CircleShape,
                modifier = Modifier.defaultMinSize(minHeight = 40.dp),
                colors = ButtonDefaults.textButtonColors(
                    containerColor = ExtendedTheme.colors.accentTeal,
                ),
            ) {
                Text(text = stringResource(R.string.app_human_empty))
            }
        }

        MyConnection.Failed -> {
            // Shares the same throttle and timestamp as the Disconnected button.
            TextButton(
                onClick = {
                    throttledTapConnect(
                        connection = state,
                        lastTapConnectAt = lastTapConnectAt,
                        onActualConnect = tapConnect,
                    )
                },
                shape = CircleShape,
                modifier = Modifier.defaultMinSize(minHeight = 40.dp),
                colors = ButtonDefaults.textButtonColors(
                    containerColor = ExtendedTheme.colors.accentTeal,
                ),
            ) {
                Text(
                    text = stringResource(R.string.connect_fail),
                    style = HubMemberTextStyles.bodyMuted14.copy(color = ExtendedTheme.colors.red),
                )
            }
        }
    }
}

/**
 * 断开连接按钮防抖：
 * - 过滤短时间内重复点击，避免用户连续触发造成多次连接
 */
private fun throttledTapConnect(
    connection: MyConnection,
    lastTapConnectAt: MutableState<Long>,
    onActualConnect: () -> Unit,
) {
    val now = SystemClock.elapsedRealtime()
    // -1 marks the first accepted tap. It falls outside the blocked range, so that tap always
    // passes. Example: if the last accepted tap was at 1000 and now is 1300, deltaMs is 300, which
    // is blocked. At 1500, deltaMs is 500, which passes because the range excludes 500.
    val deltaMs = if (lastTapConnectAt.value == 0L) -1L else (now - lastTapConnectAt.value)
    val blocked = deltaMs in 0 until TAP_CONNECT_GUARD_MS
    if (blocked) {
        AppLogUtils.d("ConnectTapTrace", "DisconnectedView.tap blocked deltaMs=$deltaMs state=$connection")
        return
    }
    AppLogUtils.d("ConnectTapTrace", "DisconnectedView.tap pass deltaMs=$deltaMs state=$connection")

    // The timestamp is updated only for accepted taps, so blocked taps do not extend the window.
    // With taps every 400 ms after an accepted tap at 0, the tap at 400 is blocked and the tap at
    // 800 passes.
    lastTapConnectAt.value = now
    // The time is recorded before the callback runs, so a tap that arrives while the connect call
    // is in progress is already throttled.
    onActualConnect()
}
//endregion

//region Constants
private const val TAP_CONNECT_GUARD_MS = 500L
//endregion
