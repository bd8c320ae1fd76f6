/*
 * Hosts every screen of the app in one Compose navigation graph that starts at SPLASH, inside a
 * Scaffold whose bottom bar shows only on HOME, DASHBOARD and USER_CENTER. MainNavHost also reacts
 * to three outside signals. A warm-start counter sends the user back to SPLASH, a token-expiry
 * event clears the back stack to the login screen, and device photo-preview requests go to a
 * collector along with two states that the REMOTE_CAMERA screen reads and clears. Screens slide by
 * a quarter of the width, except between SPLASH and the other startup pages, which switch
 * instantly. Legal pages take a "-zh" or "-en" suffix from the system language, and the back
 * buttons pop only once while they stay on screen.
 */
package com.mivetec.hub

import android.content.res.Resources
import androidx.compose.animation.EnterTransition
import androidx.compose.animation.ExitTransition
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInHorizontally
import androidx.compose.animation.slideOutHorizontally
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.navigation.NavController
import androidx.navigation.NavGraph.Companion.findStartDestination
import androidx.navigation.NavHostController
import androidx.navigation.NavType
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.currentBackStackEntryAsState
import androidx.navigation.compose.rememberNavController
import androidx.navigation.navArgument

import com.ixreno.core.LeManager
import com.mivetec.core.model.PhotoPreviewConfigDecision
import com.mivetec.core.model.PhotoPreviewRequest
import com.mivetec.hub.log.AppLogUtils
import com.mivetec.hub.model.UserStore
import com.mivetec.hub.screen.about.AboutScreen
import com.mivetec.hub.screen.about.LegalDocumentsScreen
import com.mivetec.hub.screen.about.WebScreen
import com.mivetec.hub.screen.binding.BindingScreen
import com.mivetec.hub.screen.dashboard.DashboardScreen
import com.mivetec.hub.screen.dashboard.DeviceInfo
import com.mivetec.hub.screen.dashboard.DeviceNameEditScreen
import com.mivetec.hub.screen.dashboard.FindDeviceCard
import com.mivetec.hub.screen.dashboard.ModeSwitch
import com.mivetec.hub.screen.dashboard.RemoteCameraScreen
import com.mivetec.hub.screen.dashboard.ScreenOffTime
import com.mivetec.hub.screen.dial.CustomDialScreen
import com.mivetec.hub.screen.dial.DialStoreScreen
import com.mivetec.hub.screen.dial.ThemeInfo
import com.mivetec.hub.screen.dial.ThemeList
import com.mivetec.hub.screen.dial.ThemeMain
import com.mivetec.hub.screen.dial.ThemeMarket
import com.mivetec.hub.screen.eq.EqScreen
import com.mivetec.hub.screen.feedback.FeedbackScreen
import com.mivetec.hub.screen.feedback.FeedbackSuccessScreen
import com.mivetec.hub.screen.home.HomeScreen
import com.mivetec.hub.screen.language.LanguageScreen
import com.mivetec.hub.screen.language.SystemLanguage
import com.mivetec.hub.screen.login.BindPhoneScreen
import com.mivetec.hub.screen.login.BindPhoneSuccess
import com.mivetec.hub.screen.login.LoginByAccount
import com.mivetec.hub.screen.login.LoginByEmail
import com.mivetec.hub.screen.login.LoginByEmailCode
import com.mivetec.hub.screen.login.LoginByPhoneSms
import com.mivetec.hub.screen.login.LoginScreen
import com.mivetec.hub.screen.login.PrivacyPolicy
import com.mivetec.hub.screen.login.RegisterByEmail
import com.mivetec.hub.screen.login.RegisterScreen
import com.mivetec.hub.screen.login.ThirdPartSDKList
import com.mivetec.hub.screen.login.UserAgreement
import com.mivetec.hub.screen.login.UserCollectionList
import com.mivetec.hub.screen.login.legalPageUrl
import com.mivetec.hub.screen.splash.SplashPage
import com.mivetec.hub.screen.test.OtaDebugScreen
import com.mivetec.hub.screen.user.AccountDeactivate
import com.mivetec.hub.screen.user.AccountDeactivateVerify
import com.mivetec.hub.screen.user.AutoRenewalGuideScreen
import com.mivetec.hub.screen.user.ForgetPassword
import com.mivetec.hub.screen.user.ForgetPasswordEmail
import com.mivetec.hub.screen.user.MemberOpenScreen
import com.mivetec.hub.screen.user.MemberRedeemCodeScreen
import com.mivetec.hub.screen.user.MyOrdersScreen
import com.mivetec.hub.screen.user.PasswordAlert
import com.mivetec.hub.screen.user.PhoneAlter
import com.mivetec.hub.screen.user.PrivacyManagement
import com.mivetec.hub.screen.user.ResetPassword
import com.mivetec.hub.screen.user.SetNewPassword
import com.mivetec.hub.screen.user.SetNewPhoneNumber
import com.mivetec.hub.screen.user.SetPasswordScreen
import com.mivetec.hub.screen.user.SetBirthday
import com.mivetec.hub.screen.user.SetGender
import com.mivetec.hub.screen.user.SetNickName
import com.mivetec.hub.screen.user.UserProfile
import com.mivetec.hub.screen.user.UserScreen
import com.mivetec.hub.screen.user.UserSetting
import com.mivetec.hub.screen.user.UserAccount
import com.mivetec.hub.screen.user.SystemMode
import com.mivetec.hub.ui.conpenont.BottomNavigation

import kotlin.coroutines.Continuation
import kotlin.coroutines.intrinsics.COROUTINE_SUSPENDED
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine
import kotlinx.coroutines.delay

/**
 * 启动相关页面的路由（SPLASH/HOME/DASHBOARD）
 */
private val splashAdjacentRoutes = setOf("SPLASH", "HOME", "DASHBOARD")

/**
 * 判断切换是否为启动相关页面与 SPLASH 之间的切换，如果是则不使用动画
 */
private fun isSplashAdjacentTransition(fromRoute: String?, toRoute: String?): Boolean {
    // Either route may be null, and a null on either side, like a route moving to itself, keeps
    // the normal animation.
    if (fromRoute == null || toRoute == null) return false
    if (fromRoute == toRoute) return false
    // 只有当双方都属于启动相关页面，且其中一方是SPLASH时才跳过动画
    val bothInSplashGroup = fromRoute in splashAdjacentRoutes && toRoute in splashAdjacentRoutes
    // SPLASH to HOME or DASHBOARD to SPLASH gives true. HOME to DASHBOARD gives false because
    // neither side is SPLASH, and SPLASH to BINDING gives false because BINDING is outside the
    // group.
    val involvesSplash = fromRoute == "SPLASH" || toRoute == "SPLASH"
    return bothInSplashGroup && involvesSplash
}

// 按系统语言拼接法律文档页面地址
private fun buildLegalUrl(page: String): String {
    // For "privacy-policy" this passes "privacy-policy-zh" to legalPageUrl on a Chinese system and
    // "privacy-policy-en" on any other.
    return legalPageUrl("$page${getLanguageSuffix()}")
}

/**
 * rememberNavController is only the default, so callers that must drive navigation from outside
 * pass their own controller. warmStartSplashTrigger acts as a counter: each new positive value
 * sends the app back to SPLASH once.
 */
@Composable
fun MainNavHost(
    navController: NavHostController = rememberNavController(),
    warmStartSplashTrigger: Int = 0
) {
    // Lifecycle of the hosting owner, captured here so the photo-preview collector can be given
    // it.
    val lifecycle = LocalLifecycleOwner.current.lifecycle

    // Keyed on the trigger value, so the effect reruns only when the number changes and the
    // initial 0 does nothing. launchSingleTop keeps a second SPLASH from being stacked when SPLASH
    // is already on top.
    LaunchedEffect(warmStartSplashTrigger) {
        // Warm start: go back to Splash when triggered.
        if (warmStartSplashTrigger > 0) {
            navController.navigate("SPLASH") { launchSingleTop = true }
        }
    }

    // Navigate to login when the token expires
    LaunchedEffect(Unit) {
        // Collected for as long as MainNavHost stays composed, so every event runs the navigation
        // below whichever screen is showing.
        UserStore.tokenExpiredEvent.collect {
            // popUpTo(0) with inclusive removes every entry, so LOGIN_DEFAULT becomes the only
            // screen and back cannot return to a signed-in page. The bare route matches the login
            // pattern with autoOneClick at its default of true.
            navController.navigate("LOGIN_DEFAULT") {
                popUpTo(0) { inclusive = true }
            }
        }
    }

    // Shared between the photo-preview collector and REMOTE_CAMERA, which receives the current
    // value and resets it to null through onConfigRequestHandled.
    val pendingPhotoPreviewConfigRequest = remember {
        mutableStateOf<PhotoPreviewRequest.ConfigApprovalRequested?>(null)
    }
    // Also given to the collector; REMOTE_CAMERA sets it back to false through onPreviewClosed.
    val deviceInitiatedPhotoPreviewActive = remember {
        mutableStateOf(false)
    }
    // Backed by the controller's back stack, so each navigation recomposes MainNavHost with the
    // new route.
    val navBackStackEntry by navController.currentBackStackEntryAsState()
    // This is the route pattern, e.g. "LOGIN_DEFAULT?autoOneClick={autoOneClick}", not the
    // filled-in path, so comparisons below only match routes declared without arguments.
    val currentRoute = navBackStackEntry?.destination?.route

    // 在 MainNavHost 中统一处理设备发起的照片预览请求，配置审批请求交给 RemoteCameraScreen 显示
    LaunchedEffect(Unit) {
        // Started once; the collector object handles every request the stream emits and is handed
        // the controller, the lifecycle and both states above.
        LeManager.photoPreviewRequests.collect(
            MainNavHostPhotoPreviewCollector(
                navController,
                lifecycle,
                pendingPhotoPreviewConfigRequest,
                deviceInitiatedPhotoPreviewActive,
            )
        )
    }

    val topMainRoutes = setOf("HOME", "DASHBOARD")
    val userCenterRoutes = setOf("USER_CENTER")
    // Union of the two sets: HOME, DASHBOARD and USER_CENTER.
    val bottomBarRoutes = topMainRoutes + userCenterRoutes

    // 启动过渡：从 SPLASH 进入主页面时延迟显示底栏
    val startupTargetRoutes = setOf("HOME", "DASHBOARD")
    // rememberSaveable keeps the flag across configuration changes, so rotating on HOME does not
    // replay the startup delay.
    val startupBottomBarReady = rememberSaveable { mutableStateOf(false) }
    // Restarted on every route change, which cancels a pending delay: leaving HOME within 140 ms
    // abandons that run before the flag is set.
    LaunchedEffect(currentRoute) {
        val previousRoute = navController.previousBackStackEntry?.destination?.route
        AppLogUtils.d("NavTrace", "routeChanged current=$currentRoute prev=$previousRoute")
        when {
            // Only SPLASH clears the flag, so HOME waits again only after the app has passed
            // through SPLASH once more.
            currentRoute == "SPLASH" -> {
                startupBottomBarReady.value = false
            }
            // First arrival on HOME or DASHBOARD after SPLASH: the bar stays hidden for 140 ms,
            // then the flag flips and the bar appears.
            currentRoute in startupTargetRoutes && !startupBottomBarReady.value -> {
                // delay suspends only this effect; composition goes on meanwhile with the bar
                // hidden.
                delay(140)
                startupBottomBarReady.value = true
            }
            // USER_CENTER, or HOME and DASHBOARD once the flag is true, show the bar at once.
            // Other routes leave the flag unchanged, so going from HOME to BINDING and back still
            // shows the bar immediately.
            currentRoute in bottomBarRoutes -> {
                startupBottomBarReady.value = true
            }
        }
    }
    // True only during the startup wait, e.g. on HOME with the flag still false.
    val waitingStartupBottomBar = currentRoute in startupTargetRoutes && !startupBottomBarReady.value
    val shouldShowBottomBar = (currentRoute in bottomBarRoutes) && !waitingStartupBottomBar
    // Picks the highlighted tab; the empty string only occurs on routes where the bar is hidden
    // anyway.
    val selectedTab = when (currentRoute) {
        in userCenterRoutes -> "my"
        in topMainRoutes -> "home"
        else -> ""
    }

    val scaffoldContainerColor = MaterialTheme.colorScheme.background
    // With zero content insets, scaffoldPadding carries only the bottom bar's height, so each
    // screen handles status and navigation bar insets itself.
    val emptyInsets = WindowInsets(0, 0, 0, 0)

    Scaffold(
        bottomBar = {
            if (shouldShowBottomBar) {
                // Given the same controller, so tab taps navigate within this graph.
                BottomNavigation(navController = navController, navActive = selectedTab)
            }
        },
        containerColor = scaffoldContainerColor,
        contentWindowInsets = emptyInsets
    ) { scaffoldPadding ->
        SideEffect {
            // Runs after every successful recomposition of the content, logging padding and route
            // at debug level.
            AppLogUtils.d(
                "ScaffoldDebug",
                "scaffoldPadding top=${scaffoldPadding.calculateTopPadding()} " +
                        "bottom=${scaffoldPadding.calculateBottomPadding()} route=$currentRoute"
            )
        }
        // The scaffold padding applies to the whole graph, so screens shrink by the bar height
        // while it shows and use the full height otherwise.
        NavHost(
            navController = navController,
            startDestination = "SPLASH",
            modifier = Modifier.padding(scaffoldPadding),
            enterTransition = {
                // 启动相关页面与SPLASH之间切换时不使用动画
                if (isSplashAdjacentTransition(initialState.destination.route, targetState.destination.route)) {
                    // None makes the swap instant, e.g. SPLASH replaced by HOME without a slide.
                    EnterTransition.None
                } else {
                    // A screen entering forward starts a quarter of the width to the right, e.g.
                    // 270 px in a 1080 px container, and slides in while fading over 300 ms.
                    slideInHorizontally(
                        initialOffsetX = { it / 4 }, // 从右侧1/4位置开始
                        animationSpec = tween(300)
                    ) + fadeIn(animationSpec = tween(300))
                }
            },
            exitTransition = {
                // 启动相关页面与SPLASH之间切换时不使用动画
                if (isSplashAdjacentTransition(initialState.destination.route, targetState.destination.route)) {
                    ExitTransition.None
                } else {
                    // The leaving screen moves a quarter width to the left while fading out,
                    // matching the incoming slide.
                    slideOutHorizontally(
                        targetOffsetX = { -it / 4 }, // 向左侧移动1/4位置
                        animationSpec = tween(300)
                    ) + fadeOut(animationSpec = tween(300))
                }
            },
            popEnterTransition = {
                // 启动相关页面与SPLASH之间切换时不使用动画
                if (isSplashAdjacentTransition(initialState.destination.route, targetState.destination.route)) {
                    // Back navigation mirrors forward: the revealed screen enters from a quarter
                    // width on the left.
                    EnterTransition.None
                } else {
                    slideInHorizontally(
                        initialOffsetX = { -it / 4 }, // 从左侧1/4位置开始
                        animationSpec = tween(300)
                    ) + fadeIn(animationSpec = tween(300))
                }
            },
            popExitTransition = {
                // 启动相关页面与SPLASH之间切换时不使用动画
                if (isSplashAdjacentTransition(initialState.destination.route, targetState.destination.route)) {
                    ExitTransition.None
                } else {
                    // The popped screen leaves by a quarter width toward the right.
                    slideOutHorizontally(
                        targetOffsetX = { it / 4 }, // 向右侧移动1/4位置
                        animationSpec = tween(300)
                    ) + fadeOut(animationSpec = tween(300))
                }
            }
        ) {
            // Start destination of the graph; SplashPage gets the controller to move on from here.
            composable("SPLASH") {
                SplashPage(navController)
            }
            composable("HOME") {
                HomeScreen(navController)
            }
            // 添加绑定界面的路由
            composable("BINDING") {
                BindingScreen(navController)
            }
            // 添加仪表盘界面的路由
            composable("DASHBOARD") {
                DashboardScreen(navController)
            }
            // 添加表盘商城界面的路由
            composable("DIAL") {
                DialStoreScreen(navController)
            }
            // 添加语言设置界面的路由
            composable("LANGUAGE") {
                LanguageScreen(navController)
            }
            // 添加关于界面的路由
            composable("ABOUT") {
                AboutScreen(navController)
            }
            composable("LEGAL_DOCUMENTS") {
                LegalDocumentsScreen(navController)
            }
            // 添加隐私政策界面的路由
            composable("PRIVACY") {
                // The url is rebuilt on each composition, so it follows the system language at the
                // moment the page is shown.
                val url = buildLegalUrl("privacy-policy")
                val title = stringResource(R.string.about_privacy_policy)
                WebScreen(navController, title, url)
            }
            // 添加服务条款界面的路由
            composable("TERMS") {
                val url = buildLegalUrl("user-agreement")
                val title = stringResource(R.string.about_service_terms)
                WebScreen(navController, title, url)
            }
            // 添加第三方SDK转发清单界面的路由
            composable("THIRD_PARTY_SDKS") {
                val url = buildLegalUrl("third-party-sdks")
                val title = stringResource(R.string.about_third_party_sdks)
                WebScreen(navController, title, url)
            }
            // 添加隐私清单界面的路由
            composable("PRIVACY_CHECKLIST") {
                val url = buildLegalUrl("privacy-checklist")
                val title = stringResource(R.string.about_privacy_checklist)
                WebScreen(navController, title, url)
            }
            // 添加可复用的WebView路由
            composable(
                "LEGAL_WEB?title={title}&url={url}",
                arguments = listOf(
                    navArgument("title") { type = NavType.StringType; defaultValue = "" },
                    navArgument("url") { type = NavType.StringType; defaultValue = "" }
                )
            ) { backStackEntry ->
                val title = backStackEntry.arguments?.getString("title") ?: ""
                // Values arrive as query parameters of the route, so a url containing characters
                // such as & has to be encoded by the caller to arrive intact. Absent values become
                // empty strings.
                val url = backStackEntry.arguments?.getString("url") ?: ""
                WebScreen(navController, title, url)
            }
            // 添加均衡设置界面的路由
            composable("EQ") {
                EqScreen(navController)
            }
            // 添加反馈界面的路由
            composable("FEEDBACK") {
                FeedbackScreen(navController)
            }
            composable(
                "FEEDBACK_SUCCESS?feedbackNo={feedbackNo}",
                arguments = listOf(
                    navArgument("feedbackNo") { type = NavType.StringType; defaultValue = "" }
                )
            ) { backStackEntry ->
                val feedbackNo = backStackEntry.arguments?.getString("feedbackNo") ?: ""
                // A missing feedbackNo reaches the screen as an empty string.
                FeedbackSuccessScreen(navController, feedbackNo)
            }
            // 调试入口：OTA 自测
            composable("OTA_DEBUG") {
                OtaDebugScreen(navController)
            }
            // 添加查找设备卡片界面的路由
            composable("FIND_DEVICE") {
                FindDeviceCard(navController)
            }

            // 添加模式切换界面的路由
            composable("MODE_SWITCH") {
                ModeSwitch(navController)
            }

            // 添加息屏时间界面的路由
            composable("SCREEN_OFF_TIME") {
                ScreenOffTime(navController)
            }

            // 添加远程相机界面的路由
            composable("REMOTE_CAMERA") {
                // Reads the pending request on each recomposition, so a new request or a reset to
                // null recomposes this screen with it.
                RemoteCameraScreen(
                    controller = navController,
                    pendingConfigRequest = pendingPhotoPreviewConfigRequest.value,
                    onConfigRequestHandled = { pendingPhotoPreviewConfigRequest.value = null },
                    onPreviewClosed = { deviceInitiatedPhotoPreviewActive.value = false },
                )
            }

            // 添加设备信息界面的路由
            composable("DEVICE_INFO") {
                DeviceInfo(navController)
            }

            // 添加设备名称编辑界面的路由
            composable("DEVICE_NAME_EDIT") {
                DeviceNameEditScreen(navController)
            }

            // 添加表盘信息界面的路由
            composable("THEME_INFO") {
                ThemeInfo(navController)
            }

            // 添加表盘市场界面的路由
            composable("THEME_MARKET") {
                ThemeMarket(navController)
            }

            // 添加主题列表界面的路由
            composable(
                "THEME_LIST?title={title}",
                arguments = listOf(
                    navArgument("title") { type = NavType.StringType; defaultValue = "" }
                )
            ) { backStackEntry ->
                val title = backStackEntry.arguments?.getString("title")
                // Unlike the other argument routes, title has no empty-string fallback and is null
                // when the entry carries no arguments bundle.
                ThemeList(navController, title)
            }

            // 添加主题主界面的路由
            composable("THEME_MAIN") {
                ThemeMain(navController)
            }

            // 添加自定义表盘界面的路由
            composable("CUSTOM_DIAL") {
                CustomDialScreen(navController)
            }

            composable(
                "LOGIN_DEFAULT?autoOneClick={autoOneClick}",
                arguments = listOf(
                    navArgument("autoOneClick") { type = NavType.BoolType; defaultValue = true }
                )
            ) { backStackEntry ->
                val autoOneClick = backStackEntry.arguments?.getBoolean("autoOneClick") ?: true
                // The fallback is also true, so only an explicit autoOneClick=false in the route
                // turns the option off.
                LoginScreen(navController, autoOneClick)
            }
            composable("LOGIN_ACCOUNT") {
                LoginByAccount(navController)
            }
            composable("LOGIN_PHONE_SMS") {
                LoginByPhoneSms(navController)
            }
            // 添加邮箱登录界面的路由
            composable("LOGIN_EMAIL") {
                LoginByEmail(navController)
            }
            // 添加邮箱验证码登录界面的路由
            composable("LOGIN_EMAIL_CODE") {
                LoginByEmailCode(navController)
            }
            // 添加注册界面的路由
            composable("REGISTER") {
                RegisterScreen(navController)
            }
            // 添加邮箱注册界面的路由
            composable("REGISTER_EMAIL") {
                RegisterByEmail(navController)
            }
            // 添加绑定手机界面的路由
            composable("BIND_PHONE") {
                BindPhoneScreen(navController)
            }
            // 添加绑定手机成功界面的路由
            composable("BIND_PHONE_SUCCESS") {
                BindPhoneSuccess(navController)
            }
            // 添加忘记密码界面的路由
            composable("FORGET_PASSWORD") {
                ForgetPassword(navController)
            }
            // 添加邮箱找回密码界面的路由
            composable("FORGET_PASSWORD_EMAIL") {
                ForgetPasswordEmail(navController)
            }
            // 添加设置密码界面的路由
            composable("SET_PASSWORD") {
                SetPasswordScreen(navController)
            }
            // 添加重置密码界面的路由
            composable("RESET_PASSWORD") {
                ResetPassword(navController)
            }
            // 添加用户中心界面的路由
            composable("USER_CENTER") {
                UserScreen(navController)
            }
            composable("MEMBER_OPEN") {
                MemberOpenScreen(navController)
            }
            composable("MEMBER_REDEEM_CODE") {
                MemberRedeemCodeScreen(navController)
            }
            composable("MY_ORDERS") {
                MyOrdersScreen(navController)
            }
            composable("AUTO_RENEWAL_GUIDE") {
                AutoRenewalGuideScreen(navController)
            }
            composable("USER_PROFILE") {
                UserProfile(navController)
            }
            composable("USER_SETTING") {
                UserSetting(navController)
            }
            // 添加用户账户信息管理路由
            composable("USER_ACCOUNT") {
                UserAccount(navController)
            }
            // 添加设置昵称路由
            composable("SET_NICKNAME") {
                SetNickName(navController)
            }
            // 添加设置性别路由
            composable("SET_GENDER") {
                SetGender(navController)
            }
            // 添加设置生日路由
            composable("SET_BIRTHDAY") {
                SetBirthday(navController)
            }
            // 添加电话号码修改路由
            composable("PHONE_ALTER") {
                PhoneAlter(navController)
            }
            // 添加设置新手机号码路由
            composable("SET_NEW_PHONE") {
                SetNewPhoneNumber(navController)
            }
            // 添加密码提醒路由
            composable("PASSWORD_ALERT") {
                PasswordAlert(navController)
            }
            // 添加设置密码路由
            composable("SET_NEW_PASSWORD") {
                SetNewPassword(navController)
            }
            // 添加注销账户路由
            composable("ACCOUNT_DEACTIVATE") {
                AccountDeactivate(navController)
            }
            // 添加注销账户验证路由
            composable("ACCOUNT_DEACTIVATE_VERIFY") {
                AccountDeactivateVerify(navController)
            }
            // 添加语言设置路由
            composable("SYSTEM_LANGUAGE") {
                SystemLanguage(navController)
            }
            // 添加模式设置路由
            composable("SYSTEM_MODE") {
                SystemMode(navController)
            }
            // 添加隐私管理路由
            composable("PRIVACY_MANAGEMENT") {
                PrivacyManagement(navController)
            }
            // 添加使用者协议路由
            composable("USER_AGREEMENT") {
                UserAgreement(navController)
            }
            // 添加数据管理政策路由
            composable("PRIVACY_POLICY") {
                PrivacyPolicy(navController)
            }
            // 添加第三方SDK转发协议
            composable("THIRD_PART_SDKS") {
                ThirdPartSDKList(navController)
            }
            // 添加隐私收集协议
            composable("USER_COLLECTIONS") {
                UserCollectionList(navController)
            }
        }
    }
}

/**
 * 通过反射取得请求中的 respond 回调并回传审批结果
 */
internal suspend fun respondPhotoPreviewConfig(
    requested: PhotoPreviewRequest.ConfigApprovalRequested,
    decision: PhotoPreviewConfigDecision
): Result<Unit> {
    // Calls the request's respond property as a suspend function by hand. The getter is found by
    // name through reflection, and its value is cast to the two-argument form a suspend function
    // takes on the JVM, with the continuation last. Any exception from the lookup, the cast or the
    // callback becomes Result.failure instead of propagating.
    return try {
        // suspendCoroutine suspends this caller until the continuation is resumed, either below or
        // by the callback itself.
        suspendCoroutine<Any?> { continuation ->
            @Suppress("UNCHECKED_CAST")
            val respond = requested.javaClass.getMethod("getRespond").invoke(requested)
                    as (PhotoPreviewConfigDecision, Continuation<Any?>) -> Any?
            val result = respond.invoke(decision, continuation)
            // Any other value means the callback finished without suspending and returned its
            // result directly, so the continuation must be resumed here. Otherwise the callback
            // resumes it later, and resuming here as well would throw.
            if (result !== COROUTINE_SUSPENDED) {
                continuation.resume(result)
            }
        }
        // The value the callback produced is discarded; only completion is reported.
        Result.success(Unit)
    } catch (t: Throwable) {
        Result.failure(t)
    }
}

// 辅助函数：将语言代码映射到URL后缀
private fun getLanguageSuffix(): String {
    // Resources.getSystem() reflects the device's system locale, not a locale chosen inside the
    // app; get(0) is the first preferred language.
    val locale = Resources.getSystem().configuration.locales.get(0)
    // Only Chinese maps to "-zh"; every other language, e.g. "fr", falls back to "-en".
    return if (locale.language == "zh") "-zh" else "-en"
}

/**
 * Pops one screen and then disables itself, so a fast double tap cannot pop past the previous
 * screen. The flag lives in remember and is fresh again only when the button leaves and re-enters
 * composition.
 */
@Composable
fun BackButton(navController: NavController) {
    var clickable by remember { mutableStateOf(true) }
    // A tap is ignored, and the button stays enabled, on any route whose name contains HOME; a
    // null route is treated as not HOME and pops.
    IconButton(onClick = {
        val route = navController.currentBackStackEntry?.destination?.route
        if (route?.contains("HOME") != true) {
            clickable = false
            navController.popBackStack()
        }
    }, enabled = clickable) {
        Image(painter = painterResource(id = R.drawable.hub_back), contentDescription = null)
    }
}

/**
 * Same one-shot back behaviour and HOME check as BackButton, drawn as an Icon so its colour
 * follows tint, white unless given.
 */
@Composable
fun BackButtonLight(navController: NavController, tint: Color = Color.White) {
    var clickable by remember { mutableStateOf(true) }
    IconButton(onClick = {
        val route = navController.currentBackStackEntry?.destination?.route
        if (route?.contains("HOME") != true) {
            clickable = false
            navController.popBackStack()
        }
    }, enabled = clickable) {
        // tint recolours the drawable, so the same icon serves dark and light backgrounds.
        Icon(
            painter = painterResource(id = R.drawable.nav_icon_back_dark),
            contentDescription = null,
            tint = tint
        )
    }
}
