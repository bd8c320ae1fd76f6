package com.mivetec.hub.screen.user

import android.Manifest
import android.content.Context
import androidx.activity.ComponentActivity
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalLifecycleOwner
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavController
import com.mivetec.hub.R
import com.mivetec.hub.log.AppLogUtils
import com.mivetec.hub.model.UserStore
import com.mivetec.hub.ui.conpenont.ColumnBackgroundDark
import com.mivetec.hub.ui.theme.LocalExtendedColors
import com.mivetec.hub.utils.LoginHelper

/**
 * Reads LocalConfiguration, so callers recompose when the locale changes.
 */
@Composable
private fun isMyanmarLocale(): Boolean {
    val loc = LocalConfiguration.current.locales[0]
    return loc != null && loc.language?.startsWith("my") == true
}

private const val USER_LAYOUT_LOG_TAG = "UserScreenLayout"

@Composable
fun UserScreen(
    navController: NavController
) {
    val context = LocalContext.current
    val startForResult =
        rememberLauncherForActivityResult(ActivityResultContracts.StartActivityForResult()) {}
    // Resolved here because stringResource can only be called during composition, not inside the
    // permission or back callbacks.
    val requestPhonePermissionText = stringResource(R.string.request_phone_permission)
    /** Back-to-exit locale text; recomposes with [LocalConfiguration] */
    val backExitDoublePressMessage = stringResource(R.string.press_back_again_to_exit)
    val avatarSize = 16.dp
    val avatarOffsetX = 60.dp
    val myCardBackground = LocalExtendedColors.current.myCardBackground
    // Throws ClassCastException if the composition's context is not a ComponentActivity.
    val activity = context as ComponentActivity
    val lifecycleOwner = LocalLifecycleOwner.current
    val scope = rememberCoroutineScope()
    // Scoped to the activity, not this destination, so the same ViewModel and its user and token
    // survive leaving and re-entering this screen.
    val viewModel: UserScreenViewModel = viewModel(activity)
    var user by viewModel.user
    val token by viewModel.token
    // Phone login needs at least one of the phone permissions; otherwise fall back to account login
    val permissionLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions()
    ) { perms ->
        val readPhoneNumbersGranted = perms[Manifest.permission.READ_PHONE_NUMBERS] == true
        val readPhoneStateGranted = perms[Manifest.permission.READ_PHONE_STATE] == true
        val permissionGranted = readPhoneNumbersGranted || readPhoneStateGranted
        if (permissionGranted) {
            LoginHelper.login(activity, context, scope, navController) {
                viewModel.loginSuccess(activity)
            }
        } else {
            // launchSingleTop keeps repeated denials from stacking several LOGIN_ACCOUNT entries.
            navController.navigate("LOGIN_ACCOUNT") { launchSingleTop = true }
        }
    }

    // Log a short token prefix, the nickname and the current route on each recomposition
    val tokenPrefixLog = token.take(10)
    val userNickname = user?.nickname
    val currentRoute = navController.currentBackStackEntry?.destination?.route
    AppLogUtils.d("UserScreen", "recompose: token=$tokenPrefixLog..., user=$userNickname, route=$currentRoute")

    // Keyed on Unit, so it runs once each time this screen enters composition, not on every
    // recomposition.
    LaunchedEffect(Unit) {
        AppLogUtils.d("UserScreen", "LaunchedEffect(Unit) start")
        val userInfo = UserStore.getUserInfo(context)
        // Writes through to viewModel.user, since user is delegated to it.
        user = userInfo
        viewModel.init(activity)
        val tokenNow = token
        AppLogUtils.d("UserScreen", "LaunchedEffect(Unit) done, token=${tokenNow.take(10)}...")
    }

    // 0 means no earlier back press has been recorded.
    var lastBackPressElapsed by remember { mutableStateOf(0L) }

    BackHandler {
        // handleBack receives the last press time by value and reports the new one through the
        // callback, which stores it in the remembered state.
        handleBack(
            navController,
            activity,
            context,
            backExitDoublePressMessage,
            lastBackPressElapsed
        ) { updated -> lastBackPressElapsed = updated }
    }
    DisposableEffect(lifecycleOwner) {
        val observer = observeOwner(lifecycleOwner, activity, token)
        lifecycleOwner.lifecycle.addObserver(observer)
        // Removing the observer when disposed or when lifecycleOwner changes keeps observers from
        // piling up.
        onDispose { lifecycleOwner.lifecycle.removeObserver(observer) }
    }
    ColumnBackgroundDark(
        userStyle = true,
        title = "my",
        navController = navController
    ) {
        userScreenContent(
            navController,
            token,
            activity,
            context,
            scope,
            viewModel,
            startForResult,
            user,
            myCardBackground,
            permissionLauncher,
            requestPhonePermissionText
        )
    }
}
