/*
 * Shows the launch screen and holds startup until a stored privacy-consent flag is true, then
 * routes the user out of the splash screen exactly once. A LaunchedEffect reads the flag from
 * DataStore. If consent exists, it initializes the SDKs, skips ads for members, or builds a
 * SplashAdHelper whose completion callback navigates away. Without consent it shows a dialog, and
 * agreeing saves the flag and repeats the same steps on the main thread. navigateToMain shares the
 * remembered hasNavigated flag with every caller, and the ad helper reference is kept so onDispose
 * can release it.
 */
package com.mivetec.hub.screen.splash

import android.app.Activity
import android.content.Context
import android.content.res.Resources
import androidx.activity.ComponentActivity
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.LinkAnnotation
import androidx.compose.ui.text.LinkInteractionListener
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextLinkStyles
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.preferencesDataStore
import androidx.navigation.NavController
import com.mivetec.common.log.AdLog
import com.mivetec.hub.R
import com.mivetec.hub.ads.SplashAdHelper
import com.mivetec.hub.ui.conpenont.AppConfirmDialog
import com.mivetec.hub.ui.theme.ExtendedTheme
import com.mivetec.hub.ui.theme.smileyScans
import com.mivetec.hub.utils.SharedPreferencesUtils
import com.mivetec.hub.utils.StartupSplashPolicy
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * The preferencesDataStore delegate is declared at top level so that one DataStore exists for the
 * "app_settings" file; the consent flag "allow_privacy" is stored here.
 */
val Context.appDataStore: DataStore<Preferences> by preferencesDataStore("app_settings")

/**
 * Builds a localized asset URL from the language and region, falling back to the generic page.
 * Example: language "zh", country "CN" gives "privacy_policy_zh-rCN.html", used only if that file
 * is listed under assets/privacy.
 */
private fun Context.getPrivacyUrl(): String {
    fun assetExists(context: Context, name: String): Boolean {
        // assets.list can return null, and comparing with == true turns that case into false.
        return context.assets.list("privacy")?.any { it == name } == true
    }

    // Resources.getSystem() reads the device-wide locale, not the configuration of this context.
    val lang = Resources.getSystem().configuration.locales[0].language
    val region = Resources.getSystem().configuration.locales[0].country
    val locale = "$lang-r$region"
    val file = "privacy_policy_$locale.html"
    return if (assetExists(this, file)) {
        "file:///android_asset/privacy/$file"
    } else {
        "file:///android_asset/privacy/privacy_policy.html"
    }
}

/**
 * 判断是否满足「免广告」条件。
 *
 * 依次检查：
 * 1. ad_free：广告免除
 * 2. is_vip()：VIP 会员
 * 3. vip_level：会员等级大于 0
 *
 * 用户未登录或以上条件都不满足时返回 false（展示广告）。
 */
private fun shouldSkipAdsForVip(context: Context): Boolean {
    // The user is null when nobody is logged in, so every check below uses a safe call and a null
    // user falls through to false.
    val user = com.mivetec.hub.model.UserStore.getUser(context)

    /**
     * 场景 1：检查 AD_FREE（广告免除）条件
     *
     * 用户有 ad_free=true → 跳过广告
     * 用户无 user 或 ad_free=false → 继续下一步检查
     */
    if (user?.ad_free == true) {
        return true  // ✅ 配置为 AD_FREE，免广告
    }

    /**
     * 场景 2：检查 VIP（高级会员）条件
     *
     * 用户有 is_vip=true → 跳过广告
     * 用户未登录或非 VIP → 继续下一步检查
     */
    if (user?.is_vip == true) {
        return true  // ✅ 配置为 VIP，免广告
    }

    /**
     * 场景 3：检查 VIP_LEVEL（等级会员）条件
     *
     * 用户有 vip_level > 0 → 跳过广告
     * 用户 vip_level = 0 或未登录 → 展示广告
     */
    val vipLevel = user?.vip_level ?: 0
    // Example: vip_level 2 returns true. A null user or a null vip_level becomes 0 and reaches the
    // final false.
    if (vipLevel > 0) {
        return true  // ✅ 配置为 VIP_LEVEL，免广告
    }

    /**
     * 默认情况：所有条件都不满足（包括用户未登录）→ 展示广告
     */
    return false
}

/**
 * Lays out the static splash visuals and drives the consent, ad and navigation flow through
 * remembered state. The lambdas passed to the ad helper and the dialog all capture that state.
 */
@Composable
fun SplashPage(navController: NavController) {
    val context = LocalContext.current
    val activity = context as? Activity  // Cast context to Activity
    val scope = rememberCoroutineScope()

    // Starts true and is set to false only when the stored consent is missing; confirming the
    // dialog sets it back to true.
    val privacyAgreed = remember { mutableStateOf(true) }
    val showPrivacyDialog = remember { mutableStateOf(false) }
    // Keeps the current ad helper so the dispose handler can release the one that was created,
    // whichever path created it.
    val splashAdHelperRef = remember { mutableStateOf<SplashAdHelper?>(null) }
    // Shared by every navigation path, so the ad callback and the direct routes cannot navigate
    // twice.
    val hasNavigated = remember { mutableStateOf(false) }

    // 冷启动 / 热启动判断
    val startupType = remember {
        // Computed once per entry into composition and passed to the ad helper as its start type.
        if (StartupSplashPolicy.shouldShowOnWarmStart(context)) {
            "warm_start"
        } else {
            "cold_start"
        }
    }

    // Keyed on Unit, so it runs once when the page enters composition and is cancelled if the page
    // leaves first.
    LaunchedEffect(Unit) {
        AdLog.d("SplashPage", "LaunchedEffect: 检查隐私协议状态")
        val key = booleanPreferencesKey("allow_privacy")
        // first() takes a single snapshot, and a missing key counts as not agreed, so a fresh
        // install shows the dialog.
        val hasAllowed = context.appDataStore.data
            .map { it[key] ?: false }
            .first()

        // SDK initialization and ad loading happen only in this branch or after the user agrees in
        // the dialog.
        if (hasAllowed) {
            // 已同意隐私 → 初始化 SDK
            AdLog.d("SplashPage", "✅ 用户已同意隐私协议，初始化SDK并加载广告")
            (context.applicationContext as? com.mivetec.hub.MyApp)?.initSDKsAfterPrivacyConsent()

            // 检查 VIP 免广告逻辑
            if (shouldSkipAdsForVip(context)) {
                AdLog.d("SplashPage", "✅ 会员免广告生效，跳过开屏广告")
                // Members skip the ad helper entirely, so nothing is created for onDispose to
                // release.
                navigateToMain(hasNavigated, context, navController)
                return@LaunchedEffect
            }

            // 创建 SplashAdHelper 并加载广告
            if (activity != null) {
                AdLog.d("SplashPage", "✅ Creating SplashAdHelper")
                // onComplete is the only way forward once an ad is loading, so navigation depends
                // on the helper calling it.
                splashAdHelperRef.value = SplashAdHelper(
                    activity = activity,
                    startType = startupType,
                    onComplete = {
                        AdLog.d("SplashPage", "📱 Ad complete callback, navigating to main")
                        navigateToMain(hasNavigated, context, navController)
                    }
                )
                splashAdHelperRef.value?.load()
            } else {
                AdLog.e("SplashPage", "❌ Activity is null, skip ad loading")
                // Without an Activity no ad can be shown, so the page navigates immediately.
                navigateToMain(hasNavigated, context, navController)
            }
        } else {
            // 未同意隐私 → 显示弹窗，不加载广告
            AdLog.d("SplashPage", "⚠️ 用户未同意隐私协议，显示弹窗，不加载广告")
            // Showing the dialog triggers recomposition, and the consent branch below then builds
            // its text.
            privacyAgreed.value = false
            showPrivacyDialog.value = true
        }
    }

    // 生命周期清理
    DisposableEffect(Unit) {
        onDispose {
            AdLog.d("SplashPage", "🧹 onDispose, releasing ad")
            // Runs when the splash leaves composition, for example after navigateToMain pops
            // SPLASH, and frees whatever ad the helper holds.
            splashAdHelperRef.value?.release()
        }
    }

    if (showPrivacyDialog.value) {
        // The text is assembled as prefix, user-agreement link, connector, privacy-policy link and
        // suffix, in that order.
        val builder = AnnotatedString.Builder()
        builder.append(stringResource(R.string.privacy_agreement_prefix))

        // The listener is remembered per navController, so recomposition does not create a new
        // click handler.
        val userAgreementLink = LinkAnnotation.Clickable(
            tag = "user_agreement",
            styles = TextLinkStyles(SpanStyle(color = Color(0xFF0067D6))),
            linkInteractionListener = remember(navController) {
                LinkInteractionListener {
                    navController.navigate("USER_AGREEMENT")
                }
            }
        )
        // pop(pushed) closes only this link so the text that follows is not clickable.
        // Read outside the try: a composable call cannot sit inside try/finally.
        val userAgreementTitle = stringResource(R.string.user_agreement_title)
        // One variable holds the index returned by each pushLink, and pop(pushed) closes exactly
        // that span.
        var pushed = builder.pushLink(userAgreementLink)
        try {
            builder.append(userAgreementTitle)
        } finally {
            builder.pop(pushed)
        }

        builder.append(stringResource(R.string.privacy_agreement_and))

        val privacyPolicyLink = LinkAnnotation.Clickable(
            tag = "privacy_policy",
            styles = TextLinkStyles(SpanStyle(color = Color(0xFF0067D6))),
            linkInteractionListener = remember(navController) {
                LinkInteractionListener {
                    navController.navigate("PRIVACY_POLICY")
                }
            }
        )
        val privacyPolicyTitle = stringResource(R.string.privacy_policy_title)
        pushed = builder.pushLink(privacyPolicyLink)
        try {
            builder.append(privacyPolicyTitle)
        } finally {
            builder.pop(pushed)
        }

        builder.append(stringResource(R.string.privacy_agreement_suffix))

        // The finished string carries both link annotations into the dialog body.
        val privacyDialogContent = builder.toAnnotatedString()


        // Agree saves consent and continues the startup flow. Reject finishes the activity without
        // writing anything, so the dialog appears again on the next launch.
        AppConfirmDialog(
            title = stringResource(R.string.privacy_agreement_title),
            content = privacyDialogContent,
            confirmText = stringResource(R.string.agree),
            cancelText = stringResource(R.string.reject),
            onConfirm = {
                scope.launch(Dispatchers.IO) {
                    // 用户点击同意 → 保存同意状态
                    AdLog.d("SplashPage", "用户点击同意隐私协议")
                    // This must be the same key that the LaunchedEffect reads, or consent would
                    // never be seen as given.
                    val key = booleanPreferencesKey("allow_privacy")
                    // edit suspends until the change is persisted, so the flag is stored before
                    // any SDK starts.
                    context.appDataStore.edit { store -> store[key] = true }

                    // Compose state and the NavController are touched on the main thread after the
                    // IO write.
                    withContext(Dispatchers.Main) {
                        showPrivacyDialog.value = false
                        privacyAgreed.value = true

                        // 同意后初始化 SDK
                        AdLog.d("SplashPage", "用户同意，开始初始化SDK")
                        (context.applicationContext as? com.mivetec.hub.MyApp)?.initSDKsAfterPrivacyConsent()

                        // 再次检查免广告逻辑
                        if (shouldSkipAdsForVip(context)) {
                            AdLog.d("SplashPage", "✅ 会员免广告生效（隐私同意后），跳过开屏广告")
                            navigateToMain(hasNavigated, context, navController)
                            // This leaves only the main-thread block; the ad helper is never
                            // created for members.
                            return@withContext
                        }

                        // 创建 SplashAdHelper 并加载广告
                        if (activity != null) {
                            AdLog.d("SplashPage", "加载开屏广告")
                            splashAdHelperRef.value = SplashAdHelper(
                                activity = activity,
                                startType = startupType,
                                onComplete = {
                                    AdLog.d("SplashPage", "Ad complete, navigating to main")
                                    navigateToMain(hasNavigated, context, navController)
                                }
                            )
                            splashAdHelperRef.value?.load()
                        } else {
                            AdLog.d("SplashPage", "Activity is null, 直接跳转主页")
                            navigateToMain(hasNavigated, context, navController)
                        }
                    }
                }
            },
            onCancel = {
                (context as? ComponentActivity)?.finish()
            },
        )
    }

    // The children are stacked in the center: a stretched full-screen background, the full-width
    // logo, then the slogan pinned to the bottom.
    Box(
        modifier = Modifier.fillMaxSize(),
        contentAlignment = Alignment.Center
    ) {
        // 背景图
        Image(
            painter = painterResource(id = R.drawable.bg_common),
            contentDescription = null,
            modifier = Modifier.fillMaxSize(),
            contentScale = ContentScale.FillBounds
        )

        Image(
            painter = painterResource(id = R.drawable.splash_logo),
            contentDescription = null,
            modifier = Modifier.fillMaxWidth(),
            contentScale = ContentScale.FillWidth
        )

        // The slogan is placed 128dp above the bottom edge, using the theme's secondary text color
        // and the custom font.
        val slogan = stringResource(R.string.slogan)
        Text(
            slogan,
            modifier = Modifier
                .align(Alignment.BottomCenter)
                .padding(bottom = 128.dp),
            color = ExtendedTheme.colors.secondaryText,
            fontSize = 16.sp,
            fontFamily = smileyScans
        )
    }
}

/**
 * 导航到主页（防止重复导航）
 * 包含设备状态判断逻辑：有设备跳转到 DASHBOARD，无设备跳转到 HOME
 */
private fun navigateToMain(hasNavigated: MutableState<Boolean>, context: Context, navController: NavController) {
    // Example: if the ad callback fires after a member path has already navigated, this returns at
    // once. The flag is set before any work, so a second call in progress also stops.
    if (hasNavigated.value) return
    hasNavigated.value = true

    // ✅ 标记用户已看过开屏
    StartupSplashPolicy.markSplashShown(context)

    // ✅ 检查是否已配对设备
    AdLog.d("SplashPage", "navigateToMain() 开始执行")
    val deviceInfo = SharedPreferencesUtils.getDeviceInfo(context)
    // A saved device with a null or empty address counts as no device, so the route is HOME.
    val hasAssociatedDevice = deviceInfo != null && (deviceInfo.address?.isNotEmpty() == true)

    AdLog.d("SplashPage", "设备状态: hasDevice=$hasAssociatedDevice")

    // ✅ 有设备 → DASHBOARD，无设备 → HOME
    val targetRoute = if (hasAssociatedDevice) "DASHBOARD" else "HOME"

    AdLog.d("SplashPage", "导航到: $targetRoute")

    try {
        navController.navigate(targetRoute) {
            // Removing SPLASH inclusively keeps Back from returning to the splash screen. Any
            // exception is only logged, and because hasNavigated stays true, later calls do
            // nothing.
            popUpTo("SPLASH") { inclusive = true }
        }
    } catch (e: Exception) {
        AdLog.e("SplashPage", "导航异常: ${e.message}", e)
    }
}
