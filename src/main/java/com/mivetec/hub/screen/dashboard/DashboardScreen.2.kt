/*
 * Renders the device dashboard and routes its actions. Device state and model are loaded once per
 * entry into composition. Portrait shows either the status page or the control page, picked by
 * pageIndex, while landscape always shows the landscape layout; loading and confirmation dialogs
 * sit over either. The rescan, unbind, add-app and disconnect callbacks first pass through
 * checkConnectState, so they act only while Connected. The top bar's route and the add-app route
 * are not navigated to from the click itself but written into pendingRoute, which a LaunchedEffect
 * consumes and clears.
 */
package com.mivetec.hub.screen.dashboard

import android.content.res.Configuration
import android.os.Bundle
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.Stable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.Saver
import androidx.compose.runtime.saveable.SaverScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color.Companion.White
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.lifecycle.ViewModelProvider
import androidx.navigation.NavHostController
import com.mivetec.hub.R
import com.mivetec.hub.screen.home.HomeViewModel
import com.mivetec.hub.utils.DeviceInfo
import com.mivetec.hub.utils.SharedPreferencesUtils

@Composable
fun DashboardScreen(
    onSettingClick: () -> Unit = {},
    viewModel: DashboardViewModel,
    navController: NavHostController,
) {
    val context = LocalContext.current
    // Precondition: the hosting context must be a ComponentActivity, or this cast throws; the
    // activity is later used to finish the app and to reach activity-scoped view models.
    val activity = context as ComponentActivity
    val configuration = LocalConfiguration.current

    // DeviceInfo is kept across recreation by converting it to a Bundle through deviceInfoSaver;
    // until the LaunchedEffect below runs, it holds a default DeviceInfo().
    var deviceInfo by rememberSaveable(stateSaver = deviceInfoSaver()) {
        mutableStateOf(DeviceInfo())
    }

    var showUnbindDialog by rememberSaveable { mutableStateOf(false) }
    var showReScanDialog by rememberSaveable { mutableStateOf(false) }
    var showDisconnectDialog by rememberSaveable { mutableStateOf(false) }
    var showConnectPromptDialog by rememberSaveable { mutableStateOf(false) }

    var pageIndex by rememberSaveable { mutableStateOf(0) }
    var errorMsg by remember { mutableStateOf("") }
    // Plain remember, so deviceModel is empty after recreation until the LaunchedEffect reloads
    // it; the top bar and the reconnect URL read it meanwhile.
    var deviceModel by remember { mutableStateOf("") }
    // Starts at 0, so the first back press always lands in the toast branch, since the current
    // time minus 0 is far above 2000.
    var lastBackPressTime by rememberSaveable { mutableStateOf(0L) }
    // Empty string means no navigation is queued.
    var pendingRoute by rememberSaveable { mutableStateOf("") }

    val exitTip = stringResource(R.string.press_again_to_exit)

    // 初始化数据
    LaunchedEffect(Unit) {
        // Runs each time this composable enters composition, so a restored deviceInfo is replaced
        // by fresh view-model state.
        deviceInfo = viewModel.getDeviceState()
        deviceModel = viewModel.getDeviceModel()
    }

    // Return to the dashboard from secondary pages, otherwise press back twice within 2 seconds to exit
    BackHandler {
        val previousBackStackEntry = navController.previousBackStackEntry
        val previousRoute = previousBackStackEntry?.destination?.route
        // A null route on an existing previous entry also counts as not in the set and takes the
        // navigate branch; with no previous entry, or one of the three listed routes, the
        // double-press exit logic runs.
        if (previousBackStackEntry != null && previousRoute !in setOf("DASHBOARD", "USER_CENTER", "HOME")) {
            navController.navigate("DASHBOARD") {
                // Popping inclusive up to the start destination empties the graph's stack, leaving
                // DASHBOARD as its only entry; launchSingleTop avoids stacking a second copy.
                popUpTo(navController.graph.startDestinationId) { inclusive = true }
                launchSingleTop = true
            }
        } else {
            val currentTime = System.currentTimeMillis()
            // Example: a press at 10000 ms stores 10000 and shows the toast; a press at 11500 ms
            // (1500 < 2000) finishes the activity, while one at 12500 ms would show the toast
            // again and restart the window.
            if (currentTime - lastBackPressTime < 2000L) {
                activity.finish()
            } else {
                lastBackPressTime = currentTime
                Toast.makeText(context, exitTip, Toast.LENGTH_SHORT).show()
            }
        }
    }

    // 解绑操作
    val onUnbindConfirmed = {
        viewModel.unbind()
        showUnbindDialog = false
        SharedPreferencesUtils.deleteDeviceInfo(context)

        ViewModelProvider(activity)[HomeViewModel::class.java].needsRescanAfterUnbind = true

        navController.navigate(route = "HOME") {
            // Removing DASHBOARD from the stack means back from HOME cannot return to the unbound
            // device's dashboard; the HomeViewModel flag is set before this navigation.
            popUpTo("DASHBOARD") { inclusive = true }
        }
    }

    // 重新扫描操作
    val onReScan = {
        activity.getViewModel<HomeViewModel>().needToReScan = true

        navController.navigate(route = "HOME") {
            // Popping HOME inclusive also drops DASHBOARD above it, so HOME is rebuilt as a fresh
            // entry after the needToReScan flag is set.
            popUpTo("HOME") { inclusive = true }
        }
    }

    // 连接状态检查
    fun checkConnectState(): Boolean {
        // Connecting blocks the action silently; any state other than Connecting or Connected
        // blocks it and raises the reconnect prompt.
        return when (viewModel.connectionState.value) {
            MyConnection.Connecting -> false
            MyConnection.Connected -> true
            else -> {
                showConnectPromptDialog = true
                false
            }
        }
    }

    // Keyed on pendingRoute, so clearing it restarts the effect, which then does nothing; a queued
    // route is saveable and survives recreation.
    LaunchedEffect(pendingRoute) {
        if (pendingRoute.isNotEmpty()) {
            navController.navigate(route = pendingRoute)
            pendingRoute = ""
        }
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(color = White)
    ) {
        // The trailing lambda queues USER_CENTER without the connection check used by the other
        // actions.
        DashboardTopBar(context, deviceModel, viewModel.errorMessage.value) {
            pendingRoute = "USER_CENTER"
        }

        // pageIndex is read only in portrait; landscape never shows DashboardControlScreen but
        // keeps pageIndex for when portrait returns.
        if (configuration.orientation == Configuration.ORIENTATION_PORTRAIT) {
            if (pageIndex == 0) {
                DashboardPortrait(
                    viewModel = viewModel,
                    onReScan = {
                        if (checkConnectState()) {
                            showReScanDialog = true
                        }
                    },
                    onUnbind = {
                        if (checkConnectState()) {
                            showUnbindDialog = true
                        }
                    },
                    onSetting = onSettingClick,
                    onAddApp = {
                        if (checkConnectState()) {
                            pendingRoute = ADD_APP
                        }
                    },
                    onDisconnect = {
                        if (checkConnectState()) {
                            showDisconnectDialog = true
                        }
                    },
                    deviceModel = deviceModel,
                    deviceInfo = deviceInfo
                )
            } else {
                // The control page returns to the status page by resetting pageIndex to 0.
                DashboardControlScreen(
                    viewModel = viewModel,
                    onPageBack = {
                        pageIndex = 0
                    }
                )
            }
        } else {
            DashboardLandscape(
                viewModel = viewModel,
                onReScan = {
                    if (checkConnectState()) {
                        showReScanDialog = true
                    }
                },
                onUnbind = {
                    if (checkConnectState()) {
                        showUnbindDialog = true
                    }
                },
                onSetting = onSettingClick,
                onAddApp = {
                    if (checkConnectState()) {
                        pendingRoute = ADD_APP
                    }
                },
                onDisconnect = {
                    if (checkConnectState()) {
                        showDisconnectDialog = true
                    }
                },
                deviceModel = deviceModel,
                deviceInfo = deviceInfo
            )
        }

        // The loading overlay follows the view model's loading flag and message, independent of
        // the local dialog flags.
        if (viewModel.loading.value) {
            DashboardLoadingDialog(message = viewModel.loadingMessage.value)
        }

        if (showUnbindDialog) {
            DashboardUnbindDialog(
                onDismiss = { showUnbindDialog = false },
                onConfirm = onUnbindConfirmed
            )
        }

        if (showReScanDialog) {
            DashboardRescanDialog(
                onDismiss = { showReScanDialog = false },
                onConfirm = onReScan
            )
        }

        if (showDisconnectDialog) {
            DashboardDisconnectDialog(
                onDismiss = { showDisconnectDialog = false },
                onConfirm = { viewModel.disconnectConnection() }
            )
        }

        if (showConnectPromptDialog) {
            DashboardConnectPromptDialog(
                currentConnectionState = viewModel.connectionState.value,
                onDismiss = { showConnectPromptDialog = false },
                onReconnect = {
                    showConnectPromptDialog = false
                    viewModel.disconnectConnection()
                    viewModel.autoConnectTo("tcp://${deviceModel}:1883")
                }
            )
        }
    }
}

/**
 * Writes only non-blank fields; restore maps each missing key to "". Example: osVersion "14" with
 * memory "" stores only os_version, and restoring gives memory "". A whitespace-only field also
 * comes back as "".
 */
@Stable
private object DashboardDeviceInfoSaver : Saver<DeviceInfo, Bundle> {

    override fun SaverScope.save(value: DeviceInfo): Bundle =
        Bundle().apply {
            value.osVersion.takeIf(String::isNotBlank)?.let { putString("os_version", it) }
            value.memory.takeIf(String::isNotBlank)?.let { putString("memory", it) }
            value.storage.takeIf(String::isNotBlank)?.let { putString("storage", it) }
            value.screenSize.takeIf(String::isNotBlank)?.let { putString("screen_size", it) }
        }

    /**
     * getString returns null for an absent key, and orEmpty turns that into "", so restore accepts
     * any subset of the four keys.
     */
    override fun restore(value: Bundle): DeviceInfo =
        DeviceInfo(
            osVersion = value.getString("os_version").orEmpty(),
            memory = value.getString("memory").orEmpty(),
            storage = value.getString("storage").orEmpty(),
            screenSize = value.getString("screen_size").orEmpty()
        )
}

/**
 * Each call returns the same stateless object, so every rememberSaveable using it shares one
 * Saver.
 */
private fun deviceInfoSaver(): Saver<DeviceInfo, Bundle> =
    DashboardDeviceInfoSaver
