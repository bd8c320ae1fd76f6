/*
 * Runs the device search-and-bind screen: it starts a scan through BindingViewModel, lists the
 * devices found as tappable cards, and either asks the user to log in or connects, saves the
 * device and opens the dashboard. On entry a one-time permission request runs. After that, at most
 * one of three environment dialogs (permission, Bluetooth, location) is shown, chosen from the
 * view model's env flags, and every settings screen they open returns through one launcher that
 * rescans. A curved header is painted behind the scrolling content, with its depth computed from
 * the measured positions of the tip text and the list header row. Login is routed to phone-number
 * login, Google-services login or email login, based on country detection and whether a package is
 * installed.
 */
package com.mivetec.hub.screen.binding

import android.Manifest
import android.annotation.SuppressLint
import android.bluetooth.BluetoothAdapter
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.telephony.TelephonyManager
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.CenterAlignedTopAppBar
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.positionInRoot
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.constraintlayout.compose.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavController
import androidx.navigation.NavOptions
import com.google.accompanist.permissions.ExperimentalPermissionsApi
import com.google.accompanist.permissions.rememberMultiplePermissionsState
import com.mivetec.hub.BackButton
import com.mivetec.hub.R
import com.mivetec.hub.model.UserStore
import com.mivetec.hub.screen.HubPreview
import com.mivetec.hub.screen.home.HomeViewModel
import com.mivetec.hub.screen.home.appSettingIntent
import com.mivetec.hub.screen.user.UserScreenViewModel
import com.mivetec.hub.ui.conpenont.ConnectionDialog
import com.mivetec.hub.ui.conpenont.ConnectionDialogState
import com.mivetec.hub.ui.conpenont.EnableBluetoothDialog
import com.mivetec.hub.ui.conpenont.EnableLocationDialog
import com.mivetec.hub.ui.conpenont.GoLoginDialog
import com.mivetec.hub.ui.conpenont.GrantPermissionDialog
import com.mivetec.hub.ui.theme.ExtendedTheme
import com.mivetec.hub.ui.theme.LocalExtendedColors
import com.mivetec.hub.utils.DeviceInfo
import com.mivetec.hub.utils.LoginHelper
import com.mivetec.hub.utils.SharedPreferencesUtils
import kotlinx.coroutines.delay
import java.util.Locale
import kotlin.math.max

/**
 * BindingViewModel is taken from the current LocalViewModelStoreOwner, while HomeViewModel and
 * UserScreenViewModel are scoped to the activity, so the login refresh callbacks act on the
 * activity-wide instances.
 */
@OptIn(ExperimentalMaterial3Api::class, ExperimentalPermissionsApi::class)
@Composable
fun BindingScreen(navController: NavController) {
    val context = LocalContext.current
    val vm: BindingViewModel = viewModel()
    val deviceList = remember { vm.items }
    // The cast throws ClassCastException if LocalContext is not a ComponentActivity; the activity
    // is needed as view-model owner and for the permission checks and login calls below.
    val activity = context as ComponentActivity
    val scope = rememberCoroutineScope()
    val homeViewModel: HomeViewModel = viewModel(viewModelStoreOwner = activity)
    val scoop = rememberCoroutineScope()
    val userViewModel: UserScreenViewModel = viewModel(viewModelStoreOwner = activity)
    val env by vm.env.collectAsState()
    var goDashboard by remember { mutableStateOf(false) }
    // remember hands back vm.bindState itself, so assigning state writes straight into the view
    // model's state object rather than into a local copy.
    var state by remember { vm.bindState }
    // True for every bind state except IDLE, so any non-idle state from the view model opens
    // ConnectionDialog.
    val showConnect by remember { derivedStateOf { state != ConnectionDialogState.IDLE } }
    // Resolved during composition because the Toast that uses it runs inside a click lambda, where
    // stringResource cannot be called.
    val msg = stringResource(R.string.request_phone_permission)
    val scanState by vm.scanning.collectAsState()
    val scopScan = scanState
    // Becomes true only in the permission-result callback, which keeps GrantPermissionDialog
    // hidden until the system prompt has been answered at least once.
    var directToConnect by remember { mutableStateOf(false) }

    val transition = rememberInfiniteTransition()
    // While scanning, each 1000 ms cycle animates the angle from 360 down to 0 and restarts. When
    // not scanning, both ends are 360, so the refresh icon stays still.
    val rotation by transition.animateFloat(
        initialValue = 360f,
        targetValue = if (scopScan) 0f else 360f,
        animationSpec = infiniteRepeatable(
            tween(1000)
        )
    )

    val smallestWidth = LocalConfiguration.current.smallestScreenWidthDp.dp
    val density = LocalDensity.current
    val dark = ExtendedTheme.isDarkTheme()
    // Theme-dependent colours for the header curve, the card fill and a faint card outline (6%
    // white in dark mode, 5% black in light mode).
    val curveColor = Color(if (dark) 0xFF12386F else 0xFFC2DAF5)
    val itemBackground =
        if (dark) Color(0xFF18191B) else LocalExtendedColors.current.myCardBackground
    val border =
        (if (dark) Color.White else Color.Black).copy(alpha = if (dark) 0.06f else 0.05f)

    // 布局测量
    var titleBottom by remember { mutableStateOf<Float?>(null) }
    // Holds the top y of the list header row in root pixels; like titleBottom it starts null, so
    // the first frame's curve uses the fallback values in the cy calculation.
    var imgBottom by remember { mutableStateOf<Float?>(null) }
    var showGoLogin by remember { mutableStateOf(false) }

    val tapTip = stringResource(R.string.tap_any_device_to_connect)
    val searchTitle = stringResource(R.string.search_device_title)
    val listTitle = stringResource(R.string.searched_device_list_title)

    // Keyed on Unit and goDashboard, so it runs on first composition and again on every change of
    // goDashboard, starting a scan each time. It navigates only when the flag is true, after 100
    // ms, and pops BINDING inclusively so Back from the dashboard does not return here.
    LaunchedEffect(Unit, goDashboard) {
        vm.scan()
        if (!goDashboard) return@LaunchedEffect
        delay(100)
        navController.navigate(
            "DASHBOARD",
            NavOptions.Builder()
                .setLaunchSingleTop(true)
                .setPopUpTo("BINDING", true)
                .build()
        )
    }

    if (showConnect) {
        // Both callbacks set state back to IDLE, which turns showConnect false and removes the
        // dialog; the second also clears goDashboard.
        ConnectionDialog(state, { state = ConnectionDialogState.IDLE }) {
            goDashboard = false
            state = ConnectionDialogState.IDLE
        }
    }

    // Shared by the permission, Bluetooth and location dialogs; whatever result code comes back,
    // the screen rescans.
    val launcher =
        rememberLauncherForActivityResult(ActivityResultContracts.StartActivityForResult()) {
            vm.scan()
        }
    val needPermissions = vm.needPermissions
    val permissionsState =
        rememberMultiplePermissionsState(permissions = needPermissions) {
            directToConnect = true
            vm.scan()
        }
    // Fires once per entry into the composition, and only asks when some permission in
    // needPermissions is still missing.
    LaunchedEffect(Unit) {
        if (!permissionsState.allPermissionsGranted) permissionsState.launchMultiplePermissionRequest()
    }
    // Ordered chain: the missing permission wins over Bluetooth, and Bluetooth wins over location,
    // so only one environment dialog is on screen at a time. Every dialog dismisses through
    // vm.resetEnv.
    if (!env.permission && directToConnect && !permissionsState.shouldShowRationale) {
        GrantPermissionDialog(vm::resetEnv) {
            // The prompt has already been answered and no rationale is due, so confirming opens
            // this app's system settings page instead of asking again.
            val intent = context.appSettingIntent()
            launcher.launch(intent)
        }
    } else if (!env.bluetooth) {
        EnableBluetoothDialog(vm::resetEnv) {
            vm.resetEnv()
            try {
                // launch can throw, for example ActivityNotFoundException when nothing handles the
                // enable request; the catch then falls back to the Bluetooth settings page.
                launcher.launch(Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE))
            } catch (_: Exception) {
                // 无法直接启用时，跳转到系统设置页
                launcher.launch(Intent(android.provider.Settings.ACTION_BLUETOOTH_SETTINGS))
            }
        }
    } else if (!env.location) {
        EnableLocationDialog(vm::resetEnv) {
            vm.resetEnv()
            // No in-app enable request is used for location; the user is sent to the system
            // location settings, and returning triggers a rescan through launcher.
            launcher.launch(Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS))
        }
    }
    val loginLauncher =
        rememberLauncherForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { permissionMap ->
            if (permissionMap[Manifest.permission.READ_PHONE_NUMBERS] == true || permissionMap[Manifest.permission.READ_PHONE_STATE] == true) {
                LoginHelper.login(
                    activity,
                    context,
                    scoop,
                    navController
                ) { refreshAfterPermission(userViewModel, activity) }
            } else {
                navController.navigate("LOGIN_ACCOUNT") { launchSingleTop = true } // 无法读取手机号，跳转到账号登录页
            }
        }
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(MaterialTheme.colorScheme.background)
    ) {
        // The dp constants are converted to pixels once per composition, because the positions
        // measured with positionInRoot and the Canvas coordinates are in pixels.
        val minCy = with(density) { 240.dp.toPx() }
        val maxCy = with(density) { 280.dp.toPx() }
        val maxSpan = with(density) { 332.dp.toPx() }
        val gap = with(density) { 12.dp.toPx() }
        val offset = with(density) { 2.dp.toPx() }
        val defaultSpan = with(density) { 52.dp.toPx() }
        val maxCyMax = with(density) { 440.dp.toPx() }

        // cy is the curve's edge height: titleBottom plus offset, clamped between minCy and the
        // larger of minCy and imgBottom minus gap. With density 1 and nothing measured yet:
        // 280+2=282; upper bound max(240, 282+52-12)=322; so cy=282. With titleBottom=300 and
        // imgBottom=350: 302 clamped to [240, 338] gives 302. Scrolling the text upward drives cy
        // down, but never below 240 dp.
        val cy = (
                ((titleBottom
                    ?: maxCy) + offset).coerceIn(
                    minCy, max(
                        minCy, ((imgBottom
                            ?: (((titleBottom ?: maxCy) + offset) + defaultSpan)))
                            - gap
                    )
                )
                )
        // span is the control-point depth, 52 dp below cy and capped at 440 dp; for cy=282 it is
        // 334.
        val span = (cy + defaultSpan).coerceAtMost(maxCyMax)
        // The canvas must be tall enough for the curve's lowest point: for span=334 it is max(360,
        // 24+334)=360, and for span=354 it is 378.
        val curveHeight = maxOf(with(density) { 360.dp.toPx() }, with(density) { 24.dp.toPx() } + span)
        // 顶部弧形背景
        Canvas(
            modifier = Modifier
                .fillMaxWidth()
                .height(with(density) { curveHeight.toDp() })
                .align(Alignment.TopCenter)
        ) {
            // The path fills the top band to height cy on both edges, then bends back along a
            // quadratic curve. Its control point at (width/2, span) makes the midpoint sag to
            // (cy+span)/2, for example 282 to 308 when span is 334.
            val path = Path().apply {
                moveTo(0f, 0f)
                lineTo(size.width, 0f)
                lineTo(size.width, cy)
                quadraticTo(size.width / 2f, span, 0f, cy)
                close()
            }
            drawPath(path, curveColor)
        }

        Column(
            modifier = Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
        ) {
            // The transparent container lets the painted curve show through behind the title and
            // back button.
            CenterAlignedTopAppBar(
                title = {
                    Text(
                        searchTitle,
                        color = MaterialTheme.colorScheme.onBackground,
                        fontSize = 22.sp,
                        fontWeight = FontWeight.Medium
                    )
                },
                navigationIcon = { BackButton(navController) },
                actions = {},
                colors = TopAppBarDefaults.topAppBarColors(
                    containerColor = Color.Transparent,
                    navigationIconContentColor = MaterialTheme.colorScheme.onBackground,
                    titleContentColor = MaterialTheme.colorScheme.onBackground,
                    actionIconContentColor = MaterialTheme.colorScheme.onBackground
                )
            )


            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 16.dp)
            ) {
                // 顶部图片与提示文字
                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(top = 10.dp),
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    // In dark mode the same logo is drawn with a tint; in light mode it keeps its
                    // own colours.
                    if (dark) {
                        Image(
                            painter = painterResource(id = R.drawable.ic_scaning_logo),
                            contentDescription = null,
                            modifier = Modifier.size(120.dp),
                            colorFilter = ColorFilter.tint(Color(53, 176, 253, 255))
                        )
                    } else {
                        Image(
                            painter = painterResource(id = R.drawable.ic_scaning_logo),
                            contentDescription = null,
                            modifier = Modifier.size(120.dp)
                        )
                    }
                    Text(
                        text = tapTip,
                        color = MaterialTheme.colorScheme.onBackground.copy(alpha = 0.8f),
                        fontSize = 14.sp,
                        fontWeight = FontWeight.Medium,
                        modifier = Modifier
                            .padding(top = 10.dp)
                            .onGloballyPositioned { titleBottom = it.positionInRoot().y + it.size.height }
                    )
                }

                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(top = 34.dp)
                        .onGloballyPositioned { imgBottom = it.positionInRoot().y },
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // While scanning, and also after a scan that found nothing, the header shows
                    // the searching text; the list title appears only when devices exist and no
                    // scan is running.
                    if (scopScan) {
                        Text(
                            stringResource(id = R.string.searching_device),
                            color = MaterialTheme.colorScheme.onBackground,
                            fontSize = 18.sp,
                            fontWeight = FontWeight.Medium
                        )
                    } else {
                        if (deviceList.isNotEmpty()) Text(
                            listTitle,
                            color = MaterialTheme.colorScheme.onBackground,
                            fontSize = 18.sp,
                            fontWeight = FontWeight.Medium
                        ) else Text(
                            stringResource(id = R.string.searching_device),
                            color = MaterialTheme.colorScheme.onBackground,
                            fontSize = 18.sp,
                            fontWeight = FontWeight.Medium
                        )
                    }
                    Spacer(Modifier.weight(1f))

                    // Disabled during a scan, so a second scan cannot start from this button while
                    // one is in progress.
                    IconButton(
                        onClick = { vm.scan() },
                        modifier = Modifier.size(38.dp),
                        enabled = scopScan == false){
                        Icon(
                            painter = painterResource(R.drawable.con_icon_refresh),
                            contentDescription = null,
                            modifier = Modifier.size(38.dp).rotate(rotation),
                            tint = MaterialTheme.colorScheme.onBackground
                        )
                    }
                }

                // 列表区（设备条目）
                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(top = 8.dp, bottom = 20.dp),
                    verticalArrangement = Arrangement.spacedBy(8.dp)
                ) {
                    // deviceLogo is remembered per position but keyed on the address, so if a
                    // different device lands in this slot the logo resets instead of carrying
                    // over. It stays empty until HubPreview reports a value.
                    deviceList.forEach { device ->
                        var deviceLogo by remember(device.address) { mutableStateOf("") }
                        // Tapping without a stored token opens the login prompt instead of
                        // connecting; with a token, saving the device and navigating happen only
                        // inside vm.connect's callback.
                        val onClick: () -> Unit = {
                            val cached = UserStore.getToken(context)
                            if (cached.isEmpty()) {
                                showGoLogin = true
                            } else {
                                // The device info is saved before navigating, so the dashboard
                                // reads this device's data. deviceLogo is the value this device's
                                // HubPreview callback reported.
                                vm.connect(device) {
                                    val deviceInfo = DeviceInfo(
                                        device.address,
                                        device.deviceName,
                                        device.boxBattery,
                                        device.leftBattery,
                                        device.rightBattery,
                                        device.type,
                                        device.deviceType,
                                        device.dialId,
                                        device.imageId,
                                        device.scanResult.isConnectable,
                                        device.scanResult.periodicAdvertisingInterval,
                                        deviceLogo
                                    )
                                    SharedPreferencesUtils.setDeviceInfo(context, deviceInfo)
                                    navController.navigate("DASHBOARD")
                                }
                            }
                        }
                        // A fixed 78 dp card with rounded clip, fill and outline; the whole card
                        // is the tap target.
                        ConstraintLayout(
                            modifier = Modifier
                                .clickable(onClick = onClick)
                                .fillMaxWidth()
                                .height(78.dp)
                                .clip(RoundedCornerShape(16.dp))
                                .background(itemBackground)
                                .border(1.dp, border, RoundedCornerShape(16.dp))
                        ) {
                            // The name is pinned above the half-height guideline and the address
                            // below it, so the two lines stay centred as a pair.
                            val centerLine = createGuidelineFromTop(0.5f)
                            val (cardRef, addrRef, nameRef, imageRef) = createRefs()
                            Text(
                                device.deviceName,
                                modifier = Modifier.constrainAs(nameRef) {
                                    bottom.linkTo(centerLine)
                                },
                                color = MaterialTheme.colorScheme.onSurface,
                                fontSize = 18.sp,
                                fontWeight = FontWeight.Medium
                            )

                            Text(
                                device.address,
                                modifier = Modifier.constrainAs(addrRef) {
                                    top.linkTo(centerLine)
                                },
                                color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.7f),
                                fontSize = 14.sp,
                                fontWeight = FontWeight.Normal
                            )
                            // The 70×53.5 dp preview box is only centred vertically; its callback
                            // feeds deviceLogo, which the tap handler later stores in DeviceInfo.
                            Box(
                                modifier = Modifier
                                    .size(70.dp, 53.5.dp)
                                    .constrainAs(imageRef) {
                                        centerVerticallyTo(parent)
                                    })
                            {
                                    HubPreview(
                                        device.deviceType,
                                        device.dialId,
                                        device.imageId.toString()
                                    ) { deviceLogo = it }
                                }
                        }
                    }
                }
            }
            Spacer(Modifier.height(32.dp))
            // The confirm lambda closes the prompt before choosing a login route; the second
            // lambda only closes it.
            if (showGoLogin) {
                GoLoginDialog({
                    showGoLogin = false
                    // Domestic users go through phone-number login. A non-domestic device with
                    // Google services installed uses LoginHelper.login, and every other case opens
                    // email login.
                    if (isDomestic(context)) {
                        val hasPhoneNumbers = ContextCompat.checkSelfPermission(
                            activity,
                            Manifest.permission.READ_PHONE_NUMBERS
                        ) == PackageManager.PERMISSION_GRANTED
                        val hasPhoneState = ContextCompat.checkSelfPermission(
                            activity,
                            Manifest.permission.READ_PHONE_STATE
                        ) == PackageManager.PERMISSION_GRANTED
                        // Only when neither phone permission is held are both requested; the
                        // result is handled by loginLauncher, and the toast explains the request.
                        if (!hasPhoneNumbers && !hasPhoneState) {
                            loginLauncher.launch(
                                arrayOf(
                                    Manifest.permission.READ_PHONE_NUMBERS,
                                    Manifest.permission.READ_PHONE_STATE
                                )
                            )
                            Toast.makeText(context, msg, Toast.LENGTH_SHORT).show()
                        } else {
                            LoginHelper.login(activity, context, scoop, navController) {
                                // BindingUserRefresh returns a function that is invoked
                                // immediately when LoginHelper runs this callback.
                                BindingUserRefresh(userViewModel, activity)()
                            }
                        }
                    } else if (hasGoogleOneClickSupport(context)) {
                        LoginHelper.login(activity, context, scoop, navController) {
                            // Same pattern as the domestic branch, but this refresh also receives
                            // homeViewModel.
                            BindingUserAndLoginRefresh(userViewModel, activity, homeViewModel)()
                        }
                    } else {
                        navController.navigate("LOGIN_EMAIL") {
                            launchSingleTop = true
                        }
                    }
                }, { showGoLogin = false })
            }
        }
    }
}


/**
 * Treats the device as domestic if the SIM or the network country code is "cn", and otherwise
 * falls back to the default locale's country. Any throwable, including a failed cast of a
 * non-activity context, skips the telephony check and goes to that fallback.
 */
@SuppressLint("MissingPermission")
private fun isDomestic(context: Context): Boolean {
    try {
        // A null TelephonyManager leaves both codes null, so the comparison fails and the locale
        // decides.
        val tm = (context as ComponentActivity).getSystemService(Context.TELEPHONY_SERVICE) as? TelephonyManager
        val simIso = tm?.simCountryIso?.lowercase(Locale.getDefault())
        val netIso = tm?.networkCountryIso?.lowercase(Locale.getDefault())
        if (simIso == "cn" || netIso == "cn") return true
    } catch (_: Throwable) {
    }
    return Locale.getDefault().country.lowercase(Locale.getDefault()) == "cn"
}

/**
 * Reports whether the Google Play services package can be looked up: getPackageInfo throws when it
 * can't, and any exception, including the cast, yields false.
 */
private fun hasGoogleOneClickSupport(context: Context): Boolean = try {
    (context as ComponentActivity).packageManager.getPackageInfo("com.google.android.gms", 0)
    true
} catch (_: Exception) {
    false
}

/**
 * Animates the searching label by appending one, two or three dots every 500 ms.
 */
@Composable
private fun ScanningText() {
    val txt = stringResource(R.string.searching_device)
    var text by remember { mutableStateOf(txt) }
    LaunchedEffect(Unit) {
        // Starting at -1 makes the first tick produce one dot: after 500 ms without dots, the text
        // shows "." then ".." then "..." then "." again, since dotCount cycles 0, 1, 2 through the
        // modulo.
        var dotCount = -1
        delay(500)
        while (true) {
            dotCount = (dotCount + 1) % 3
            val dots = buildString {
                append(txt)
                repeat(dotCount + 1) { append(".") }
            }
            text = dots
            delay(500)
        }
    }
    Text(text,
        modifier = Modifier.padding(vertical = 8.dp),
        fontWeight = FontWeight.Medium,
        fontSize = 18.sp)
}
