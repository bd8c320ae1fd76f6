/*
 * Drives Bluetooth device discovery and binding on the home destination. Environment checks read
 * from the view model's env run in order (permissions, then Bluetooth, then location), each with
 * its own dialog, before scanning can start. LeScanner.scanning chooses between a scanning
 * animation and a rescan button, and a found device appears in BudsPopup, whose connect action
 * binds it and saves a DeviceInfo to shared preferences. A QR action in the top bar offers a
 * second binding path from an address extracted by MacAddressFormatter. Most state lives in the
 * activity-scoped HomeViewModel; connectState opens ConnectionDialog and leads to DASHBOARD once
 * its submit is confirmed.
 */
package com.mivetec.hub.screen.home

import android.annotation.SuppressLint
import android.bluetooth.BluetoothAdapter
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.SystemClock
import android.provider.Settings
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.CenterAlignedTopAppBar
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.positionInRoot
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.zIndex
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavController
import com.airbnb.lottie.compose.LottieAnimation
import com.airbnb.lottie.compose.LottieCompositionSpec
import com.airbnb.lottie.compose.animateLottieCompositionAsState
import com.airbnb.lottie.compose.rememberLottieComposition
import com.google.accompanist.permissions.ExperimentalPermissionsApi
import com.google.accompanist.permissions.rememberMultiplePermissionsState
import com.ixreno.core.LeScanner
import com.mivetec.hub.R
import com.mivetec.hub.log.AppLogUtils
import com.mivetec.hub.ui.conpenont.BudsPopup
import com.mivetec.hub.ui.conpenont.ColumnBackgroundDark
import com.mivetec.hub.ui.conpenont.ConnectionDialog
import com.mivetec.hub.ui.conpenont.ConnectionDialogState
import com.mivetec.hub.ui.conpenont.EnableBluetoothDialog
import com.mivetec.hub.ui.conpenont.EnableLocationDialog
import com.mivetec.hub.ui.conpenont.GoLoginDialog
import com.mivetec.hub.ui.conpenont.GrantPermissionDialog
import com.mivetec.hub.ui.theme.ExtendedTheme
import com.mivetec.hub.ui.theme.HubHomeTextStyles
import com.mivetec.hub.util.MacAddressFormatter
import com.mivetec.hub.utils.AppLocaleManager
import com.mivetec.hub.utils.DeviceInfo
import com.mivetec.hub.utils.LoginHelper
import com.mivetec.hub.utils.SharedPreferencesUtils
import kotlinx.coroutines.launch

/**
 * Tag for log lines that trace whether a rescan is owed after returning from an unbind.
 */
private const val LOGOUT_UNBIND_FLOW_TAG = "LogoutUnbindFlow"

/**
 * Builds the system "app details" settings intent for this package, with data of the form
 * package:<packageName>. GrantPermissionDialog opens it when the runtime permission prompt can no
 * longer be shown.
 */
fun Context.appSettingIntent(): Intent {
    val intent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
    intent.data = Uri.fromParts("package", packageName, null)
    return intent
}

@OptIn(ExperimentalMaterial3Api::class, ExperimentalPermissionsApi::class)
@SuppressLint("InlinedApi", "MissingPermission")
@Composable
fun HomeScreen(navController: NavController) {
    val context = LocalContext.current
    // The cast throws ClassCastException if the composition is not hosted directly by a
    // ComponentActivity.
    val activity = context as ComponentActivity
    val coroutineScope = rememberCoroutineScope()
    // Scoping to the activity rather than the nav entry keeps one HomeViewModel, with its found
    // device, token and flags, across navigation away from and back to this screen.
    val viewModel: HomeViewModel = viewModel(activity)

    // remember only caches the holder references owned by the view model; reads of .value further
    // down see writes made from anywhere.
    val foundDevice = remember { viewModel.foundDevice }
    val isScanning by LeScanner.scanning.collectAsState()
    val env by viewModel.env.collectAsState()
    val connectState = remember { viewModel.connectState }
    // Derived from connectState, so the connection dialog shows for any state except IDLE, and
    // writing IDLE from either dialog callback hides it.
    val showDialog = remember {
        derivedStateOf {
            (connectState.value != ConnectionDialogState.IDLE)
        }
    }
    val showGoLoginDialog = remember { mutableStateOf(false) }
    val scanSearchKeyword = remember { mutableStateOf("") }
    // Last accepted popup connect tap in elapsedRealtime ms, where 0 means no tap accepted yet;
    // connectLock blocks re-entry until a launched coroutine clears it.
    var lastPopupConnectClickAtMs = remember { mutableStateOf(0L) }
    var connectLock = remember { mutableStateOf(false) }
    // Wall-clock time of the first back press in the double-press-to-exit sequence, 0 until one
    // happens.
    var pendingBackExitTimestamp by remember { mutableStateOf(0L) }
    val scrollState = rememberScrollState()
    val density = LocalDensity.current
    val view = LocalView.current
    // Read from the platform status_bar_height dimen, or 0 if that resource is missing, and turned
    // to dp once per activity and density. The layout pads for the status bar itself because
    // ColumnBackgroundDark gets applyStatusBarsPadding = false.
    val statusBarHeight = remember(activity, density) {
        val resId = activity.resources.getIdentifier("status_bar_height", "dimen", "android")
        with(density) {
            (if (resId > 0) activity.resources.getDimensionPixelSize(resId) else 0).toDp()
        }
    }
    val isDarkTheme = ExtendedTheme.isDarkTheme()

    // Runs after every successful recomposition, so this layout log repeats often; ifBlank makes
    // an unset language show as "default".
    SideEffect {
        val persistedLanguage = AppLocaleManager.getPersistedLanguage(context).ifBlank { "default" }
        AppLogUtils.d(
            "HomeLayout",
            "statusBarTop=$statusBarHeight scroll=${scrollState.value} dark=$isDarkTheme persistedLang=$persistedLanguage",
        )
    }

    val token = viewModel.token
    val deviceInfo = SharedPreferencesUtils.getDeviceInfo(context)
    // Top bar title: the stored device name if it is present and not blank, otherwise the app
    // name.
    val appCaptionText = deviceInfo?.deviceName?.takeIf { it.isNotBlank() } ?: stringResource(R.string.app_name)
    // Resolved during composition because the toast and QR callbacks run outside it, where
    // stringResource cannot be called.
    val pressBackToast = stringResource(R.string.press_back_again_to_exit)
    val invalidQrCodeText = stringResource(R.string.invalid_qr_content)
    // Runs once each time HomeScreen enters composition. setup comes first, then the one-shot
    // rescan flag is consumed.
    LaunchedEffect(Unit) {
        viewModel.setup(activity)
        AppLogUtils.d(LOGOUT_UNBIND_FLOW_TAG, "home.enter needsRescanAfterUnbind=${viewModel.needsRescanAfterUnbind}")
        if (viewModel.needsRescanAfterUnbind) {
            // The flag is cleared before the rescan starts, so a later return to home does not
            // trigger a second rescan.
            viewModel.needsRescanAfterUnbind = false
            AppLogUtils.d(LOGOUT_UNBIND_FLOW_TAG, "home.consumeRescanFlag=true")
            viewModel.restartScanAfterUnbind(context)
        } else {
            AppLogUtils.d(LOGOUT_UNBIND_FLOW_TAG, "home.consumeRescanFlag=false")
        }
    }

    // Restarts whenever either key changes. maybeAutoStartScan is called only when a permission
    // request has been made and env reports ready, for example after the result callback below
    // sets permissionRequested.
    LaunchedEffect(viewModel.permissionRequested, env?.ready()) {
        if (viewModel.permissionRequested && env?.ready() == true) {
            viewModel.maybeAutoStartScan(context)
        }
    }

    // When the previous entry is some other route, back rebuilds the stack as a single HOME:
    // everything up to and including the start destination is popped and launchSingleTop avoids a
    // duplicate. With no previous entry, or with DASHBOARD, USER_CENTER or HOME behind, back falls
    // through to the exit logic.
    BackHandler {
        val previousEntry = navController.previousBackStackEntry
        val previousRoute = previousEntry?.destination?.route
        if (previousEntry != null && previousRoute !in setOf("DASHBOARD", "USER_CENTER", "HOME", )) {
            navController.navigate("HOME") {
                popUpTo(navController.graph.startDestinationId) {
                    inclusive = true
                }
                launchSingleTop = true
            }
            return@BackHandler
        }
        val now = System.currentTimeMillis()
        // Two presses less than 2000 ms apart exit. For example, a press at 10000 shows the toast,
        // and one at 11500 (gap 1500) finishes the activity; at 12500 instead (gap 2500) the toast
        // shows again and the timestamp moves to 12500.
        if (now - pendingBackExitTimestamp < 2_000) {
            activity.finish()
        } else {
            pendingBackExitTimestamp = now
            Toast.makeText(context, pressBackToast, Toast.LENGTH_SHORT).show()
        }
    }

    if (showDialog.value) {
        // onSubmit sets IDLE before navigating, so the dialog is already closed if the user comes
        // back to home.
        ConnectionDialog(connectState.value, onSubmit = {
            AppLogUtils.d(
                "ConnectJumpTrace",
                "HomeScreen.ConnectionDialog.onSubmit before navigate, connectState=${connectState.value}, currentRoute=${navController.currentBackStackEntry?.destination?.route}"
            )
            connectState.value = ConnectionDialogState.IDLE
            navController.navigate("DASHBOARD")
            AppLogUtils.d(
                "ConnectJumpTrace",
                "HomeScreen.ConnectionDialog.onSubmit after navigate, currentRoute=${navController.currentBackStackEntry?.destination?.route}"
            )
        }, {
            // 连接成功时由 onSubmit 跳转到仪表盘，此处忽略 dismiss。
            if (connectState.value == ConnectionDialogState.SUCCESS) {
                AppLogUtils.d(
                    "ConnectJumpTrace",
                    "HomeScreen.ConnectionDialog.onDismiss ignored because state=SUCCESS"
                )
                return@ConnectionDialog
            }
            AppLogUtils.d(
                "ConnectJumpTrace",
                "HomeScreen.ConnectionDialog.onDismiss, connectState=${connectState.value}, currentRoute=${navController.currentBackStackEntry?.destination?.route}"
            )
            // Every non-SUCCESS dismissal, failures included, returns to IDLE, which turns
            // showDialog false.
            connectState.value = ConnectionDialogState.IDLE
        })
    }

    // Logging only; it relaunches on each change of connectState.
    LaunchedEffect(connectState.value) {
        AppLogUtils.d(
            "ConnectJumpTrace",
            "HomeScreen.connectState changed -> ${connectState.value}, showDialog=${showDialog.value}, foundDevice=${foundDevice.value?.address}"
        )
    }
    // Every return from a launched settings screen or enable prompt calls resetEnv, whatever the
    // result code, so the environment checks below run again.
    val launcher = rememberLauncherForActivityResult(ActivityResultContracts.StartActivityForResult()) {
        viewModel.resetEnv()
    }
    val needPermissions = viewModel.needPermissions
    // Whatever the user picks, the result marks permissions as requested and marks an auto scan as
    // pending; the LaunchedEffect keyed on permissionRequested and env then decides whether
    // scanning starts.
    val permissionStatus = rememberMultiplePermissionsState(needPermissions, onPermissionsResult = {
        viewModel.permissionRequested = true
        viewModel.markPermissionAutoScanPending()
    })
    val composition by rememberLottieComposition(LottieCompositionSpec.RawRes(R.raw.anim_scanning),)
    // Loops for Int.MAX_VALUE iterations at half speed while scanning, and restartOnPlay starts
    // again from the first frame each time scanning resumes.
    val progress by animateLottieCompositionAsState(composition = composition, isPlaying = isScanning, restartOnPlay = true, speed = 0.5f, iterations = Int.MAX_VALUE, )
    // Recreated when either key changes. True while a device is found or a connection is
    // CONNECTING, and it drives whether BudsPopup shows.
    val isBusy = remember(foundDevice.value, connectState.value) {
        derivedStateOf { foundDevice.value != null || connectState.value == ConnectionDialogState.CONNECTING }
    }
    // The branches are exclusive and checked in priority order, so only the first failing
    // requirement shows a dialog. Once all three pass, a one-time in-app permission request may
    // still run.
    env?.let { environment ->
        if (!environment.permission) {
            GrantPermissionDialog(onDismissRequest = viewModel::resetEnv, onRequestEnable = {
                if (viewModel.permissionRequested && !permissionStatus.shouldShowRationale) {
                    // After one request, if no rationale is due the system no longer shows the
                    // prompt, so the app details page opens instead; otherwise the prompt is
                    // launched again.
                    launcher.launch(context.appSettingIntent())
                } else {
                    permissionStatus.launchMultiplePermissionRequest()
                }
            })
        } else if (!environment.bluetooth) {
            EnableBluetoothDialog(onDismissRequest = viewModel::resetEnv, onRequestEnable = {
                viewModel.resetEnv()
                try {
                    // resetEnv runs before launching and again when the result returns through
                    // launcher.
                    launcher.launch(Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE))
                } catch (e: Exception) {
                    // Fallback for when launching the enable-request intent throws: the Bluetooth
                    // settings page opens, and it also returns through launcher.
                    launcher.launch(Intent(Settings.ACTION_BLUETOOTH_SETTINGS))
                }
            })
        } else if (!environment.location) {
            EnableLocationDialog(onDismissRequest = viewModel::resetEnv, onRequestEnable = {
                viewModel.resetEnv()
                launcher.launch(Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS))
            })
        } else if (!viewModel.permissionRequested) {
            // Keyed on Unit, so it runs once each time this branch enters composition.
            LaunchedEffect(Unit) {
                if (!permissionStatus.allPermissionsGranted) {
                    permissionStatus.launchMultiplePermissionRequest()
                }
                // Set even when every permission was already granted, so this branch is not
                // entered again and the auto-scan effect can proceed.
                viewModel.permissionRequested = true
            }
        }
    }
    Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
        ColumnBackgroundDark(
            bottomBarShow = true,
            navActive = "home",
            applyStatusBarsPadding = false,
            enableOuterScroll = false,
            navController = navController,
        ) {
            // The bar fades in over the first 180 px of scroll. For example, scroll 90 gives alpha
            // 0.5, so the color alpha is 0.46; from 180 px on it stays at the 0.92 cap.
            val topBarAlpha = (scrollState.value / 180f).coerceIn(0f, 1f)
            val topBarColor = (if (ExtendedTheme.isDarkTheme()) Color.Black else Color.White).copy(alpha = topBarAlpha * 0.92f)
            Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
                // zIndex 10 keeps the bar above the scrolling column, which is a later sibling and
                // would otherwise draw over it.
                Box(modifier = Modifier.fillMaxWidth().zIndex(10f), contentAlignment = Alignment.TopStart) {
                    // Background band spanning status bar plus 50 dp behind the transparent app
                    // bar; it carries the scroll-driven fade.
                    Box(
                        modifier = Modifier
                            .fillMaxWidth()
                            .height(statusBarHeight + 50.dp)
                            .onGloballyPositioned { coordinates ->
                                AppLogUtils.d(
                                    "HomeLayoutPos",
                                    "navBgY=${coordinates.positionInRoot().y} navBgH=${coordinates.size.height}",
                                )
                            }
                            .background(topBarColor)
                    )
                    // Insets are zeroed and the top padding is set by hand, because the status bar
                    // height is already applied here and in the content padding.
                    CenterAlignedTopAppBar(
                        modifier = Modifier.padding(top = statusBarHeight),
                        title = { Text(appCaptionText) },
                        navigationIcon = { Spacer(modifier = Modifier.width(48.dp)) },
                        actions = {
                            val textColor = MaterialTheme.colorScheme.onSurface
                            val onQrScanned: (String?) -> Unit = remember(viewModel, context, invalidQrCodeText) {
                                { qrText: String? ->
                                    val parsedMac = MacAddressFormatter.extractFromQrCode(qrText)
                                    // A null or blank extraction counts as an invalid QR code and
                                    // only shows a toast.
                                    if (!parsedMac.isNullOrBlank()) {
                                        AppLogUtils.d(
                                            "HomeScreen",
                                            "QR scan mac=$parsedMac (raw=$qrText)",
                                        )
                                        // Looked up before binding. If the address was seen during
                                        // scanning, the stored DeviceInfo copies the scan details;
                                        // otherwise it holds just the address with zero, null or
                                        // false fields. imgUrl is always empty on this path,
                                        // unlike the popup path.
                                        val matchedDevice = viewModel.findScannedDevice(parsedMac)
                                        viewModel.bind(parsedMac) {
                                            SharedPreferencesUtils.setDeviceInfo(
                                                context,
                                                matchedDevice?.let { device ->
                                                    DeviceInfo(
                                                        address = device.address,
                                                        deviceName = device.deviceName,
                                                        boxBattery = device.boxBattery,
                                                        leftBattery = device.leftBattery,
                                                        rightBattery = device.rightBattery,
                                                        type = device.type,
                                                        deviceType = device.deviceType,
                                                        dialId = device.dialId,
                                                        imageId = device.imageId,
                                                        isConnectable = device.scanResult.isConnectable,
                                                        periodicAdvertisingInterval = device.scanResult.periodicAdvertisingInterval,
                                                        imgUrl = ""
                                                    )
                                                } ?: DeviceInfo(parsedMac, null, 0, 0,0,0, null,null,0, false, 0, ""),
                                            )
                                        }
                                    } else {
                                        AppLogUtils.w(
                                            "HomeScreen",
                                            "QR scan invalid mac, raw=$qrText",
                                        )
                                        Toast.makeText(context, invalidQrCodeText, Toast.LENGTH_SHORT).show()
                                    }
                                }
                            }
                            ScanQrCodeButton(textColor, onQrScanned)
                        },
                        windowInsets = WindowInsets(0.dp, 0.dp, 0.dp, 0.dp), colors = TopAppBarDefaults.topAppBarColors(containerColor = Color.Transparent)
                    )
                }
                // Top padding of expanded app bar height plus status bar keeps the first item
                // below the overlaid bar at scroll 0.
                Column(
                    modifier = Modifier
                        .fillMaxSize()
                        .verticalScroll(scrollState)
                        .padding(top = TopAppBarDefaults.TopAppBarExpandedHeight + statusBarHeight), verticalArrangement = Arrangement.spacedBy(12.dp), horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    // Square box; the animation, a 120 dp primary circle and the 72 dp logo are
                    // stacked centered, in that order.
                    Box(
                        modifier = Modifier
                            .padding(top = 100.dp)
                            .fillMaxWidth()
                            .aspectRatio(1f), contentAlignment = Alignment.Center
                    ) {
                        // The Lottie view is composed only while scanning; otherwise just the
                        // circle and logo remain.
                        if (isScanning) {
                            LottieAnimation(composition = composition, progress = { progress }, modifier = Modifier.fillMaxWidth(0.8f).aspectRatio(1f), contentScale = ContentScale.FillWidth)
                        }
                        Surface(
                            shape = CircleShape, color = MaterialTheme.colorScheme.primary, modifier = Modifier.size(120.dp), content = { }
                        )
                        Icon(
                            painter = painterResource(id = R.drawable.ic_scaning_logo), contentDescription = null, modifier = Modifier.size(72.dp).background(MaterialTheme.colorScheme.primary), tint = Color.Unspecified
                        )
                    }
                    if (isScanning) {
                        Text(text = stringResource(R.string.searching_device), modifier = Modifier.padding(top = 0.dp), color = MaterialTheme.colorScheme.onSurfaceVariant, style = HubHomeTextStyles.scanStatus16)
                    } else {
                        Text(text = stringResource(R.string.no_device_found), modifier = Modifier.padding(top = 0.dp), color = MaterialTheme.colorScheme.onSurfaceVariant, style = HubHomeTextStyles.scanStatus16)
                        // Manual rescan: env is reset first so the checks rerun, then startScan is
                        // called with true.
                        Button(onClick = {
                            viewModel.resetEnv()
                            viewModel.startScan(context, true)
                        }, modifier = Modifier.padding(top = 10.dp)) {
                            Text(stringResource(R.string.rescan))
                        }
                    }
                    Spacer(modifier = Modifier.height(30.dp))
                }
            }
            if (showGoLoginDialog.value) {
                // Shown when a connect is attempted without a token; after login completes, setup
                // runs again.
                GoLoginDialog(onRequestEnable = {
                    showGoLoginDialog.value = false
                    LoginHelper.login(activity, context, coroutineScope, navController) {
                        viewModel.setup(activity)
                    }
                }, onDismissRequest = { showGoLoginDialog.value = false })
            }
        }
        // Drawn after ColumnBackgroundDark in the outer Box, so it sits above the whole layout.
        // connectEnabled repeats the lock and CONNECTING checks that onConnect enforces.
        // onLogoView stores the last reported keyword, with null stored as an empty string.
        BudsPopup(
            device = foundDevice.value,
            show = (isBusy.value ),
            connectEnabled = !connectLock.value && connectState.value != ConnectionDialogState.CONNECTING,
            onConnect = {
                val now = SystemClock.elapsedRealtime()
                val deltaMs = if (lastPopupConnectClickAtMs.value == 0L) -1L else now - lastPopupConnectClickAtMs.value
                if (connectLock.value || connectState.value == ConnectionDialogState.CONNECTING) {
                    // Tap refused while locked or while a connection is already CONNECTING; the
                    // timestamp is not updated.
                    AppLogUtils.d(
                        "ConnectTapTrace",
                        "HomeScreen.popupConnect blocked by state lock=${connectLock.value} connectState=${connectState.value}",
                    )
                    return@BudsPopup
                }
                if (deltaMs in 0..499) {
                    // Taps less than 500 ms after the last accepted one are dropped; the first tap
                    // gets deltaMs -1, which falls outside 0..499. For example, accepted at 1000,
                    // a tap at 1300 (delta 300) is dropped and one at 1600 (delta 600) passes.
                    AppLogUtils.d("ConnectTapTrace", "HomeScreen.popupConnect blocked deltaMs=$deltaMs")
                    return@BudsPopup
                }
                lastPopupConnectClickAtMs.value = now
                connectLock.value = true
                coroutineScope.launch {
                    // The launched coroutine is dispatched and runs after this callback returns,
                    // so the lock covers only that short gap; the 500 ms window is the longer
                    // guard.
                    connectLock.value = false
                }
                AppLogUtils.d(
                    "ConnectTapTrace",
                    "HomeScreen.popupConnect pass deltaMs=$deltaMs tokenEmpty=${token.value.isEmpty()} hasDevice=${foundDevice.value != null}",
                )
                if (token.value.isEmpty()) {
                    // Without a token, no bind happens and the login dialog opens instead; the tap
                    // still counts for the 500 ms window.
                    showGoLoginDialog.value = true
                    return@BudsPopup
                }
                foundDevice.value?.let { device ->
                    AppLogUtils.d(
                        "ConnectTapTrace",
                        "HomeScreen.popupConnect call bind mac=${device.address} name=${device.deviceName}",
                    )
                    // On success the device is stored with the logo its preview reported, and
                    // foundDevice is cleared. That hides the popup and drops isBusy unless a
                    // connection is still in progress.
                    viewModel.bind(device) {
                        AppLogUtils.d(
                            "ConnectTapTrace",
                            "HomeScreen.popupConnect onConnected mac=${device.address}",
                        )
                        // Both the shown battery and type fields and the preview keyword come from
                        // this found device at the time of binding.
                        SharedPreferencesUtils.setDeviceInfo(
                            context, DeviceInfo(
                                address = device.address,
                                deviceName = device.deviceName,
                                boxBattery = device.boxBattery,
                                leftBattery = device.leftBattery,
                                rightBattery = device.rightBattery,
                                type = device.type,
                                deviceType = device.deviceType,
                                imageId = device.imageId,
                                dialId = device.dialId,
                                isConnectable = device.scanResult.isConnectable,
                                periodicAdvertisingInterval = device.scanResult.periodicAdvertisingInterval,
                                imgUrl = scanSearchKeyword.value
                            )
                        )
                        viewModel.foundDevice.value = null
                    }
                }
            },
            navController = navController,
            onDismiss = {
                viewModel.dismissFoundDeviceByUser()
            },
            onLogoView = { keyword ->
                scanSearchKeyword.value = keyword.orEmpty()
            }
        )
    }
}
