/*
 * Renders the account-and-security screen: a transparent top bar, the LoginTopContent header,
 * three tappable cards that navigate to the PHONE_ALTER, PASSWORD_ALERT and ACCOUNT_DEACTIVATE
 * routes, and a logout button. The button only sets a flag that shows QysDialog. Confirming the
 * dialog launches a coroutine that unbinds through LeManagerSafe, flags HomeViewModel to rescan,
 * wipes UserStore, preferences and device info, clears login state in both view models, shows a
 * toast and navigates to USER_CENTER. Both view models are taken from the enclosing
 * ComponentActivity when one is found, so other composables that ask that activity's store for
 * them get the same instances.
 */
package com.mivetec.hub.screen.user

import android.content.Context
import android.content.ContextWrapper
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.CenterAlignedTopAppBar
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavController
import com.mivetec.hub.BackButtonLight
import com.mivetec.hub.R
import com.mivetec.hub.log.AppLogUtils
import com.mivetec.hub.model.UserStore
import com.mivetec.hub.screen.home.HomeViewModel
import com.mivetec.hub.screen.login.LoginTopContent
import com.mivetec.hub.ui.conpenont.ColumnBackgroundDark
import com.mivetec.hub.ui.conpenont.MyCard
import com.mivetec.hub.ui.conpenont.QysDialog
import com.mivetec.hub.ui.theme.HubMemberTextStyles
import com.mivetec.hub.ui.theme.LocalExtendedColors
import com.mivetec.hub.utils.LeManagerSafe
import com.mivetec.hub.utils.SharedPreferencesUtils
import kotlinx.coroutines.launch

/**
 * Marks the logout and unbind steps with short tokens, kept apart from the numbered "Logout"
 * messages so this flow can be filtered on its own.
 */
private const val LOGOUT_UNBIND_FLOW_TAG = "LogoutUnbindFlow"

@Composable
fun UserAccount(navController: NavController) {
    val context = LocalContext.current
    // Walks the wrapper chain from the composition context through each baseContext until a
    // non-wrapper ends the sequence, and takes the first ComponentActivity, or null if there is
    // none; keyed on context so the walk reruns only when the context changes.
    val activity = remember(context) {
        generateSequence(context) { (it as? ContextWrapper)?.baseContext }
            .filterIsInstance<ComponentActivity>()
            .firstOrNull()
    }
    var busy by remember { mutableStateOf(false) }
    var showLogoutDialog by remember { mutableStateOf(false) }
    var isEnabled by remember { mutableStateOf(true) }
    // Scoping to the activity lets the instance outlive this destination; without an activity,
    // viewModel() falls back to the current LocalViewModelStoreOwner.
    val viewModel: UserScreenViewModel =
        activity?.let { viewModel<UserScreenViewModel>(viewModelStoreOwner = it) } ?: viewModel()
    val homeViewModel: HomeViewModel =
        activity?.let { viewModel<HomeViewModel>(viewModelStoreOwner = it) } ?: viewModel()

    // The logout coroutine runs in this scope, so it is cancelled if this composable leaves the
    // composition before the flow ends.
    val coroutineScope = rememberCoroutineScope()
    // Strings are resolved here because stringResource is composable; logoutSuccessText is
    // captured for use inside the coroutine, where composable calls are not allowed.
    val accountSecurityText = stringResource(R.string.account_and_security)
    val changePhoneText = stringResource(R.string.change_phone)
    val changePasswordText = stringResource(R.string.change_password)
    val accountDeactivateText = stringResource(R.string.account_deactivate)
    val changePhoneUnavailableText = stringResource(R.string.feature_unavailable)
    val wechatText = stringResource(R.string.wechat)
    val qqText = stringResource(R.string.qq)
    val googleText = stringResource(R.string.google)
    val logoutText = stringResource(R.string.logout)
    val logoutConfirmText = stringResource(R.string.logout_confirm_message)
    val logoutSuccessText = stringResource(R.string.operation_success)

    if (showLogoutDialog) {
        // Needs no keys because it only writes the remembered state variable.
        val onDismiss = remember { { showLogoutDialog = false } }

        // Rebuilt whenever any listed key changes, so the lambda never holds a stale scope,
        // context, view model or controller; the dialog is hidden first so it closes before the
        // unbind work starts.
        val onConfirm: () -> Unit = remember(coroutineScope, context, homeViewModel, viewModel, navController, logoutSuccessText) {
            {
                showLogoutDialog = false
                coroutineScope.launch {
                    AppLogUtils.d("Logout", "[1] 开始退出流程")
                    AppLogUtils.d(LOGOUT_UNBIND_FLOW_TAG, "logout.start")

                    // 检查当前是否有绑定的设备（有地址即视为已绑定）
                    val deviceInfo = SharedPreferencesUtils.getDeviceInfo(context)
                    // A null deviceInfo or a null or blank address gives false; the value is only
                    // logged, and the unbind below runs either way.
                    val hasBoundDevice = !deviceInfo?.address.isNullOrBlank()
                    AppLogUtils.d("Logout", "[2] hasBoundDevice=$hasBoundDevice, 开始执行解绑")

                    AppLogUtils.d(LOGOUT_UNBIND_FLOW_TAG, "unbind.begin hasBoundDevice=$hasBoundDevice")
                    // Runs before any stored data is cleared, so the saved device info still
                    // exists while unbinding; the rescan flag is set only after this call returns.
                    LeManagerSafe.safeUnbindAndWait()
                    AppLogUtils.d("Logout", "[3] safeUnbindAndWait 完成")
                    AppLogUtils.d(LOGOUT_UNBIND_FLOW_TAG, "unbind.done")

                    // 标记解绑后需要重新扫描
                    homeViewModel.needsRescanAfterUnbind = true
                    AppLogUtils.d("Logout", "[4] 已标记 needsRescanAfterUnbind=true，开始清除数据")
                    AppLogUtils.d(LOGOUT_UNBIND_FLOW_TAG, "rescan.flagged=true")

                    // 先清除 UserStore
                    UserStore.clear(context)
                    AppLogUtils.d("Logout", "[5] UserStore.clear 完成")
                    // 再清除所有 SharedPreferences
                    SharedPreferencesUtils.clearAllSharedPreferences(context)
                    // 清除设备信息
                    SharedPreferencesUtils.deleteDeviceInfo(context)

                    AppLogUtils.d("Logout", "[6] SP 清除完成")

                    // 清除 ViewModel 中的登录状态
                    runCatching {
                        // Both calls share one runCatching: if the first throws, the second is
                        // skipped and the exception is dropped, so the toast and navigation still
                        // happen.
                        viewModel.clearLoginState()
                        homeViewModel.clearLoginState()
                    }
                    AppLogUtils.d("Logout", "[7] ViewModel 状态清除完成")

                    // 记录导航前的路由栈
                    val beforeCurrent = navController.currentBackStackEntry?.destination?.route
                    val beforePrev = navController.previousBackStackEntry?.destination?.route
                    AppLogUtils.d("Logout", "[8] 导航前 currentRoute=$beforeCurrent, prevRoute=$beforePrev")
                    AppLogUtils.d(LOGOUT_UNBIND_FLOW_TAG, "navigate.before current=$beforeCurrent prev=$beforePrev")

                    // 显示退出成功提示
                    Toast.makeText(context, logoutSuccessText, Toast.LENGTH_SHORT).show()

                    // 退出后跳转到 USER_CENTER，并弹出旧的 USER_CENTER 及其之上的页面
                    navController.navigate("USER_CENTER") {
                        // Inclusive popUpTo removes the existing USER_CENTER entry and everything
                        // above it, this screen included, before a new USER_CENTER is pushed; a
                        // stack of A, USER_CENTER, this screen becomes A, USER_CENTER. If
                        // USER_CENTER is not on the stack, nothing is popped.
                        popUpTo("USER_CENTER") {
                            inclusive = true  // 连同 USER_CENTER 本身一起弹出
                        }
                        // Stops a second USER_CENTER from being stacked if one is already on top
                        // when navigation runs.
                        launchSingleTop = true
                    }
                    // 记录导航后的路由栈
                    val afterCurrent = navController.currentBackStackEntry?.destination?.route
                    val afterPrev = navController.previousBackStackEntry?.destination?.route
                    AppLogUtils.d("Logout", "[9] 导航后 currentRoute=$afterCurrent, prevRoute=$afterPrev")
                    AppLogUtils.d("Logout", "[10] 退出流程完成")
                    AppLogUtils.d(LOGOUT_UNBIND_FLOW_TAG, "logout.end current=$afterCurrent prev=$afterPrev")
                }
            }
        }
        // Confirmation goes through onRequestEnable, which runs the whole logout flow; dismissal
        // only hides the dialog.
        QysDialog(
            onDismissRequest = onDismiss,
            onRequestEnable = onConfirm,
            content = logoutConfirmText,
            navController = navController
        )
    }

    ColumnBackgroundDark(
        navController = navController) {
        // 顶部栏（居中标题）
        CenterAlignedTopAppBar(
            title = { Text(text = accountSecurityText, color = MaterialTheme.colorScheme.onBackground) },
            navigationIcon = { BackButtonLight(navController, MaterialTheme.colorScheme.onBackground.copy(alpha = 0.8f)) },
            actions = {},
            colors = TopAppBarDefaults.topAppBarColors(containerColor = Color.Transparent),
        )
        
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(horizontal = 16.dp, vertical = 10.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            LoginTopContent(navController)

            // 更换手机号列表项
            MyCard(
                modifier = Modifier,
                color = LocalExtendedColors.current.myCardBackground,
                onTap = { navController.navigate("PHONE_ALTER") }
            ) {
                // The same 60dp row is used by all three cards; the label's weight(1f) fills the
                // free width and pushes the arrow to the end.
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(horizontal = 16.dp, vertical = 0.dp)
                        .height(60.dp),
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // The 12dp start padding sits on top of the row's 16dp horizontal padding.
                    Text(
                        text = changePhoneText,
                        color = MaterialTheme.colorScheme.onBackground,
                        modifier = Modifier
                            .weight(1f)
                            .padding(start = 12.dp),
                        style = HubMemberTextStyles.bodyMuted14
                    )
                    // 转到更换手机号页面
                    // 箭头
                    Icon(
                        painter = painterResource(id = R.drawable.ic_arrow_right),
                        contentDescription = null,
                        modifier = Modifier.size(16.dp),
                        tint = LocalExtendedColors.current.cardArrowIconColor,
                    )
                }
            }

            // 修改密码列表项
            MyCard(
                modifier = Modifier,
                color = LocalExtendedColors.current.myCardBackground,
                onTap = { navController.navigate("PASSWORD_ALERT") }
            ) {
                // Same layout as the card above; only the label and the route passed to navigate
                // differ, and that route string must match a destination in the navigation graph.
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(horizontal = 16.dp, vertical = 0.dp)
                        .height(60.dp),
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Text(
                        text = changePasswordText,
                        color = MaterialTheme.colorScheme.onBackground,
                        modifier = Modifier
                            .weight(1f)
                            .padding(start = 12.dp),
                        style = HubMemberTextStyles.bodyMuted14
                    )
                    // 转到修改密码页面
                    // 箭头
                    Icon(
                        painter = painterResource(id = R.drawable.ic_arrow_right),
                        contentDescription = null,
                        modifier = Modifier.size(16.dp),
                        tint = LocalExtendedColors.current.cardArrowIconColor,
                    )
                }
            }

            // 注销账号列表项
            MyCard(
                modifier = Modifier,
                color = LocalExtendedColors.current.myCardBackground,
                onTap = { navController.navigate("ACCOUNT_DEACTIVATE") }
            ) {
                // The deactivation card only navigates; nothing on this screen clears data for it.
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(horizontal = 16.dp, vertical = 0.dp)
                        .height(60.dp),
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Text(
                        text = accountDeactivateText,
                        color = MaterialTheme.colorScheme.onBackground,
                        modifier = Modifier
                            .weight(1f)
                            .padding(start = 12.dp),
                        style = HubMemberTextStyles.bodyMuted14
                    )
                    // 转到注销账号页面
                    // 箭头
                    Icon(
                        painter = painterResource(id = R.drawable.ic_arrow_right),
                        contentDescription = null,
                        modifier = Modifier.size(16.dp),
                        tint = LocalExtendedColors.current.cardArrowIconColor,
                    )
                }
            }

            // Adds 8dp to the column's 10dp spacedBy gap, giving 18dp before the logout row.
            Spacer(modifier = Modifier.height(8.dp))

            // 退出按钮（占据 80% 宽度）
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(16.dp),
                horizontalArrangement = Arrangement.Center,
                verticalAlignment = Alignment.Top
            ) {
                // A tap only opens the confirmation dialog; logout runs only from its confirm
                // action.
                Button(
                    onClick = { showLogoutDialog = true },
                    modifier = Modifier.fillMaxWidth(0.8f),
                    shape = RoundedCornerShape(12.dp)
                ) {
                    // The label is always white whatever the theme, and only the font size is
                    // taken from titleMedium.
                    Text(
                        text = logoutText,
                        fontSize = MaterialTheme.typography.titleMedium.fontSize,
                        color = Color.White
                    )
                }
            }
        }
    }
}
