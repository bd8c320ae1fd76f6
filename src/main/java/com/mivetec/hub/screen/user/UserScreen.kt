package com.mivetec.hub.screen.user

import android.Manifest
import android.content.Context
import androidx.activity.ComponentActivity
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.ActivityResult
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalLifecycleOwner
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavController
import com.mivetec.hub.R
import com.mivetec.hub.log.AppLogUtils
import com.mivetec.hub.model.User
import com.mivetec.hub.model.UserStore
import com.mivetec.hub.ui.conpenont.ColumnBackgroundDark
import com.mivetec.hub.ui.theme.HubMemberTextStyles
import com.mivetec.hub.ui.theme.HubProfileTextStyles
import com.mivetec.hub.ui.theme.LocalExtendedColors
import kotlinx.coroutines.CoroutineScope
import com.mivetec.hub.utils.LoginHelper

/**
 * Reads LocalConfiguration, so callers recompose when the locale changes.
 */
@Composable
internal fun isMyanmarLocale(): Boolean {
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
                viewModel.refresh(activity)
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
    val lastBackPressElapsed = remember { mutableStateOf(0L) }

    BackHandler {
        // handleBackPress reads the last press time and stores the new one in the remembered state.
        handleBackPress(
            navController,
            activity,
            context,
            backExitDoublePressMessage,
            lastBackPressElapsed
        )
    }
    DisposableEffect(lifecycleOwner) {
        // Removing the observer when disposed or when lifecycleOwner changes keeps observers from
        // piling up.
        registerLifecycleObserver(lifecycleOwner, activity, viewModel.token)
    }
    ColumnBackgroundDark(
        navActive = "my",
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

/**
 * The user centre body: the header for the logged-out, VIP or non-VIP state, the member-benefit
 * card and the rows to every page.
 */
@Composable
private fun userScreenContent(
    controller: NavController,
    userToken: String,
    activity: ComponentActivity,
    context: Context,
    scope: CoroutineScope,
    model: UserScreenViewModel,
    settingsLauncher: ManagedActivityResultLauncher<android.content.Intent, ActivityResult>,
    currentUser: User?,
    avatarBackground: Color,
    phonePermissionLauncher: ManagedActivityResultLauncher<Array<String>, Map<String, Boolean>>,
    permissionRequiredText: String,
) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // 用户信息展示（根据登录与会员状态切换）
            Column(
                modifier = Modifier.fillMaxWidth(),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                // VIP comes only from the server profile (is_vip || vip_level > 0).
                val isVip = currentUser.isVipUser()
                if (userToken.isEmpty()) {
                    // 未登录：默认头像与登录入口
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(horizontal = 0.dp)
                            .padding(top = 40.dp, bottom = 10.dp)
                            .height(120.dp),
                        horizontalArrangement = Arrangement.Start,
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        Box(
                            modifier = Modifier
                                .size(72.dp)
                                .clip(CircleShape)
                                .background(avatarBackground),
                            contentAlignment = Alignment.TopStart
                        ) {
                            Image(
                                painter = painterResource(R.drawable.ic_icon_person),
                                contentDescription = "",
                                modifier = Modifier
                                    .size(50.dp)
                                    .padding(8.dp)
                                    .align(Alignment.Center),
                                contentScale = ContentScale.Crop,
                                colorFilter = ColorFilter.tint(MaterialTheme.colorScheme.onSurfaceVariant)
                            )
                        }
                        Spacer(Modifier.width(16.dp))
                        Row(
                            modifier = Modifier.clickable(
                                onClick = remember(context, activity, scope, controller, model, phonePermissionLauncher, permissionRequiredText) {
                                    {
                                        onPhoneLoginClick(
                                            activity, context, scope,
                                            controller, phonePermissionLauncher, permissionRequiredText, model
                                        )
                                    }
                                }
                            ),
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            Text(
                                text = stringResource(R.string.login_now),
                                color = MaterialTheme.colorScheme.onBackground,
                                style = HubProfileTextStyles.loginPrompt
                            )
                        }
                    }
                } else if (isVip) {
                    // A null user or missing created_at passes 0L to the day calculation.
                    val calculatedDays = calculateAcquaintanceDays(currentUser?.created_at ?: 0L)
                    // 本地化提示文案（支持运行时语言切换）
                    val hintText = stringResource(R.string.vip_header_hint, calculatedDays)

                    VipHeaderCard(
                        nickname = currentUser?.nickname ?: "",
                        avatarUrl = currentUser?.avatar_url ?: "",
                        bottomText = hintText,
                        onTapProfile = remember(controller) { { controller.navigate("USER_PROFILE") } },
                        nameFontSize = HubMemberTextStyles.planName.fontSize,
                        cardHeight = 128.dp,
                    )

                    Spacer(Modifier.height(10.dp))

                    MemberBenefitCard(
                        isVip = true,
                        onOpenVip = remember(controller) { { controller.navigate("MEMBER_OPEN") } },
                        vipExpireAt = currentUser?.vip_expire_at.orEmpty(),
                        region = currentUser?.region ?: 1,
                        membershipSavedAmount = currentUser?.membership_saved_amount,
                    )
                } else {
                    // 非VIP用户：显示昵称、头像
                    NonVipHeaderCard(
                        nickname = currentUser?.nickname ?: "",
                        avatarUrl = currentUser?.avatar_url ?: "",
                        onTapProfile = remember(controller) { { controller.navigate("USER_PROFILE") } },
                    )

                    Spacer(Modifier.height(10.dp))

                    MemberBenefitCard(
                        isVip = false,
                        onOpenVip = remember(controller) { { controller.navigate("MEMBER_OPEN") } },
                        vipExpireAt = currentUser?.vip_expire_at.orEmpty(),
                        region = currentUser?.region ?: 1,
                        membershipSavedAmount = currentUser?.membership_saved_amount,
                    )
                }
            }

            // Orders and profile entries appear only with a token. The entries below are shown in
            // every state.
            if (userToken.isNotEmpty()) {
                ActionBar(
                    text = stringResource(R.string.my_orders),
                    iconLeft = R.drawable.ic_setting_problem,
                    onTap = remember(controller) { { controller.navigate("MY_ORDERS") } }
                )
                ActionBar(
                    text = stringResource(R.string.user_profile),
                    iconLeft = R.drawable.ic_setting_person,
                    onTap = remember(controller) { { controller.navigate("USER_PROFILE") } }
                )
            }
            ActionBar(
                text = stringResource(R.string.question_suggestion_title),
                iconLeft = R.drawable.ic_setting_problem,
                onTap = remember(activity, context, scope, controller, model) {
                    { onFeedbackClick(activity, context, scope, controller, model.token, model) }
                }
            )

            // 权限状态
            ActionBar(
                text = stringResource(R.string.about_system_permissions),
                iconLeft = R.drawable.ic_setting_auth,
                onTap = remember(settingsLauncher, context) {
                    { onOpenSettingsClick(settingsLauncher, context) }
                }
            )
            ActionBar(
                text = stringResource(R.string.privacy_management),
                iconLeft = R.drawable.ic_privacy,
                onTap = remember(controller) {
                    {
                        // launchSingleTop prevents stacking a second copy on repeated taps.
                        controller.navigate("PRIVACY_MANAGEMENT") {
                            popUpTo(controller.graph.startDestinationId) { inclusive = true }
                            launchSingleTop = true
                        }
                    }
                }
            )
            ActionBar(
                text = stringResource(R.string.setting),
                iconLeft = R.drawable.ic_setting_system,
                onTap = remember(controller) {
                    {
                        controller.navigate("USER_SETTING") {
                            popUpTo(controller.graph.startDestinationId) { inclusive = true }
                            launchSingleTop = true
                        }
                    }
                }
            )

            // 关于我们
            ActionBar(
                text = stringResource(R.string.about),
                iconLeft = R.drawable.ic_setting_about,
                onTap = remember(controller) { { controller.navigate("ABOUT") } }
            )
        }
}
