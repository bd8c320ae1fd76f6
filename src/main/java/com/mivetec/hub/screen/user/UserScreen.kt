/*
 * Renders the account tab: a header that switches between logged-out, VIP and non-VIP states, a
 * membership benefit card, and a list of navigation rows. UserScreen reads the user and token from
 * an activity-scoped UserScreenViewModel, loads the stored user once, and passes that state into
 * userScreenContent, which picks the header branch from the token and the VIP flag. Login taps go
 * through onPhoneLoginClick, which chooses between requesting phone permissions, LoginHelper.login
 * and the email route, based on the country and on whether Google Play services is installed; the
 * permission launcher's result finishes that path. Back presses go through handleBackPress with a
 * two-second double-press exit, and a lifecycle observer calls LoginHelper.warmup on resume while
 * the token is empty. The VIP header is built in three layers: VipHeaderCard maps its parameters
 * onto vipHeaderCardContent, which draws the backdrop and avatar and hands the middle column to
 * VipHeaderContent.
 */
package com.mivetec.hub.screen.user

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.telephony.TelephonyManager
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.compose.BackHandler
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.ActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.graphics.luminance
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalLifecycleOwner
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.ContextCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavController
import coil3.compose.AsyncImage
import com.mivetec.hub.R
import com.mivetec.hub.log.AppLogUtils
import com.mivetec.hub.model.MembershipSavedAmountFormat
import com.mivetec.hub.model.User
import com.mivetec.hub.model.UserStore
import com.mivetec.hub.screen.home.appSettingIntent
import com.mivetec.hub.ui.conpenont.ColumnBackgroundDark
import com.mivetec.hub.ui.conpenont.MyCard
import com.mivetec.hub.ui.theme.HubMemberTextStyles
import com.mivetec.hub.ui.theme.HubProfileTextStyles
import com.mivetec.hub.ui.theme.LocalExtendedColors
import com.mivetec.hub.utils.LoginHelper
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.temporal.ChronoUnit
import java.util.Locale
import kotlinx.coroutines.CoroutineScope

/**
 * Reads the first locale of the current configuration and treats any language code starting with
 * "my" as the Myanmar layout case. Because it reads LocalConfiguration, every caller recomposes
 * when the locale changes, so ActionBar and MemberBenefitCard resize at runtime.
 */
@Composable
private fun isMyanmarLocale(): Boolean {
    val loc = LocalConfiguration.current.locales[0]
    // A null first locale or a null language yields false, so the default sizes and styles are
    // used.
    return loc != null && loc.language?.startsWith("my") == true
}

private const val USER_LAYOUT_LOG_TAG = "UserScreenLayout"

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun UserScreen(
    navController: NavController
) {
    val context = LocalContext.current
    // Resolved here, during composition, because the click handler that shows this toast runs
    // outside composition, where stringResource cannot be called.
    val requestPhonePermissionText = stringResource(R.string.request_phone_permission)
    /** Back-to-exit locale text; recomposes with [LocalConfiguration] */
    val backExitDoublePressMessage = stringResource(R.string.press_back_again_to_exit)
    val avatarSize = 16.dp
    val avatarOffsetX = 60.dp
    // Read once from the theme and passed into userScreenContent, where it fills the logged-out
    // avatar circle.
    val myCardBackground = LocalExtendedColors.current.myCardBackground
    // The screen must be hosted directly by a ComponentActivity, because LoginHelper, the view
    // model scope and finish() all need it; the cast throws for any other context.
    val activity = context as ComponentActivity
    val lifecycleOwner = LocalLifecycleOwner.current
    val scope = rememberCoroutineScope()
    // Scoping the view model to the activity rather than to the navigation entry gives every
    // destination in this activity the same instance, so the user and token survive leaving this
    // tab and coming back.
    val viewModel: UserScreenViewModel = viewModel(activity)
    // Delegating to viewModel.user means the assignment inside LaunchedEffect writes straight into
    // the view model's state, and every reader of that state recomposes.
    var user by viewModel.user
    // Coming back from the system settings page refreshes the profile.
    val startForResult =
        rememberLauncherForActivityResult(ActivityResultContracts.StartActivityForResult()) {
            // A new refresh object is built and run for each result. The result code is ignored,
            // so simply backing out of the settings page also triggers it.
            UserScreenRefreshOnPermission(viewModel, activity).run()
        }
    // Drives the pull indicator of PullToRefreshBox; onRefresh sets it before and after the call
    // to UserScreenRefreshOnRetry.
    var pullRefreshing by remember { mutableStateOf(false) }
    // Token state from the view model. An empty string is the logged-out signal used for the
    // header branch, the resume warm-up and the feedback row.
    val token by viewModel.token
    // Phone login needs at least one of the phone permissions; otherwise fall back to account login
    val permissionLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions()
    ) { perms ->
        val readPhoneNumbersGranted = perms[Manifest.permission.READ_PHONE_NUMBERS] == true
        val readPhoneStateGranted = perms[Manifest.permission.READ_PHONE_STATE] == true
        // Either permission is enough, so granting only READ_PHONE_STATE still counts. A key
        // missing from the map does not equal true, so an absent result counts as denied.
        val permissionGranted = readPhoneNumbersGranted || readPhoneStateGranted
        if (permissionGranted) {
            // The login callback refreshes the view model, so once login reports done the header
            // switches from the login row to a profile header.
            LoginHelper.login(activity, context, scope, navController) {
                viewModel.refresh(activity)
            }
        } else {
            // Denying both permissions falls back to account login; launchSingleTop keeps repeated
            // denials from stacking that screen.
            navController.navigate("LOGIN_ACCOUNT") { launchSingleTop = true }
        }
    }

    // Log a short token prefix, the nickname and the current route on each recomposition
    val tokenPrefixLog = token.take(10)
    val userNickname = user?.nickname
    val currentRoute = navController.currentBackStackEntry?.destination?.route
    AppLogUtils.d("UserScreen", "recompose: token=$tokenPrefixLog..., user=$userNickname, route=$currentRoute")

    // Keyed on Unit, so it runs once each time UserScreen enters composition, not on every
    // recomposition. The stored user is already in state before viewModel.init is called, so the
    // header can show it right away.
    LaunchedEffect(Unit) {
        AppLogUtils.d("UserScreen", "LaunchedEffect(Unit) start")
        val userInfo = UserStore.getUserInfo(context)
        user = userInfo
        viewModel.init(activity)
        // The token is read through its state delegate inside the coroutine, so the log shows the
        // value after init returned, not the value when the effect started.
        val tokenNow = token
        AppLogUtils.d("UserScreen", "LaunchedEffect(Unit) done, token=${tokenNow.take(10)}...")
    }

    // Starts at 0, so the first press always falls outside the window and only shows the toast.
    // The value resets to 0 whenever the screen leaves composition.
    val lastBackPressElapsed = remember { mutableStateOf(0L) }

    // Active while UserScreen is composed, so it takes the system back press before the activity's
    // own handling.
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
    // Keyed on the lifecycle owner: if the owner changes, onDispose removes the old observer and a
    // new one is added. The token state is passed rather than its value, so the observer sees the
    // current token at each event.
    DisposableEffect(lifecycleOwner) {
        registerLifecycleObserver(lifecycleOwner, activity, viewModel.token)
    }
    // The inner Column carries its own vertical scroll; PullToRefreshBox detects the pull through
    // nested scrolling from that child.
    ColumnBackgroundDark(
        navActive = "my",
        enableOuterScroll = false,
        navController = navController
    ) {
        // Pulling down reloads the profile (VIP state included) from the server.
        PullToRefreshBox(
            isRefreshing = pullRefreshing,
            onRefresh = {
                pullRefreshing = true
                UserScreenRefreshOnRetry(viewModel, activity).run()
                pullRefreshing = false
            },
            modifier = Modifier.fillMaxSize()
        ) {
            // fillMaxSize together with verticalScroll lets the content grow taller than the
            // screen, while a short list still fills the refresh box so the pull can start
            // anywhere.
            Column(modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState())) {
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
        // spacedBy(12.dp) puts the same gap between the header column and each ActionBar, so rows
        // added here need no spacers of their own.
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
                // Token emptiness decides the logged-in state. The VIP flag is used only once a
                // token exists, so a stored VIP user without a token still sees the login row.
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
                        // A 72dp circle filled with the theme's card colour. The 50dp icon, with
                        // 8dp padding, is centred inside it by its own align modifier, which
                        // overrides the box's TopStart alignment.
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
                        // Only the text row is clickable, not the avatar. The lambda is remembered
                        // with every captured value as a key, so a new one is built only when one
                        // of those values changes.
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
                    // A missing user or creation time becomes 0, which calculateAcquaintanceDays
                    // maps to day 1.
                    val calculatedDays = calculateAcquaintanceDays(currentUser?.created_at ?: 0L)
                    // 本地化提示文案（支持运行时语言切换）
                    val hintText = stringResource(R.string.vip_header_hint, calculatedDays)

                    // The nickname lands in the top row beside the VIP badge and hintText in the
                    // bottom caption, because VipHeaderCard maps nickname to the ID text and
                    // bottomText to the lower line. With no actionText and no
                    // bottomTextStartFromCard, no renew button is drawn and VipHeaderContent
                    // places the caption itself.
                    VipHeaderCard(
                        nickname = currentUser?.nickname ?: "",
                        avatarUrl = currentUser?.avatar_url ?: "",
                        bottomText = hintText,
                        onTapProfile = remember(controller) { { controller.navigate("USER_PROFILE") } },
                        nameFontSize = HubMemberTextStyles.planName.fontSize,
                        cardHeight = 128.dp,
                    )

                    Spacer(Modifier.height(10.dp))

                    // Both branches build the same card, and isVip alone switches its first line
                    // between the expiry date and the non-member hint. The expiry string is
                    // formatted in both branches but shown only when isVip is true.
                    MemberBenefitCard(
                        isVip = true,
                        onOpenVip = remember(controller) { { controller.navigate("MEMBER_OPEN") } },
                        vipExpireAt = formatVipExpireDate(currentUser?.vip_expire_at, ""),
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

                    // The region falls back to 1 when the user is null. Any region other than 2
                    // picks the cn fallback text in MemberBenefitCard when no saved amount can be
                    // formatted.
                    MemberBenefitCard(
                        isVip = false,
                        onOpenVip = remember(controller) { { controller.navigate("MEMBER_OPEN") } },
                        vipExpireAt = formatVipExpireDate(currentUser?.vip_expire_at, ""),
                        region = currentUser?.region ?: 1,
                        membershipSavedAmount = currentUser?.membership_saved_amount,
                    )
                }
            }

            // Orders and profile entries appear only with a token. The entries below are shown in
            // every state.
            if (userToken.isNotEmpty()) {
                // Each lambda is remembered per NavController, so ActionBar receives the same
                // instance across recompositions unless the controller changes.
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
            // Passes the token state, not its string, so the click reads the token at tap time: an
            // empty token starts login, anything else opens feedback.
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
            // Pops everything up to and including the start destination before pushing
            // PRIVACY_MANAGEMENT, so the new screen is left as the only back stack entry.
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
                        // Same stack handling as the privacy row: every entry down to and
                        // including the start destination is removed before USER_SETTING is
                        // pushed.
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

// Back-press handling and lifecycle observer setup for the user screen.
private const val BACK_PRESS_WINDOW = 2000L

// Leaves a sub-screen for the user center, or exits the app on a second press within the window.
private fun handleBackPress(
    navController: NavController,
    activity: ComponentActivity,
    context: Context,
    exitPressAgain: String,
    lastBackPressTime: MutableState<Long>,
) {
    // The previous entry decides the mode. When a non-tab screen lies underneath, back returns to
    // the user centre instead of popping to that screen.
    val previousEntry = navController.previousBackStackEntry
    val previousRoute = previousEntry?.destination?.route
    // A null previous route is not in the set, so isInMainTabs is false; the null check on the
    // entry in the next condition keeps that case on the exit path.
    val isInMainTabs = previousRoute in setOf("DASHBOARD", "USER_CENTER", "HOME")

    if (previousEntry != null && !isInMainTabs) {
        // Pops everything including the start destination and pushes USER_CENTER as a single-top
        // entry, leaving the user centre alone on the stack.
        navController.navigate("USER_CENTER") {
            popUpTo(navController.graph.startDestinationId) { inclusive = true }
            launchSingleTop = true
        }
        return
    }

    // Example: presses at t and t + 1500 ms finish the activity. Presses at t and t + 2500 ms show
    // the toast again and restart the window from the second press.
    val now = System.currentTimeMillis()
    if (now - lastBackPressTime.value < BACK_PRESS_WINDOW) {
        activity.finish()
    } else {
        // Storing the time before the toast is what arms the next press. The value lives in state
        // remembered by the caller, so it survives recomposition but not leaving the screen.
        lastBackPressTime.value = now
        Toast.makeText(context, exitPressAgain, Toast.LENGTH_SHORT).show()
    }
}

/**
 * Returns the onDispose result, so the observer is removed when the DisposableEffect leaves
 * composition or restarts for a new lifecycle owner.
 */
private fun DisposableEffectScope.registerLifecycleObserver(
    lifecycleOwner: LifecycleOwner,
    activity: ComponentActivity,
    userId: MutableState<String>,
): DisposableEffectResult {
    // The observer holds the token state, not a snapshot of it, so each event reads the latest
    // token.
    val observer = LifecycleEventObserver { _, event ->
        onLifecycleEvent(activity, userId, event)
    }
    lifecycleOwner.lifecycle.addObserver(observer)
    return onDispose { lifecycleOwner.lifecycle.removeObserver(observer) }
}

// Warms up the login flow whenever the screen resumes without a signed-in user.
private fun onLifecycleEvent(
    activity: ComponentActivity,
    userId: MutableState<String>,
    event: Lifecycle.Event,
) {
    // Warm-up runs only on ON_RESUME with an empty token; other events and logged-in states are
    // ignored. A newly added observer is brought up to the current lifecycle state, so a screen
    // that is already resumed gets ON_RESUME right after registration.
    if (event == Lifecycle.Event.ON_RESUME && userId.value.isEmpty()) {
        LoginHelper.warmup(activity)
    }
}

// Treats the device as domestic when the SIM or network country is "cn", falling back to the default locale.
private fun isDomestic(context: Context): Boolean{
    // The SIM and network country codes are checked first. Any throw from the telephony lookup is
    // swallowed and the method falls through to the locale check.
    try {
        // The as? cast leaves tm null when the service is unavailable. Both codes are then null
        // and the early return is skipped.
        val tm = context.getSystemService(Context.TELEPHONY_SERVICE) as? TelephonyManager
        val simIso = tm?.simCountryIso?.lowercase(Locale.getDefault())
        val operatorIso = tm?.networkCountryIso?.lowercase(Locale.getDefault())
        // Either code alone is enough; for example, a foreign SIM on a cn network still counts as
        // domestic.
        if (simIso == "cn" || operatorIso == "cn") return true
    } catch (e: Throwable) {}
    
    // Fallback when neither code matched: the country of the default locale decides, so a device
    // with no SIM but a cn region setting is treated as domestic.
    return Locale.getDefault().country.lowercase(Locale.getDefault()) == "cn"
}

/**
 * Checks only whether the package is installed: getPackageInfo throws NameNotFoundException when
 * Google Play services is absent, and any exception maps to false.
 */
private fun hasGoogleOneClickSupport(context: Context): Boolean {
    return try {
        context.packageManager.getPackageInfo("com.google.android.gms", 0)
        true
    } catch (e: Exception) {
        false
    }
}

/**
 * A full-width tappable row with a left icon, a label that fills the remaining width, and a right
 * arrow. In Myanmar locales the row is 8dp taller and the label switches to the default font with
 * fixed letter spacing and line height, which gives the script more vertical room.
 */
@Composable
fun ActionBar(
    text: String,
    iconLeft: Int,
    onTap: () -> Unit,
    iconRight: Int = R.drawable.ic_arrow_right,
) {
    val isMm = isMyanmarLocale()
    MyCard(
        modifier = Modifier,
        onTap = onTap,
        color = LocalExtendedColors.current.myCardBackground,
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 16.dp)
                .height(if (isMm) 68.dp else 60.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start
        ) {
            // An Unspecified tint keeps the drawable's own colours; the arrow icon further on is
            // tinted from the theme instead.
            Icon(
                painter = painterResource(iconLeft),
                contentDescription = null,
                modifier = Modifier.size(28.dp),
                tint = Color.Unspecified
            )
            // weight(1f) pushes the right arrow to the end of the row and gives long labels all
            // the space between the two icons.
            Text(
                text = text,
                color = MaterialTheme.colorScheme.onBackground,
                style = if (isMm) {
                    HubMemberTextStyles.bodyMuted14.copy(
                        fontFamily = FontFamily.Default,
                        letterSpacing = 0.sp,
                        lineHeight = 20.sp,
                    )
                } else {
                    HubMemberTextStyles.bodyMuted14
                },
                modifier = Modifier
                    .weight(1f)
                    .padding(start = 12.dp)
            )
            Icon(
                painter = painterResource(iconRight),
                contentDescription = null,
                modifier = Modifier.size(16.dp),
                tint = LocalExtendedColors.current.cardArrowIconColor
            )
        }
    }
}

/**
 * Chooses one of three paths by region. Domestic devices need a phone permission before
 * LoginHelper.login. Elsewhere, login runs directly when Google Play services is installed.
 * Otherwise the email login screen opens.
 */
private fun onPhoneLoginClick(
    activity: ComponentActivity,
    appContext: Context,
    scope: CoroutineScope,
    navController: NavController,
    phonePermissionLauncher: ManagedActivityResultLauncher<Array<String>, Map<String, Boolean>>,
    permissionRequiredMsg: String,
    viewModel: UserScreenViewModel
) {
    if (isDomestic(appContext)) {
        // Either permission is enough, matching the launcher callback in UserScreen.
        val hasPermission1 = ContextCompat.checkSelfPermission(
            activity, Manifest.permission.READ_PHONE_NUMBERS
        ) == PackageManager.PERMISSION_GRANTED

        val hasPermission2 = ContextCompat.checkSelfPermission(
            activity, Manifest.permission.READ_PHONE_STATE
        ) == PackageManager.PERMISSION_GRANTED

        if (!hasPermission1 && !hasPermission2) {
            // Requesting both permissions hands control to the launcher callback in UserScreen,
            // which then logs in or opens account login. Returning here keeps login from running
            // before the user answers.
            phonePermissionLauncher.launch(
                arrayOf(
                    Manifest.permission.READ_PHONE_NUMBERS,
                    Manifest.permission.READ_PHONE_STATE
                )
            )
            // The toast is shown alongside the system permission dialog to explain why the
            // permission is needed.
            Toast.makeText(appContext, permissionRequiredMsg, Toast.LENGTH_SHORT).show()
            return
        }

        // Both login branches pass the same refresh callback, so the profile reloads after login
        // reports done, whichever path led here.
        LoginHelper.login(
            activity = activity,
            context = appContext,
            scope = scope,
            navController = navController,
            onLoginDone = { viewModel.refresh(activity) }
        )
    } else if (hasGoogleOneClickSupport(appContext)) {
        LoginHelper.login(
            activity = activity,
            context = appContext,
            scope = scope,
            navController = navController,
            onLoginDone = { viewModel.refresh(activity) }
        )
    } else {
        // launchSingleTop keeps repeated taps from stacking more email login screens.
        navController.navigate("LOGIN_EMAIL") { launchSingleTop = true }
    }
}

/**
 * Feedback needs a signed-in user. An empty state value starts login, and FEEDBACK opens only on a
 * later tap once the value is set. At its single call site the state passed in is the view model's
 * token.
 */
private fun onFeedbackClick(
    activity: ComponentActivity,
    appContext: Context,
    scope: CoroutineScope,
    navController: NavController,
    selectedCountrySafe: MutableState<String>,
    viewModel: UserScreenViewModel
) {
    if (selectedCountrySafe.value.isEmpty()) {
        LoginHelper.login(
            activity = activity,
            context = appContext,
            scope = scope,
            navController = navController,
            onLoginDone = { viewModel.refresh(activity) }
        )
    } else {
        navController.navigate("FEEDBACK")
    }
}

/**
 * Builds the app-settings intent through appSettingIntent and launches it with the result
 * launcher, so returning from settings fires the refresh callback registered in UserScreen.
 */
private fun onOpenSettingsClick(
    settingsLauncher: ManagedActivityResultLauncher<Intent, ActivityResult>,
    appContext: Context
) {
    val intent = appContext.appSettingIntent()
    settingsLauncher.launch(intent)
}

// Content of the VIP header card's layout box.
@Composable
private fun BoxWithConstraintsScope.VipHeaderContent(
    topPadding: Dp,
    nicknameAnchor: Dp?,
    nicknameStartPadding: Dp,
    nicknameBottomPadding: Dp,
    renewText: String?,
    nicknameBackground: Color,
    nicknameText: String,
    onRenewClick: (() -> Unit)?,
    renewEndPadding: Dp,
    renewBottomPadding: Dp,
    renewMinWidth: Dp,
    renewHeight: Dp,
    backgroundOnlyText: String?,
    backgroundTextTopSpacing: Dp,
    backgroundOnlyTextBackground: Color,
    backgroundOnlyTextColor: Color,
    backgroundOnlyFontSize: TextUnit,
    idBackground: Color,
    idText: String,
    idFontSize: TextUnit,
    renewFontSize: TextUnit,
) {
    // 顶部 ID
    val idMaxWidth = (maxWidth - 20.dp).coerceAtLeast(0.dp)
    // maxWidth comes from the BoxWithConstraints around this content. The ID text may use
    // everything except 47dp, which is the 7dp spacer plus the 40dp badge, so the badge stays
    // visible; the other lines keep a 20dp margin. Example: a 190dp maxWidth gives 143dp for the
    // ID and 170dp for the other lines. Both limits are clamped at 0 for very narrow boxes.
    val idWithVipMaxWidth = (maxWidth - 47.dp).coerceAtLeast(0.dp)
    Column(
        modifier = Modifier
            .align(Alignment.TopStart)
            .padding(top = topPadding),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // Bottom alignment puts the badge on the lower edge of the ID text, and the badge's -2dp
        // offset then raises it slightly.
        Row(
            verticalAlignment = Alignment.Bottom,
            horizontalArrangement = Arrangement.Start,
        ) {
            Text(
                text = idText,
                color = Color.White,
                fontSize = idFontSize,
                fontWeight = FontWeight.Bold,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                modifier = Modifier
                    .widthIn(max = idWithVipMaxWidth)
                    .background(idBackground),
            )
            Spacer(modifier = Modifier.width(7.dp))
            Image(
                painter = painterResource(R.drawable.ic_vip_badge),
                contentDescription = null,
                modifier = Modifier
                    .offset(y = (-2).dp)
                    .size(width = 40.dp, height = 20.dp),
            )
        }

        // ID 下方：带背景色的文案
        if (!backgroundOnlyText.isNullOrBlank()) {
            // The spacer is added only when the subtitle is present, so a blank subtitle collapses
            // the column to the ID row alone.
            Spacer(modifier = Modifier.height(backgroundTextTopSpacing))
            Text(
                text = backgroundOnlyText,
                color = backgroundOnlyTextColor,
                fontSize = backgroundOnlyFontSize,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                modifier = Modifier
                    .widthIn(max = idMaxWidth)
                    .background(backgroundOnlyTextBackground),
            )
        }
    }

    // 底部：昵称
    if (nicknameAnchor == null) {
        // 有续费按钮时，给右下角的按钮留出宽度
        val nicknameMaxWidth = if (!renewText.isNullOrBlank()) {
            (maxWidth - 140.dp).coerceAtLeast(0.dp)
        } else {
            idMaxWidth
        }

        // Placed at the bottom-left of the middle column, and only when nicknameAnchor is null;
        // with an anchor, vipHeaderCardContent draws the same caption in its full-width footer
        // instead. With a renew button the 140dp reserve matches the button's maximum width, e.g.
        // a 190dp maxWidth leaves 50dp for the nickname.
        val modifierStacked = Modifier
            .align(Alignment.BottomStart)
            .padding(start = nicknameStartPadding, bottom = nicknameBottomPadding)
            .widthIn(max = nicknameMaxWidth)
            .background(nicknameBackground)

        // The background comes after widthIn, so the fill covers only the text's own width, capped
        // by nicknameMaxWidth.
        Text(
            text = nicknameText,
            modifier = modifierStacked,
            color = Color.White.copy(alpha = 0.92f),
            textAlign = TextAlign.Start,
            overflow = TextOverflow.Ellipsis,
            maxLines = 1,
            style = HubMemberTextStyles.caption,
        )
    }

    // VIP 续费/跳转按钮
    if (!renewText.isNullOrBlank() && onRenewClick != null) {
        // Needs both a non-blank text and a click handler. From vipHeaderCardContent the handler
        // is never null, so the text alone decides whether the button appears.
        val buttonShape = RoundedCornerShape(22.dp)
        val buttonBorder = BorderStroke(1.2.dp, Color(0xFFFFC83D))
        val buttonColors = ButtonDefaults.outlinedButtonColors(
            contentColor = Color(0xFFFFC83D),
            containerColor = Color.Transparent,
        )
        // Bottom-end placement with a 140dp maximum width keeps the button inside the width
        // reserved beside the stacked nickname; renewMinWidth sets the lower bound.
        OutlinedButton(
            onClick = onRenewClick,
            modifier = Modifier
                .align(Alignment.BottomEnd)
                .padding(end = renewEndPadding, bottom = renewBottomPadding)
                .widthIn(min = renewMinWidth, max = 140.dp)
                .height(renewHeight),
            shape = buttonShape,
            colors = buttonColors,
            border = buttonBorder,
            contentPadding = PaddingValues(horizontal = 10.dp, vertical = 0.dp),
        ) {
            // Only the font size of labelBold14 is overridden; its weight and other style fields
            // are kept.
            Text(
                text = renewText,
                color = Color(0xFFFFC83D),
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
                style = HubMemberTextStyles.labelBold14.copy(fontSize = renewFontSize),
            )
        }
    }
}

/**
 * Counts calendar days inclusively in the system zone: an account created earlier today gives 1,
 * and one created yesterday gives 2. Zero or negative times and any conversion error give 1, and a
 * creation date after today would be negative and is raised to 1.
 */
private fun calculateAcquaintanceDays(createdAtMillis: Long): Int {
    if (createdAtMillis <= 0L) return 1
    return try {
        val zone = ZoneId.systemDefault()
        // Converting to LocalDate counts day boundaries, not 24-hour spans: from 23:59 yesterday
        // to 00:01 today is one day apart, so the result is 2.
        val createdDate = Instant.ofEpochMilli(createdAtMillis).atZone(zone).toLocalDate()
        val today = LocalDate.now(zone)
        (ChronoUnit.DAYS.between(createdDate, today) + 1).toInt().coerceAtLeast(1)
    } catch (_: Exception) {
        1
    }
}

// 会员头部卡片。
@Composable
fun VipHeaderCard(
    nickname: String,
    avatarUrl: String,
    bottomText: String,
    onTapProfile: () -> Unit,
    topSubtitleText: String? = null,
    actionText: String? = null,
    onActionTap: (() -> Unit)? = null,
    avatarOuterSize: Dp = 80.dp,
    avatarInnerSize: Dp = 74.dp,
    avatarStartPadding: Dp = 24.dp,
    avatarTopPadding: Dp = 24.dp,
    leftSectionWidth: Dp = 120.dp,
    nameTopPadding: Dp = 30.dp,
    nameFontSize: androidx.compose.ui.unit.TextUnit = com.mivetec.hub.ui.theme.HubMemberTextStyles.openHeaderName.fontSize,
    bottomPadding: Dp = 40.dp,
    bottomTextStartFromCard: Dp? = null,
    rightReservedWidth: Dp = 50.dp,
    topSubtitleColor: Color = Color.White.copy(alpha = 0.92f),
    topSubtitleFontSize: androidx.compose.ui.unit.TextUnit = com.mivetec.hub.ui.theme.HubMemberTextStyles.openHeaderHint.fontSize,
    nameBackgroundColor: Color = Color.Transparent,
    topSubtitleBackgroundColor: Color = Color.Transparent,
    bottomTextBackgroundColor: Color = Color.Transparent,
    topSubtitleTopGap: Dp = 4.dp,
    bottomStartPadding: Dp = 0.dp,
    actionButtonWidth: Dp = 82.dp,
    actionButtonHeight: Dp = 26.dp,
    actionEndPadding: Dp = 19.dp,
    actionBottomPadding: Dp = 17.dp,
    actionFontSize: androidx.compose.ui.unit.TextUnit = com.mivetec.hub.ui.theme.HubMemberTextStyles.labelBold14.fontSize,
    cardHeight: Dp = 128.dp
) {
    // The whole card is one tap target that opens the profile. Its transparent colour lets the
    // gradient drawn by vipHeaderCardContent show through.
    MyCard(
        modifier = Modifier,
        onTap = onTapProfile,
        color = Color.Transparent,
    ) {
        // The names cross over here: nickname becomes the top ID text and bottomText becomes the
        // lower caption. Dp widths travel as plain floats and become dp again later. Font sizes go
        // from sp to dp here and back to sp further in, keeping the number: 18sp travels as 18dp
        // and returns as 18sp. A null onActionTap becomes an empty lambda.
        vipHeaderCardContent(
            vipHeaderHeight = cardHeight,
            vipFooterStartPadding = bottomTextStartFromCard,
            vipTag = actionText,
            vipTagWidth = actionButtonWidth.value,
            vipTagTitleGap = actionEndPadding.value,
            vipContentBottomPadding = bottomPadding,
            vipHeaderLeftColumnWidth = leftSectionWidth,
            vipHeaderRightColumnWidth = rightReservedWidth,
            vipAvatarStartPadding = avatarStartPadding,
            vipAvatarTopPadding = avatarTopPadding,
            vipAvatarFrameSize = avatarOuterSize,
            vipAvatarUrl = avatarUrl,
            vipAvatarSize = avatarInnerSize,
            vipContentStartPadding = bottomStartPadding,
            vipContentTopPadding = nameTopPadding,
            vipTagColor = bottomTextBackgroundColor,
            vipNickname = bottomText,
            onVipClick = onActionTap ?: {},
            vipTitleTextSize = nameFontSize.value.dp,
            vipSubtitleTextSize = topSubtitleFontSize.value.dp,
            vipSubtitle = topSubtitleText.orEmpty(),
            vipTitleSubtitleSpacing = topSubtitleTopGap,
            vipTitleColor = nameBackgroundColor,
            vipSubtitleColor = topSubtitleColor,
            vipFooterBoxColor = topSubtitleBackgroundColor,
            vipFooterBorderColor = Color.Transparent,
            vipFooterText = nickname,
            vipFooterTextColor = Color.White,
            vipFooterBackground = Color.Transparent,
            vipActionBottomPadding = actionBottomPadding,
            vipActionHeight = actionButtonHeight,
            vipActionFontSize = actionFontSize,
        )
    }
}

// Draws the content of the VipHeaderCard: a gradient backdrop, a decorative vector, a round
// avatar, the details column and an optional caption along the bottom edge.
@Composable
private fun vipHeaderCardContent(vipHeaderHeight: Dp, vipFooterStartPadding: Dp?, vipTag: String?, vipTagWidth: Float, vipTagTitleGap: Float, vipContentBottomPadding: Dp, vipHeaderLeftColumnWidth: Dp, vipHeaderRightColumnWidth: Dp, vipAvatarStartPadding: Dp, vipAvatarTopPadding: Dp, vipAvatarFrameSize: Dp, vipAvatarUrl: String, vipAvatarSize: Dp, vipContentStartPadding: Dp, vipContentTopPadding: Dp, vipTagColor: Color, vipNickname: String, onVipClick: () -> Unit, vipTitleTextSize: Dp, vipSubtitleTextSize: Dp, vipSubtitle: String, vipTitleSubtitleSpacing: Dp, vipTitleColor: Color, vipSubtitleColor: Color, vipFooterBoxColor: Color, vipFooterBorderColor: Color, vipFooterText: String, vipFooterTextColor: Color, vipFooterBackground: Color, vipActionBottomPadding: Dp, vipActionHeight: Dp, vipActionFontSize: TextUnit) {
    // Fixed height with an 18dp rounded clip; everything drawn inside, including the offset
    // decoration, is cut to this shape.
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .height(vipHeaderHeight)
            .clip(RoundedCornerShape(18.dp)),
        contentAlignment = Alignment.TopStart,
    ) {
        // Two layers: a horizontal base gradient, then a white sheen at 14% alpha that fades to
        // transparent across the left 48% of the width, e.g. the first 144px of a 300px canvas.
        Canvas(modifier = Modifier.fillMaxSize()) {
            drawRect(
                brush = Brush.horizontalGradient(
                    colors = listOf(
                        Color(0xFF639AF0),
                        Color(0xFF007BFF),
                    ),
                ),
            )
            drawRect(
                brush = Brush.horizontalGradient(
                    colors = listOf(Color.White.copy(alpha = 0.14f), Color.Transparent),
                    startX = 0f,
                    endX = size.width * 0.48f,
                ),
            )
        }

        // Aligned to the top-end and moved 26dp right and 10dp up, so part of the 179 by 153dp
        // image falls outside the card and is cut by the clip.
        Image(
            painter = painterResource(id = R.drawable.ic_vector),
            contentDescription = null,
            modifier = Modifier
                .align(Alignment.TopEnd)
                .offset(
                    x = 26.dp,
                    y = (-10).dp,
                )
                .size(179.dp, 153.dp),
            contentScale = ContentScale.Fit,
        )

        // Three columns: a fixed left column for the avatar, a weighted middle column for the
        // text, and a fixed empty right column that only reserves width. With the defaults, a
        // 360dp card leaves the middle 360 - 120 - 50 = 190dp.
        Row(
            modifier = Modifier.fillMaxSize(),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top,
        ) {
            Box(
                modifier = Modifier
                    .width(vipHeaderLeftColumnWidth)
                    .fillMaxHeight(),
                contentAlignment = Alignment.TopStart,
            ) {
                // A white circle of the frame size holds a smaller circular image, which leaves a
                // ring around it; the defaults of 80dp and 74dp give a 3dp ring.
                Box(
                    modifier = Modifier
                        .padding(
                            start = vipAvatarStartPadding,
                            top = vipAvatarTopPadding,
                        )
                        .size(vipAvatarFrameSize)
                        .clip(CircleShape)
                        .background(Color.White),
                    contentAlignment = Alignment.Center,
                ) {
                    // A blank URL shows the bundled default picture; otherwise Coil loads the URL
                    // asynchronously.
                    if (vipAvatarUrl.isBlank()) {
                        Image(
                            painter = painterResource(id = R.drawable.tool_img_boy_big_def),
                            contentDescription = null,
                            modifier = Modifier
                                .size(vipAvatarSize)
                                .clip(CircleShape),
                            contentScale = ContentScale.Crop,
                        )
                    } else {
                        AsyncImage(
                            model = vipAvatarUrl,
                            contentDescription = null,
                            modifier = Modifier
                                .size(vipAvatarSize)
                                .clip(CircleShape),
                            contentScale = ContentScale.Crop,
                        )
                    }
                }
            }

            // BoxWithConstraints supplies maxWidth to VipHeaderContent, which derives all of its
            // text width limits from it.
            BoxWithConstraints(
                modifier = Modifier
                    .weight(1f)
                    .fillMaxHeight(),
            ) {
                // vipSubtitle is already non-null here, so an absent subtitle arrives as an empty
                // string and is skipped as blank. Because this footer start padding becomes the
                // nickname anchor, the nickname is drawn either here or in the footer below, never
                // in both.
                VipHeaderContent(
                    topPadding = vipContentTopPadding,
                    nicknameAnchor = vipFooterStartPadding,
                    nicknameStartPadding = vipContentStartPadding,
                    nicknameBottomPadding = vipContentBottomPadding,
                    renewText = vipTag,
                    nicknameBackground = vipTagColor,
                    nicknameText = vipNickname,
                    onRenewClick = onVipClick,
                    renewEndPadding = vipTagTitleGap.dp,
                    renewBottomPadding = vipActionBottomPadding,
                    renewMinWidth = vipTagWidth.dp,
                    renewHeight = vipActionHeight,
                    backgroundOnlyText = vipSubtitle,
                    backgroundTextTopSpacing = vipTitleSubtitleSpacing,
                    backgroundOnlyTextBackground = vipFooterBoxColor,
                    backgroundOnlyTextColor = vipSubtitleColor,
                    backgroundOnlyFontSize = vipSubtitleTextSize.value.sp,
                    idBackground = vipTitleColor,
                    idText = vipFooterText,
                    idFontSize = vipTitleTextSize.value.sp,
                    renewFontSize = vipActionFontSize,
                )
            }

            // An empty box; its width is taken away from the middle column, and the decoration
            // drawn earlier shows through it.
            Box(
                modifier = Modifier
                    .width(vipHeaderRightColumnWidth)
                    .fillMaxHeight(),
            )
        }

        // Drawn at the card's bottom edge only when a start offset is given. The end padding
        // reserves the tag width plus its gap and 8dp, e.g. 82 + 19 + 8 = 109dp with the defaults,
        // or 20dp when no tag is shown.
        if (vipFooterStartPadding != null) {
            // Leave room on the right for the tag when one is shown.
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .align(Alignment.BottomStart)
                    .padding(
                        start = vipFooterStartPadding,
                        end = if (!vipTag.isNullOrBlank()) (vipTagWidth + vipTagTitleGap).dp + 8.dp else 20.dp,
                        bottom = vipContentBottomPadding,
                    ),
                contentAlignment = Alignment.CenterStart,
            ) {
                Text(
                    text = vipNickname,
                    modifier = Modifier.background(vipTagColor),
                    color = Color.White.copy(alpha = 0.92f),
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                    textAlign = TextAlign.Start,
                    style = HubMemberTextStyles.caption,
                )
            }
        }
    }
}

/**
 * Chooses the card body from isVip. Members see the formatted expiry date, or the unknown-date
 * text when it is blank. Others see a hint built from a lead text and the saved amount. Four
 * benefit rows follow in both cases, and the card is 18dp taller in Myanmar locales.
 */
@Composable
private fun MemberBenefitCard(
    isVip: Boolean,
    onOpenVip: () -> Unit,
    vipExpireAt: String,
    region: Int = 1,
    membershipSavedAmount: Double? = null
) {
    val myanmarLocale = isMyanmarLocale()
    // A luminance below 0.5 counts as a dark surface and picks the first colour of each pair.
    // NonVipHeaderCard uses the same threshold.
    val isDarkSurface = MaterialTheme.colorScheme.surface.luminance() < 0.5f
    val cardColor = if (isDarkSurface) Color(0xFF171A20) else Color.White
    val mainColor = if (isDarkSurface) Color.White else MaterialTheme.colorScheme.onBackground
    val vipDateUnknown = stringResource(R.string.vip_date_unknown)
    // Falls back to a region-specific text when no formatted amount is available
    val savedDisplay = MembershipSavedAmountFormat.displayWithSymbol(region, membershipSavedAmount)
        ?: if (region == 2) {
            // Region 2 takes the international fallback; every other value, including the default
            // 1, takes the cn fallback.
            stringResource(R.string.membership_saved_display_fallback_intl)
        } else {
            stringResource(R.string.membership_saved_display_fallback_cn)
        }
    // Nested formatting: the saved amount is put into its own template, and the result is combined
    // with the lead text through the two-part format. It is built for members too, although they
    // never see it.
    val nonVipHint = stringResource(
        R.string.non_vip_valid_hint_two_part_format,
        stringResource(R.string.non_vip_valid_hint_lead),
        stringResource(R.string.non_vip_valid_hint_saved_format, savedDisplay)
    )
    // Each pair is an icon resource and its label, listed in display order.
    val benefits = listOf(
        R.drawable.icon_noad to stringResource(R.string.non_vip_benefit_member),
        R.drawable.icon_freewallpaper to stringResource(R.string.vip_benefit_birthday),
        R.drawable.icon_vip to stringResource(R.string.vip_benefit_mark),
        R.drawable.icon_more to stringResource(R.string.vip_benefit_more)
    )

    MyCard(
        modifier = Modifier.height(if (myanmarLocale) 198.dp else 180.dp),
        onTap = onOpenVip,
        color = cardColor
    ) {
        Column(modifier = Modifier.padding(16.dp)) {
            Text(
                text = if (isVip) vipExpireAt.ifBlank { vipDateUnknown } else nonVipHint,
                color = mainColor
            )
            benefits.forEach { (iconRes, label) ->
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Icon(
                        painter = painterResource(iconRes),
                        contentDescription = null,
                        tint = Color.Unspecified
                    )
                    Text(text = label, color = mainColor)
                }
            }
        }
    }
}

/**
 * Lays out a banner above a benefit strip. The banner is a gradient row with the VIP icon, the
 * title, either the formatted expiry or noExpiryText, and an outlined button whose text switches
 * between renew and open. Below it the benefits are spread evenly across one row. emphasizeCta
 * shrinks the button text to 12sp with the default font and also switches on the two-line label
 * style for each benefit.
 */
@Composable
private fun MemberBenefitCardContent(
    onClick: () -> Unit,
    isVip: Boolean,
    expireDate: String,
    expireSuffix: String,
    noExpiryText: String,
    emphasizeCta: Boolean = false,
    benefits: List<Pair<Int, String>>,
    benefitColor: Color,
) {
    Column(modifier = Modifier.fillMaxWidth()) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(topStart = 16.dp, topEnd = 16.dp))
                .background(
                    Brush.horizontalGradient(
                        listOf(
                            Color(0xFF6E6CFF),
                            Color(0xFF63A5FF),
                        )
                    )
                )
                .padding(start = 6.dp, top = 10.dp, end = 13.dp, bottom = 10.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Image(
                painter = painterResource(id = R.drawable.ic_vip),
                contentDescription = null,
                modifier = Modifier.size(42.dp),
                contentScale = ContentScale.Fit,
            )
            Spacer(modifier = Modifier.width(10.dp))
            Column(modifier = Modifier.weight(1f)) {
                Text(
                    text = stringResource(R.string.vip_title),
                    style = HubProfileTextStyles.benefitBannerTitle16,
                    color = Color.White,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                // For members, expireDate goes through formatVipExpireDate with expireSuffix
                // before filling the vip_valid_until template, so the raw value is never shown.
                Text(
                    text = if (isVip) {
                        stringResource(
                            R.string.vip_valid_until,
                            formatVipExpireDate(expireDate, expireSuffix),
                        )
                    } else {
                        noExpiryText
                    },
                    style = HubMemberTextStyles.caption,
                    color = Color.White.copy(alpha = 0.92f),
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
            }
            Spacer(modifier = Modifier.width(8.dp))
            // The width stays between 92dp and 148dp and the text ellipsizes beyond that, so long
            // translations cannot squeeze the weighted title column down to nothing.
            OutlinedButton(
                onClick = onClick,
                modifier = Modifier
                    .height(30.dp)
                    .widthIn(min = 92.dp, max = 148.dp),
                shape = RoundedCornerShape(18.dp),
                colors = ButtonDefaults.outlinedButtonColors(
                    containerColor = Color.Transparent,
                    contentColor = Color(0xFFFFC83D),
                ),
                border = BorderStroke(1.2.dp, Color(0xFFFFC83D)),
                contentPadding = PaddingValues(horizontal = 12.dp, vertical = 0.dp),
            ) {
                // Chosen inside the button content, so the label follows isVip: renew for members,
                // open privilege for others.
                val ctaText = if (isVip) {
                    stringResource(R.string.vip_renew_now)
                } else {
                    stringResource(R.string.non_vip_open_privilege_now)
                }
                Text(
                    text = ctaText,
                    style = if (emphasizeCta) {
                        HubProfileTextStyles.benefitBannerCta14.copy(
                            fontSize = 12.sp,
                            lineHeight = 14.sp,
                            fontFamily = FontFamily.Default,
                            letterSpacing = 0.sp,
                        )
                    } else {
                        HubProfileTextStyles.benefitBannerCta14
                    },
                    color = Color(0xFFFFC83D),
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
            }
        }
        Spacer(modifier = Modifier.height(21.dp))
        BoxWithConstraints(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 2.dp, vertical = 0.dp)
        ) {
            val context = LocalContext.current
            val screenWidthDp = context.resources.configuration.screenWidthDp
            // A strip narrower than 360dp counts as compact, which gives a 4dp gap instead of 6dp
            // and smaller labels in VipBenefitItem.
            val compact = maxWidth < 360.dp
            val itemSpacing = if (compact) 4.dp else 6.dp
            val itemWidth = ((maxWidth - itemSpacing * 3) / benefits.size).coerceAtLeast(0.dp)

            LaunchedEffect(maxWidth, compact, itemSpacing, benefits.size, screenWidthDp) {
            }

            // Each item takes weight(1f). With four benefits on a 340dp strip, the three 4dp gaps
            // leave (340 - 12) / 4 = 82dp per item.
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(itemSpacing),
                verticalAlignment = Alignment.Top,
            ) {
                // The first destructured element is the icon resource id, passed on as icon.
                benefits.forEach { (index, text) ->
                    VipBenefitItem(
                        modifier = Modifier.weight(1f),
                        icon = index,
                        label = text,
                        textColor = benefitColor,
                        compact = compact,
                        myLocale = emphasizeCta,
                    )
                }
            }
        }
        Spacer(modifier = Modifier.height(10.dp))
    }
}

// Draws one VIP benefit entry: an icon above its label.
@Composable
private fun VipBenefitItem(
    modifier: Modifier = Modifier,
    icon: Int,
    label: String,
    textColor: Color,
    compact: Boolean = false,
    myLocale: Boolean = false,
) {
    // The Myanmar style takes priority over compact: it uses 11sp or 12sp depending on
    // compactness, with the default font and zero letter spacing. Compact alone only shrinks the
    // text to 12sp with a 14sp line height.
    val labelStyle =
        if (myLocale) {
            HubProfileTextStyles.benefitChip14.copy(
                fontSize = if (compact) 11.sp else 12.sp,
                lineHeight = if (compact) 14.sp else 15.sp,
                letterSpacing = 0.sp,
                fontFamily = FontFamily.Default,
            )
        } else if (compact) {
            HubProfileTextStyles.benefitChip14.copy(
                fontSize = 12.sp,
                lineHeight = 14.sp,
            )
        } else {
            HubProfileTextStyles.benefitChip14
        }
    Column(
        modifier = modifier,
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Image(
            painter = painterResource(icon),
            contentDescription = null,
            modifier = Modifier.size(48.dp),
            contentScale = ContentScale.Fit,
        )
        Spacer(Modifier.height(9.dp))
        // Myanmar labels may wrap to two lines; all other labels are cut to one line with an
        // ellipsis.
        Text(
            text = label,
            modifier = Modifier
                .fillMaxWidth()
                .padding(vertical = 2.dp),
            style = labelStyle,
            color = textColor,
            overflow = TextOverflow.Ellipsis,
            maxLines = if (myLocale) 2 else 1,
        )
    }
}

// Header card for users who are not members; colours follow the surface brightness.
@Composable
private fun NonVipHeaderCard(
    nickname: String,
    avatarUrl: String,
    onTapProfile: () -> Unit,
) {
    // membersLight is true when the surface luminance is below 0.5, the same test
    // MemberBenefitCard uses, and then the first colour of each pair below is chosen. The
    // background pair matches MemberBenefitCard's card colours, so the two cards change colour
    // together.
    val membersLight = MaterialTheme.colorScheme.surface.luminance() < 0.5f
    val nvBg = if (membersLight) Color(0xFF171A20) else Color.White
    val nvName = if (membersLight) Color.White else Color(0xFF171A20)
    val nvHint = if (membersLight) Color(0xFFAAB0BD) else Color(0xFF7A8497)
    MyCard(
        modifier = Modifier.height(108.dp),
        onTap = onTapProfile,
        color = nvBg,
    ) {
        Row(
            modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 14.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Same 80dp white frame and 74dp circular image as the VIP header defaults, with the
            // same fallback to the bundled picture when the URL is blank.
            Box(
                modifier = Modifier.size(80.dp).clip(CircleShape).background(Color.White),
                contentAlignment = Alignment.Center,
            ) {
                if (avatarUrl.isBlank()) {
                    Image(
                        painter = painterResource(R.drawable.tool_img_boy_big_def),
                        contentDescription = null,
                        modifier = Modifier.size(74.dp).clip(CircleShape),
                        contentScale = ContentScale.Crop,
                    )
                } else {
                    AsyncImage(
                        model = avatarUrl,
                        contentDescription = null,
                        modifier = Modifier.size(74.dp).clip(CircleShape),
                        contentScale = ContentScale.Crop,
                    )
                }
            }
            Spacer(Modifier.width(12.dp))
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                Text(
                    text = nickname,
                    color = nvName,
                    style = HubMemberTextStyles.planName,
                )
                Spacer(Modifier.height(4.dp))
                // The hint is a fixed string resource, not user data, so every non-member sees the
                // same line under their nickname.
                Text(
                    text = stringResource(R.string.non_vip_header_hint),
                    color = nvHint,
                    style = HubMemberTextStyles.openHeaderHint,
                )
            }
        }
    }
}

/**
 * Writes through the MutableState, so every composable reading it recomposes with the new user, or
 * with null.
 */
private fun setUserValue(state: MutableState<User?>, value: User?) { state.value = value }

/**
 * Same write-through for a nullable string state; a null value is stored as is.
 */
private fun setStringValue(state: MutableState<String?>, value: String?) { state.value = value }
