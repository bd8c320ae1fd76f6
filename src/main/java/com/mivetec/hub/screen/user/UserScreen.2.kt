/*
 * Builds the user tab. It reads the stored token and the app version text, starts a check for
 * updates, and shows the update dialog. Below that it shows one of three headers and a list of
 * ActionBar entries, most of which navigate by route. The header and the order and profile entries
 * depend on tokenState, which starts from the "token" value in UserPrefs. That value is read again
 * when the login activity returns, and currentUser is refreshed from UserManager's cache at the
 * same time. Both update effects run once, when the screen enters composition.
 */
package com.mivetec.hub.screen.user

import android.content.Context
import android.content.res.Configuration
import android.os.LocaleList
import androidx.activity.ComponentActivity
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatDelegate
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.Image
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
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavController
import com.mivetec.hub.R
import com.mivetec.hub.ui.theme.HubMemberTextStyles
import com.mivetec.hub.ui.theme.HubProfileTextStyles
import kotlinx.coroutines.flow.combine

@Composable
fun UserScreen(
    controller: NavController,
    token: String? = null,
) {
    // 当前登录用户（登录/登出会触发刷新）；token 变化时也会刷新
    var currentUser by remember(token) { mutableStateOf(UserManager.getCachedUser()) }
    // The context is used both as a Context and, on the next line, as an activity, so the screen
    // must be hosted in a ComponentActivity. Otherwise the cast throws ClassCastException.
    val context = LocalContext.current
    val activity = context as ComponentActivity
    val scope = rememberCoroutineScope()

    // 启动页手动触发检查更新（默认=false，仅手动触发"关于时"为true）
    val startupCheckUpdate = remember {
        // The remember has no keys, so the flag is read once per entry into composition. A later
        // change to the preference is not seen until the screen is composed again from scratch.
        val prefs = context.getSharedPreferences("UpdateCheckPrefs", Context.MODE_PRIVATE)
        prefs.getBoolean("bool_startup_check_update", false)
    }
    // 独立 ViewModel
    val model: UserScreenViewModel = viewModel()
    // This is true only for a non-empty token argument: null gives false, "" gives false and "abc"
    // gives true. The remember has no key, so a new token argument after the first composition
    // does not change it.
    val isLoggedIn = remember { mutableStateOf(token?.isNotEmpty() == true) }

    // The logged-in flag is pushed to this object below, on every recomposition, and not just
    // once.
    val viewManager = ViewManager.getInstance()
    // 使用当前 configuration 来取版本文本
    val localeTag = AppCompatDelegate.getApplicationLocales().toLanguageTags()
    val conf = Configuration(context.resources.configuration)
    // With no per-app locale, the copied configuration keeps the current resources' locales
    // unchanged.
    if (localeTag.isNotEmpty()) {
        conf.setLocales(LocaleList.forLanguageTags(localeTag))
    }
    // ctx is used only to resolve the version format string in the per-app language. Every other
    // string on this screen goes through stringResource.
    val ctx = context.createConfigurationContext(conf)
    // 读取应用版本
    val versionName = try {
        // A null versionName and any exception from the lookup both fall back to "1.0".
        context.packageManager.getPackageInfo(context.packageName, 0).versionName ?: "1.0"
    } catch (_: Exception) {
        "1.0"
    }
    // The version name is put into the localized format string. If the resource held "Version %s",
    // then versionName "2.3.1" would give "Version 2.3.1".
    val consultationTextVersion = String.format(
        ctx.resources.getString(R.string.consultation_text_version),
        versionName
    )
    // This read runs on every recomposition, but only its first result is kept. tokenState below
    // captures it once; the login result callback re-reads the stored token.
    val getToken = context.getSharedPreferences(
        "UserPrefs", Context.MODE_PRIVATE
    ).getString("token", null)
    // 当前登录 token（为空表示未登录）
    val tokenState = remember { mutableStateOf(getToken.orEmpty()) }
    // Reading through this delegate makes the header and entry sections recompose whenever
    // tokenState.value is set.
    val userToken by tokenState
    // 登录页与系统权限页的结果回调
    val loginLauncher = rememberLauncherForActivityResult(ActivityResultContracts.StartActivityForResult()) {
        // The callback ignores the result code and reads the token back from UserPrefs. A missing
        // token becomes "", which switches the screen back to the logged-out header.
        tokenState.value = context.getSharedPreferences(
            "UserPrefs", Context.MODE_PRIVATE
        ).getString("token", null).orEmpty()
        // The cached user is reloaded at the same time as the token, so the VIP and non-VIP branch
        // matches the new session.
        currentUser = UserManager.getCachedUser()
    }
    // The callback is empty. The launcher only opens the page, and nothing is refreshed when it
    // returns.
    val permissionLauncher = rememberLauncherForActivityResult(ActivityResultContracts.StartActivityForResult()) { }
    // 初始化登录状态
    viewManager.setLoggedIn(isLoggedIn.value)
    val updateViewModel = viewModel<UpdateViewModel>()
    // Only a HasUpdate state gets the current version name copied in; every other state passes
    // through unchanged. Until the combined flow emits, the dialog sees NoUpdate.
    val uiState by updateViewModel.uiState.combine(updateViewModel.currentVersion) { uiState, version ->
        if (uiState is UpdateUiState.HasUpdate) {
            uiState.copy(currentVersionName = version)
        } else uiState
    }.collectAsStateWithLifecycle(initialValue = UpdateUiState.NoUpdate)

    // onDismiss cancels the install only in the Downloaded or Error state. Dismissing in any other
    // state does nothing here.
    UpdateDialog(
        uiState = uiState,
        onDownloadClick = { updateViewModel.startDownload() },
        onIgnoreClick = { updateViewModel.ignoreUpdate() },
        onDismiss = {
            if (uiState is UpdateUiState.Downloaded || uiState is UpdateUiState.Error) {
                updateViewModel.cancelInstall()
            }
        }
    )

    // 非启动触发时静默检查更新
    if (!startupCheckUpdate) {
        // LaunchedEffect keyed on Unit runs checkUpdate once when it enters composition, not on
        // later recompositions.
        LaunchedEffect(Unit) {
            updateViewModel.checkUpdate()
        }
    }

    // 启动触发时检查更新
    if (startupCheckUpdate) {
        // startupCheckUpdate is fixed by remember, so only one of these two effects is ever
        // composed for a given entry into the screen.
        LaunchedEffect(Unit) {
            updateViewModel.checkUpdate()
        }
    }
    ColumnBackgroundDark {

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
                // isVipUser is computed before the branch. Because the empty-token test comes
                // first, a cached VIP user still sees the logged-out header when no token is
                // stored.
                val isVip = isVipUser(currentUser)
                // The header follows the stored token in tokenState, not the token parameter or
                // isLoggedIn.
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
                                .background(morandiBg),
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
                        // The remember keys list every value the click captures, so the lambda is
                        // rebuilt only when one of them changes. The loginLauncher passed in here
                        // is the one whose callback reloads the token and the user.
                        Row(
                            modifier = Modifier.clickable(
                                onClick = remember(
                                    context, activity, scope, controller, model, loginLauncher, consultationTextVersion,
                                ) {
                                    {
                                        loginNowClick(
                                            activity, context, scope,
                                            controller, loginLauncher, consultationTextVersion, model
                                        )
                                    }
                                }
                            ),
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            Text(
                                text = stringResource(R.string.login_now),
                                color = MaterialTheme.colorScheme.onBackground,
                                style = HubProfileTextStyles.LoginPrompt
                            )
                        }
                    }
                } else if (isVip) {
                    // A user with no created_at value passes 0L to calculateAcquaintanceDays.
                    val calculatedDays = calculateAcquaintanceDays(currentUser?.created_at ?: 0L)

                    val title = currentUser?.nickname ?: ""
                    val avatarUrl = currentUser?.avatar_url ?: ""
                    // 本地化提示文案（支持运行时语言切换）
                    val hintText = stringResource(R.string.vip_header_hint, calculatedDays)

                    // The VIP card has a fixed 128.dp height, and its title size comes from the
                    // planName member text style.
                    VipHeaderCard(
                        title = title,
                        avatarUrl = avatarUrl,
                        hint1 = hintText,
                        onProfileClick = remember(controller) {
                            {
                                controller.navigate("USER_PROFILE")
                            }
                        },
                        titleFontSize = HubMemberTextStyles.planName.fontSize,
                        cardHeight = 128.dp,
                    )

                    Spacer(Modifier.height(10.dp))

                    // Expiry time and savings are passed through as they are, possibly null. A
                    // missing region defaults to 1.
                    MemberBenefitCard(
                        isVip1 = true,
                        onOpenClick = remember(controller) {
                            {
                                controller.navigate("MEMBER_OPEN")
                            }
                        },
                        expireAt = currentUser?.vip_expire_at,
                        region = currentUser?.region ?: 1,
                        memberSavings = currentUser?.membership_saved_amount,
                    )
                } else {
                    // 非VIP用户：显示昵称、头像
                    val displayName = currentUser?.nickname ?: ""
                    val avatarUrl = currentUser?.avatar_url ?: ""
                    // The non-VIP header has no hint line. A missing nickname or avatar is passed
                    // as an empty string.
                    NonVipHeaderCard(
                        title = displayName,
                        avatarUrl = avatarUrl,
                        onProfileClick = remember(controller) {
                            {
                                controller.navigate("USER_PROFILE")
                            }
                        },
                    )

                    Spacer(Modifier.height(10.dp))

                    // This is the same benefit card as the VIP branch with the same user data, but
                    // isVip1 is false.
                    MemberBenefitCard(
                        isVip1 = false,
                        onOpenClick = remember(controller) {
                            {
                                controller.navigate("MEMBER_OPEN")
                            }
                        },
                        expireAt = currentUser?.vip_expire_at,
                        region = currentUser?.region ?: 1,
                        memberSavings = currentUser?.membership_saved_amount,
                    )
                }
            }

            // The orders and profile entries exist only while a token is stored, so logging out
            // removes them on the next recomposition.
            if (userToken.isNotEmpty()) {
                ActionBar(
                    title = stringResource(R.string.my_orders),
                    icon = R.drawable.ic_setting_problem,
                    onClick = remember(controller) {
                        {
                            controller.navigate("MY_ORDERS")
                        }
                    }
                )
                ActionBar(
                    title = stringResource(R.string.user_profile),
                    icon = R.drawable.ic_setting_person,
                    onClick = remember(controller) {
                        {
                            controller.navigate("USER_PROFILE")
                        }
                    }
                )
            }
            ActionBar(
                title = stringResource(R.string.question_suggestion_title),
                icon = R.drawable.ic_setting_problem,
                onClick = remember(tokenState, activity, context, scope, controller, model) {
                    {
                        // questionClick gets the MutableState itself, not its value. Any token it
                        // reads is the value at click time rather than one captured when the
                        // lambda was built.
                        questionClick(
                            activity,
                            context,
                            scope,
                            controller,
                            tokenState,
                            model
                        )
                    }
                }
            )

            // 权限状态
            ActionBar(
                title = stringResource(R.string.about_system_permissions),
                icon = R.drawable.ic_setting_auth,
                onClick = remember(permissionLauncher, context) {
                    { permissionClick(permissionLauncher, context) }
                }
            )
            ActionBar(
                title = stringResource(R.string.privacy_management),
                icon = R.drawable.ic_privacy,
                onClick = remember(controller) {
                    {
                        // popUpTo the start destination with inclusive = true clears the back
                        // stack up to and including the start destination before privacy
                        // management is pushed. launchSingleTop keeps a second copy from stacking
                        // on repeated taps.
                        controller.navigate("PRIVACY_MANAGEMENT") {
                            popUpTo(controller.graph.startDestinationId) { inclusive = true }
                            launchSingleTop = true
                        }
                    }
                }
            )
            ActionBar(
                title = stringResource(R.string.setting),
                icon = R.drawable.ic_setting_system,
                onClick = remember(controller) {
                    {
                        // This uses the same back-stack clearing as privacy management, so
                        // settings replaces the graph's start destination instead of sitting above
                        // this screen.
                        controller.navigate("USER_SETTING") {
                            popUpTo(controller.graph.startDestinationId) { inclusive = true }
                            launchSingleTop = true
                        }
                    }
                }
            )


            // 关于我们
            ActionBar(
                title = stringResource(R.string.about),
                icon = R.drawable.ic_setting_about,
                onClick = remember(controller) {
                    {
                        // This is a plain navigate with no popUpTo, so the about page is pushed on
                        // top and back returns to this screen.
                        controller.navigate("ABOUT")
                    }
                }
            )

        }

    }
}
