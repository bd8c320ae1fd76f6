/*
 * Builds the scrollable device dashboard in Jetpack Compose. A translucent top bar fades in as the
 * content scrolls over a theme-dependent background. Below it, a column of cards and setting rows
 * appears only for the features the supported model reports. Connection and device state are
 * wrapped with rememberUpdatedState, so click lambdas always read the newest values. Most actions
 * first pass through checkConnectState, which lets them run, ignores them while connecting, or
 * raises the caller-owned connect-fail dialog flag. The power-off, reset and delete dialog flags
 * belong to the caller too, and this code only ever sets them to true.
 */
package com.mivetec.hub.screen.dashboard

import androidx.compose.foundation.background
import androidx.compose.foundation.Image
import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.CenterAlignedTopAppBar
import androidx.compose.material3.Icon
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.zIndex
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.positionInRoot
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.navigation.NavController
import com.mivetec.core.model.DeviceFeature
import com.mivetec.core.usecase.SupportedModel
import com.mivetec.core.usecase.DeviceStateModel
import com.mivetec.hub.R
import com.mivetec.hub.log.AppLogUtils
import com.mivetec.hub.screen.ProductPreview
import com.mivetec.hub.ui.theme.ExtendedTheme
import com.mivetec.hub.ui.theme.LocalExtendedColors
import kotlin.jvm.internal.Ref

/**
 * Lays out the whole dashboard: background image, fixed top bar, and a scrolling column of
 * feature-gated items. Dialog visibility is returned to the caller by setting the passed
 * MutableState flags rather than by showing dialogs here.
 */
@Composable
internal fun DashboardContent(
    scrollState: ScrollState,
    statusBarTop: Dp,
    connectionState: MyConnection,
    density: Density,
    deviceTitle: String,
    selectedIndex: MutableState<Int>,
    connectionDrawable: Int,
    currentDeviceType: String,
    cachedDialIdHex: String,
    deviceStateDialIdHex: String,
    viewModel: DashboardViewModel,
    navController: NavController,
    deviceStateModel: DeviceStateModel,
    cachedImageIdHex: String,
    deviceStateImageIdHex: String,
    supportedModel: SupportedModel,
    showConnectFailDialog: MutableState<Boolean>,
    topPadding: Dp,
    dividerBottomPadding: Dp,
    showPowerOffDialog: MutableState<Boolean>,
    showResetDialog: MutableState<Boolean>,
    showDeleteDialog: MutableState<Boolean>,
) {
    // Wrapping these inputs in State lets lambdas that outlive one composition, such as click
    // handlers, read the latest connection, device status and feature set instead of the values
    // captured when they were created.
    val connectState = rememberUpdatedState(connectionState)
    val deviceStatus = rememberUpdatedState(deviceStateModel)
    val deviceFeatures = rememberUpdatedState(supportedModel)
    val showDialog = showConnectFailDialog
    // Takes the raw float of the status bar inset so it can be added to other dp values below; it
    // is turned back into Dp with .dp each time it is used.
    val topBarPadding = statusBarTop.value
    // Both spacings are plain floats in dp units, converted with .dp at the icon spacer and the
    // trailing setting content.
    val settingIconTextSpacing = 12f
    val settingTrailingSpacing = 6f
    // Holds the device title in a mutable reference handed to ConnectStatusColumn. It is created
    // anew on every composition, so it always starts from the current deviceTitle.
    val titleText = Ref.ObjectRef<String>().apply { element = deviceTitle }
    // Remembered across recompositions and starting at 0; it is handed to ConnectStatusColumn
    // together with the title.
    val titleWidth = remember { mutableStateOf(0) }
    val connectIconState = rememberUpdatedState(connectionDrawable)
    // Opacity grows linearly with the scroll offset in pixels and is capped at 0.92. For example,
    // offset 0 gives 0, offset 90 gives 0.5 × 0.92 = 0.46, and any offset of 180 or more gives
    // 0.92.
    val navBarContainerAlpha =
        (scrollState.value / 180f).coerceIn(0f, 1f) * 0.92f
    // The bar tint matches the theme, so the fading fill blends toward black in dark theme and
    // toward white in light theme.
    val topBarBaseColor = if (ExtendedTheme.isDarkTheme()) Color.Black else Color.White
    val topBarContainerColor = topBarBaseColor.copy(alpha = navBarContainerAlpha)
    Box(
        modifier = Modifier.fillMaxSize(),
        contentAlignment = Alignment.TopStart
    ) {
        // The decorative background exists only in light theme. Because it is the first child of
        // the Box, it is drawn beneath everything else.
        if (!ExtendedTheme.isDarkTheme()) {
            Image(
                painter = androidx.compose.ui.res.painterResource(id = R.drawable.ic_dev_bg),
                contentDescription = null,
                modifier = Modifier
                    .fillMaxWidth()
                    .align(Alignment.TopCenter),
                contentScale = ContentScale.FillWidth
            )
        }

        // The raised zIndex keeps the top bar above the scrolling Column, which is declared later
        // and would otherwise draw over it as content scrolls up.
        Box(modifier = Modifier.fillMaxWidth().zIndex(10f), contentAlignment = Alignment.TopStart) {
            // This box spans the status bar plus 50dp and carries the scroll-driven translucent
            // fill behind the transparent app bar.
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(topBarPadding.dp + 50.dp)
                    .onGloballyPositioned {
                        // Logs the fill's root position and height on every layout pass, for
                        // comparison with the app bar log below.
                        AppLogUtils.d(
                            "DashboardLayoutPos",
                            "navBgY=${it.positionInRoot().y} navBgH=${it.size.height}"
                        )
                    }
                    .background(topBarContainerColor)
            )
            // The app bar has a transparent container and zero window insets. The status bar gap
            // is already applied through the top padding, so the fill box behind it supplies the
            // visible color.
            CenterAlignedTopAppBar(
                title = DashboardScreenContent.emptyTopBarTitle,
                modifier = Modifier.padding(top = topBarPadding.dp).onGloballyPositioned {
                    AppLogUtils.d(
                        "DashboardLayoutPos",
                        "appBarY=${it.positionInRoot().y} appBarH=${it.size.height}"
                    )
                },
                navigationIcon = {
                    ConnectStatusColumn(connectState, density, titleText, titleWidth, connectIconState)
                },
                actions = DashboardScreenContent.emptyTopBarActions,
                colors = TopAppBarDefaults.topAppBarColors(
                    containerColor = Color.Transparent
                ),
                windowInsets = WindowInsets(0.dp, 0.dp, 0.dp, 0.dp)
            )
        }

        // The top padding is the expanded app bar height plus the status bar inset, so the first
        // item starts just below the bar. Scrolled content then passes underneath the raised top
        // bar.
        Column(
            modifier = Modifier.fillMaxWidth().verticalScroll(scrollState)
                .padding(top = TopAppBarDefaults.TopAppBarExpandedHeight + topBarPadding.dp),
            verticalArrangement = Arrangement.spacedBy(11.dp),
            horizontalAlignment = Alignment.Start
        ) {
            // The cached id wins unless it is blank; a blank cache falls back to the live id.
            val previewDialId = cachedDialIdHex.ifBlank { deviceStateDialIdHex }
            // Follows the same rule as the dial id: the cached image id is used unless blank,
            // otherwise the live id from device state is used.
            val previewImageId = cachedImageIdHex.ifBlank { deviceStateImageIdHex }
            // Keeps the device type readable as current state from the connect action created
            // below.
            val deviceTypeState = rememberUpdatedState(currentDeviceType)
            // The connect action receives both the cached and the live dial id. The cached id is
            // wrapped in a newly created state on each click.
            val productActionClick = {
                onConnectClick(
                    connectState, viewModel, deviceTypeState, mutableStateOf(cachedDialIdHex), deviceStateDialIdHex
                )
            }

            // Battery levels come from the latest device state for the left, right and case
            // values, and the preview's connect action is the lambda above.
            ProductPreview(
                type = currentDeviceType,
                dialId = previewDialId,
                imageId = previewImageId,
                connectionState = connectState.value,
                left = deviceStatus.value.leftBattery,
                right = deviceStatus.value.rightBattery,
                box = deviceStatus.value.boxBattery,
                onConnect = productActionClick
            )

            // The picture card is shown when the model supports either online wallpapers or custom
            // dials; supportsAny needs only one match.
            if (deviceFeatures.value.supportsAny(DeviceFeature.ONLINE_WALLPAPER, DeviceFeature.CUSTOM_DIAL)) {
                PictureCard(
                    navController = navController,
                    deviceType = currentDeviceType,
                    connectionState = connectState.value,
                    onClick = {
                        val tag = "jjj"
                        val message = "${deviceStatus.value.eq.name}"
                        AppLogUtils.d(tag, message)
                        if (checkConnectState(connectState, showDialog).not()) return@PictureCard
                    }
                )
            }

            // The equalizer card lists the model's own presets and marks the current one from
            // device state. The custom option is offered only when custom equalizer is also
            // supported.
            if (deviceFeatures.value.supports(DeviceFeature.EQUALIZER)) {
                EqualizerCard(
                    navController = navController,
                    eqList = deviceFeatures.value.eqList,
                    currentEq = deviceStatus.value.eq,
                    connectionState = connectState.value,
                    showCustomEqualizer = deviceFeatures.value.supports(DeviceFeature.CUSTOM_EQUALIZER),
                    onClicks = {
                        checkConnectState(connectState, showDialog)
                    },
                    onEqualizer = {
                        viewModel.changeEqualize(it)
                    }
                )
            }

            // Remembered once with the anc value reported at first composition. It is handed to
            // onAncSelected together with each choice the user makes.
            val displayedAnc = remember { mutableStateOf(deviceStatus.value.anc) }
            // Shortly after a click, show the chosen ANC until the device reports it
            val activeAnc = if (displayedAnc.value != deviceStatus.value.anc &&
                System.currentTimeMillis() - viewModel.lastAncClickTime < 3000
            ) {
                // Example: if the user chose a new mode 1000 ms ago and the device still reports
                // the old one, the chosen mode is shown.
                displayedAnc.value
            } else {
                // Once the reported value matches, or 3000 ms have passed since
                // viewModel.lastAncClickTime, the device-reported value is shown even if the
                // device never confirmed the choice. The check runs only when this code
                // recomposes.
                deviceStatus.value.anc
            }
            // Noise control receives the resolved activeAnc rather than the raw device value, so
            // the user's choice is not briefly replaced by the stale reported state.
            if (deviceFeatures.value.supports(DeviceFeature.NOISE_CONTROL)) {
                NoiseControlCard(
                    anc = activeAnc,
                    connection = connectState.value,
                    onClick = {
                        checkConnectState(connectState, showDialog)
                    },
                    onStateChanged = {
                        onAncSelected(
                            viewModel, displayedAnc, it
                        )
                    }
                )
            }

            // Find device appears when either the earphones or the case can be located. The
            // handler receives the device status along with the connection check inputs.
            if (deviceFeatures.value.supportsAny(DeviceFeature.FIND_EARPHONE, DeviceFeature.FIND_CASE)) {
                SettingItem(
                    label = stringResource(id = R.string.find_device),
                    onClick = {
                        onFindDeviceClick(
                            navController, deviceStatus, connectState, showDialog
                        )
                    },
                    right = {

                    },
                    leftIcon = {
                        Icon(
                            painter = painterResource(R.drawable.ic_find_device),
                            contentDescription = null,
                            modifier = Modifier.size(20.dp),
                            tint = Color.Unspecified
                        )
                        Spacer(modifier = Modifier.width(settingIconTextSpacing.dp))
                    }
                )
            }

            // Mode settings shows a trailing summary built from the current device status, placed
            // after the standard trailing spacing.
            if (deviceFeatures.value.supports(DeviceFeature.EARPHONE_MODE)) {
                SettingItem(
                    label = stringResource(id = R.string.mode_settings),
                    onClick = {
                        onModeSwitchClick(
                            navController, connectState, showDialog
                        )
                    },
                    right = {
                        modeSettingsTrailing(
                            settingTrailingSpacing.dp, deviceStatus
                        )
                    },
                    leftIcon = {
                        Icon(
                            painter = painterResource(R.drawable.ic_mode_switch),
                            contentDescription = null,
                            modifier = Modifier.size(20.dp),
                            tint = Color.Unspecified
                        )
                        Spacer(modifier = Modifier.width(settingIconTextSpacing.dp))
                    }
                )
            }

            // The screen-off timeout row's trailing content depends on both the connection state
            // and the device status.
            if (deviceFeatures.value.supports(DeviceFeature.SCREEN_OFF_TIMEOUT)) {
                SettingItem(
                    label = stringResource(id = R.string.screen_off_time),
                    onClick = {
                        onScreenOffTimeClick(
                            navController, connectState, showDialog
                        )
                    },
                    right = {
                        screenOffTrailing(
                            connectState, settingTrailingSpacing.dp, deviceStatus
                        )
                    },
                    leftIcon = {
                        Icon(
                            painter = painterResource(R.drawable.ic_screen_off),
                            contentDescription = null,
                            modifier = Modifier.size(20.dp),
                            tint = Color.Unspecified
                        )
                        Spacer(modifier = Modifier.width(settingIconTextSpacing.dp))
                    }
                )
            }

            // The remote camera row has no trailing content and opens only through
            // navigateCameraIfConnected.
            if (deviceFeatures.value.supports(DeviceFeature.CAMERA_PREVIEW)) {
                SettingItem(
                    label = stringResource(id = R.string.remote_camera),
                    onClick = {
                        navigateCameraIfConnected(
                            navController, connectState, showDialog
                        )
                    },
                    leftIcon = {
                        Icon(
                            painter = painterResource(R.drawable.ic_remote_camera),
                            contentDescription = null,
                            modifier = Modifier.size(20.dp),
                            tint = Color.Unspecified
                        )
                        Spacer(modifier = Modifier.width(settingIconTextSpacing.dp))
                    }
                )
            }

            // Device info is the only setting row here that is not gated by a feature check, so it
            // is shown for every model.
            SettingItem(
                label = stringResource(id = R.string.device_info),
                onClick = {
                    navigateDeviceInfoIfConnected(navController, connectState, showDialog)
                },
                leftIcon = {
                    Icon(
                        painter = painterResource(R.drawable.ic_device_info),
                        contentDescription = null,
                        modifier = Modifier.size(20.dp),
                        tint = Color.Unspecified
                    )
                    Spacer(modifier = Modifier.width(settingIconTextSpacing.dp))
                }
            )

            // Power off asks for confirmation only when connected. Otherwise checkConnectState has
            // already either ignored the tap or raised the connect-fail dialog.
            if (deviceFeatures.value.supports(DeviceFeature.POWER_OFF)) {
                SettingItem(
                    label = stringResource(R.string.power_off),
                    onClick = {
                        val isConnected = checkConnectState(connectState, showDialog)
                        if (isConnected) {
                            // Only requests the confirmation dialog; the caller that owns this
                            // flag performs the actual power-off.
                            showPowerOffDialog.value = true
                        }
                    },
                    leftIcon = {
                        Icon(
                            painter = painterResource(R.drawable.ic_device_off),
                            contentDescription = null,
                            modifier = Modifier.size(20.dp),
                            tint = Color.Unspecified
                        )
                        Spacer(modifier = Modifier.width(settingIconTextSpacing.dp))
                    }
                )
            }

            // Factory reset uses the same connect-then-confirm sequence as power off.
            if (deviceFeatures.value.supports(DeviceFeature.FACTORY_RESET)) {
                SettingItem(
                    label = stringResource(R.string.factory_reset),
                    onClick = {
                        val isConnected = checkConnectState(connectState, showDialog)
                        if (isConnected) {
                            // Only requests the reset confirmation; the flag's owner acts on it
                            // and resets it.
                            showResetDialog.value = true
                        }
                    },
                    leftIcon = {
                        Icon(
                            painter = painterResource(R.drawable.ic_reboot),
                            contentDescription = null,
                            modifier = Modifier.size(20.dp),
                            tint = Color.Unspecified
                        )
                        Spacer(modifier = Modifier.width(settingIconTextSpacing.dp))
                    }
                )
            }

            // Centers the delete button with extra top and bottom spacing, separating it from the
            // setting rows.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(start = 0.dp, top = 4.dp, end = 0.dp, bottom = 16.dp),
                horizontalArrangement = Arrangement.Center,
                verticalAlignment = Alignment.Top
            ) {
                // Unlike power off and reset, the delete dialog opens without any connection
                // check, so a device can be removed while disconnected.
                Button(
                    onClick = { showDeleteDialog.value = true },
                    modifier = Modifier
                        .fillMaxWidth(0.68f)
                        .height(56.dp),
                    colors = ButtonDefaults.buttonColors(
                        containerColor = LocalExtendedColors.current.myCardBackground,
                        contentColor = LocalExtendedColors.current.myCardBackground
                    )
                ) {
                    // Button content runs in a RowScope, which is passed as the receiver to the
                    // shared text builder.
                    DashboardScreenContent.deleteDeviceButtonText(this)
                }
            }
            // Adds trailing space so the delete button can scroll clear of the screen's bottom
            // edge.
            Spacer(modifier = Modifier.height(32.dp))
        }
    }
}

/**
 * Returns true only when connected. While connecting, taps are ignored without a prompt; any other
 * state opens the "connect first" dialog.
 */
internal fun checkConnectState(
    connectState: State<MyConnection>,
    showDialog: MutableState<Boolean>,
): Boolean {
    // Reads the current value at call time, so a click handled after a state change sees the new
    // state rather than the one from composition.
    return when (connectState.value) {
        MyConnection.Connecting -> false
        MyConnection.Connected -> true
        else -> {
            // Setting the caller-owned flag is the only side effect. Nothing here clears it, so
            // the dialog stays requested until its owner resets it.
            showDialog.value = true
            false
        }
    }
}
