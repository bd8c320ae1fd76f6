/*
 * Renders the home dashboard for the connected device. It collects device state, support flags and
 * device type from LeManager, and connection state from a DashboardViewModel scoped to the
 * activity. It passes them, together with the dialog flags, to DashboardContent inside
 * ColumnBackgroundDark. A LaunchedEffect loads the stored DeviceInfo off the main thread and fills
 * saveable caches of the dial and background ids, with live device values taking priority. Four
 * boolean states control the confirmation dialogs: DashboardContent raises them, and each confirm
 * button runs the matching view-model action before clearing its flag.
 */
package com.mivetec.hub.screen.dashboard

import android.app.Activity
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.rememberScrollState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavController
import com.ixreno.core.LeManager
import com.mivetec.hub.R
import com.mivetec.hub.log.AppLogUtils
import com.mivetec.hub.ui.conpenont.ColumnBackgroundDark
import com.mivetec.hub.ui.theme.ExtendedTheme
import com.mivetec.hub.utils.AppLocaleManager
import com.mivetec.hub.utils.DeviceInfo
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

@Composable
fun DashboardScreen(
    navController: NavController
) {
    val context = LocalContext.current
    val density = LocalDensity.current
    val view = LocalView.current
    // Recomputed only when context or density changes. A missing platform dimen (resId 0) yields
    // 0.dp; for example, 72 px at density 3 gives 24.dp.
    val statusBarTop = remember(context, density) {
        val resId = context.resources.getIdentifier("status_bar_height", "dimen", "android")
        with(density) { (if (resId > 0) context.resources.getDimensionPixelSize(resId) else 0).toDp() }
    }
    // The cast throws unless the host is a ComponentActivity. Passing the activity as owner means
    // the view model lives in the activity's ViewModelStore rather than this navigation
    // destination's.
    val activity = context as ComponentActivity
    val deviceListViewModel = viewModel<DashboardViewModel>(activity)
    val defaultDeviceName = stringResource(R.string.default_device_name)
    val pressBackAgainToExit = stringResource(R.string.press_back_again_to_exit)

    val deviceStateModel by LeManager.data.deviceState.collectAsStateWithLifecycle()
    // Runs after every successful recomposition, so it logs the ANC value and a timestamp each
    // time deviceState emits and the screen recomposes.
    SideEffect {
        AppLogUtils.d("ANC_PERF", "[T3] DashboardScreen SideEffect, anc=${deviceStateModel.anc}, t=${System.currentTimeMillis()}")
    }
    val supportedModel by LeManager.data.supported.collectAsStateWithLifecycle()
    val currentDeviceType by LeManager.data.deviceType.collectAsStateWithLifecycle()
    val connectionState by deviceListViewModel.connectionState.collectAsStateWithLifecycle()
    // These are plain remember states, so they are lost when the activity is recreated: the
    // dialogs close and DeviceInfo is reloaded by the effect below.
    val currentDeviceInfo = remember { mutableStateOf<DeviceInfo?>(null) }
    val showPowerOffDialog = remember { mutableStateOf(false) }
    val showResetDialog = remember { mutableStateOf(false) }
    val showDeleteDialog = remember { mutableStateOf(false) }
    val showConnectFailDialog = remember { mutableStateOf(false) }
    val selectedIndex = remember { mutableStateOf(0) }
    // Shows the default name from resources until DeviceInfo has been loaded or when it has no
    // name.
    var deviceTitle = currentDeviceInfo.value?.deviceName ?: defaultDeviceName
    val deviceStateDialIdHex = deviceStateModel.dialIdHexString()
    val deviceStateDialIdHexKey = deviceStateDialIdHex
    val deviceStateImageIdHexKey = deviceStateModel.backgroundId.toString()
    // Seeded from the live values only on first composition and kept across recreation. After
    // that, only the LaunchedEffect below writes these caches.
    val cachedDialIdHex = rememberSaveable { mutableStateOf(deviceStateDialIdHex) }
    val cachedImageIdHex = rememberSaveable { mutableStateOf(deviceStateImageIdHexKey) }
    var lastBackPressTime by rememberSaveable { mutableStateOf(0L) }


    BackHandler(enabled = false) {
        val currentTime = System.currentTimeMillis()
        if (currentTime - lastBackPressTime < 2000) {
            activity.finish()
        } else {
            lastBackPressTime = currentTime
            Toast.makeText(context, pressBackAgainToExit, Toast.LENGTH_SHORT).show()
        }
    }
    // Relaunches when a live id changes, or when the loaded DeviceInfo's dialId or imageId differs
    // from the previous one. Writing currentDeviceInfo can therefore trigger one more run, which
    // settles once a reload returns the same ids.
    LaunchedEffect(deviceStateDialIdHexKey, deviceStateImageIdHexKey, currentDeviceInfo.value?.dialId, currentDeviceInfo.value?.imageId) {
        // The load runs on the IO dispatcher, and the results are written back to state on the
        // composition's dispatcher after withContext returns.
        val resolvedDeviceInfo = withContext(Dispatchers.IO) { loadDeviceInfo(context) }
        currentDeviceInfo.value = resolvedDeviceInfo
        val resolvedDialIdHex = resolvedDeviceInfo?.dialId.orEmpty()
        val resolvedImageIdHex = resolvedDeviceInfo?.imageId?.toString().orEmpty()
        deviceTitle = resolvedDeviceInfo?.deviceName ?: defaultDeviceName
        // A non-blank live value always wins, and the stored value only fills an empty cache. For
        // example, live blank, cache "A1" and stored "B2" leaves the cache at "A1"; live blank,
        // cache blank and stored "B2" sets it to "B2".
        if (deviceStateDialIdHex.isNotBlank()) {
            cachedDialIdHex.value = deviceStateDialIdHex
        } else if (cachedDialIdHex.value.isBlank() && resolvedDialIdHex.isNotBlank()) {
            cachedDialIdHex.value = resolvedDialIdHex
        }
        if (deviceStateImageIdHexKey.isNotBlank()) {
            cachedImageIdHex.value = deviceStateImageIdHexKey
        } else if (cachedImageIdHex.value.isBlank() && resolvedImageIdHex.isNotBlank()) {
            cachedImageIdHex.value = resolvedImageIdHex
        }
        AppLogUtils.d("deviceStateScreenHoldOnTime",deviceStateModel.screenHoldOnTime.toString())
    }
    // Failed and Disconnected share the same icon. The when expression must cover every
    // MyConnection case, so a new state will not compile until it is mapped here.
    val connectionDrawable by remember(connectionState) {
        derivedStateOf {
            when (connectionState) {
                MyConnection.Connecting -> R.drawable.ic_conning
                MyConnection.Disconnected -> R.drawable.ic_unconnect
                MyConnection.Failed -> R.drawable.ic_unconnect
                MyConnection.Connected -> R.drawable.ic_connected
            }
        }
    }
    val inputText = remember { mutableStateOf("") }
    // Spacing values are passed to DashboardContent rather than applied here.
    val topPadding = 8.dp
    val dividerBottomPadding = 6.dp
    val scrollState = rememberScrollState()
    val isDark = ExtendedTheme.isDarkTheme()

    // 诊断：记录状态栏高度（资源值与 insets）、decorView 的 fitsSystemWindows、深色模式与语言
    SideEffect {
        // Repeats the resource lookup so the log can compare it with real insets. -1 marks a
        // missing resource, and insetsTopPx is -1 while the view has no root insets yet.
        val resId = context.resources.getIdentifier("status_bar_height", "dimen", "android")
        val rawPx = if (resId > 0) context.resources.getDimensionPixelSize(resId) else -1
        val rawDp = if (rawPx > 0) rawPx / context.resources.displayMetrics.density else -1f
        val rootInsets = ViewCompat.getRootWindowInsets(view)
        val statusBarInsets = rootInsets?.getInsets(WindowInsetsCompat.Type.statusBars())
        val insetsTopPx = statusBarInsets?.top ?: -1
        // Relies on the same activity host as the ComponentActivity cast above.
        val decorFitsSystemWindows = (context as Activity).window.decorView.fitsSystemWindows
        val lang = AppLocaleManager.getPersistedLanguage(context).ifBlank { "default" }
        AppLogUtils.d(
            "DashboardLayout",
            "statusBarTop(res)=$statusBarTop resTopPx=$rawPx resTopDp=$rawDp insetsTopPx=$insetsTopPx decorFits=$decorFitsSystemWindows dark=$isDark lang=$lang"
        )
    }

    // Dismiss only clears the flag; confirm runs the view-model action first, then clears it. The
    // same pattern applies to the reset and delete dialogs.
    if (showPowerOffDialog.value) {
        ConfirmDialog(
            R.drawable.popup_icon_shut_down,
            stringResource(R.string.confirm_power_off),
            onDismiss = { showPowerOffDialog.value = false },
            onConfirm = {
                deviceListViewModel.shutdown()
                showPowerOffDialog.value = false
            }
        )
    }
    if (showResetDialog.value) {
        ConfirmDialog(
            R.drawable.popup_icon_restore,
            stringResource(R.string.confirm_factory_reset),
            onDismiss = { showResetDialog.value = false },
            onConfirm = {
                deviceListViewModel.reset()
                showResetDialog.value = false
            }
        )
    }
    // deleteDevice receives the navController, so any navigation after deletion is handled by the
    // view model, not by this screen.
    if (showDeleteDialog.value) {
        ConfirmDialog(
            R.drawable.nav_icon_delete,
            stringResource(R.string.confirm_delete_device),
            onDismiss = { showDeleteDialog.value = false },
            onConfirm = {
                deviceListViewModel.deleteDevice(context, activity, navController)
                showDeleteDialog.value = false
            }
        )
    }
    if (showConnectFailDialog.value) {
        // While connecting or connected, the flag may stay true with the dialog hidden, so the
        // dialog reappears if the connection drops before it is dismissed.
        if (connectionState != MyConnection.Connecting && connectionState != MyConnection.Connected) {
            ConfirmDialog(
                R.drawable.ic_connect_failed,
                stringResource(R.string.please_connect_device_first),
                false,
                onDismiss = { showConnectFailDialog.value = false },
                onConfirm = { showConnectFailDialog.value = false }
            )
        }
    }

    ColumnBackgroundDark(
        navActive = "home",
        // The content pads for the status bar itself and scrolls its own column.
        applyStatusBarsPadding = false,
        enableOuterScroll = false,
        navController = navController
    ) {
        // MutableState objects are passed rather than their values, so DashboardContent can change
        // the selected tab and open dialogs. Both the cached and live ids are passed, leaving the
        // choice between them to the content.
        DashboardContent(
            scrollState = scrollState,
            statusBarTop = statusBarTop,
            connectionState = connectionState,
            density = density,
            deviceTitle = deviceTitle,
            selectedIndex = selectedIndex,
            connectionDrawable = connectionDrawable,
            currentDeviceType = currentDeviceType,
            cachedDialIdHex = cachedDialIdHex.value,
            deviceStateDialIdHex = deviceStateDialIdHex,
            viewModel = deviceListViewModel,
            navController = navController,
            deviceStateModel = deviceStateModel,
            cachedImageIdHex = cachedImageIdHex.value,
            deviceStateImageIdHex = deviceStateImageIdHexKey,
            supportedModel = supportedModel,
            showConnectFailDialog = showConnectFailDialog,
            topPadding = topPadding,
            dividerBottomPadding = dividerBottomPadding,
            showPowerOffDialog = showPowerOffDialog,
            showResetDialog = showResetDialog,
            showDeleteDialog = showDeleteDialog
        )
    }

}
