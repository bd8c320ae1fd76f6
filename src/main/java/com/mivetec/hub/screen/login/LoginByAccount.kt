/*
 * Builds the account-and-password login screen as a Compose function and wires it to third-party
 * sign-in results. On entry, a launched effect checks phone permissions once, and a disposable
 * effect registers broadcast receivers for WeChat and QQ sign-in results for as long as the screen
 * stays composed. A successful sign-in result and a validated password login both start coroutines
 * in the screen's remembered scope, which hand off to accountSyncAndRoute or accountLoginResult
 * for the network work and routing. Screen state such as the input fields, error texts, privacy
 * consent and the prompt flag lives in remembered state that the fields, buttons and child
 * composables read and write.
 */
package com.mivetec.hub.screen.login

import android.Manifest
import android.app.Activity
import android.content.BroadcastReceiver
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.os.Build
import android.widget.Toast
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.CenterAlignedTopAppBar
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBarDefaults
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
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import androidx.navigation.NavController
import com.google.gson.Gson
import com.mivetec.hub.BackButtonLight
import com.mivetec.hub.R
import com.mivetec.hub.log.AppLogUtils
import com.mivetec.hub.ui.conpenont.AppActionDialog
import com.mivetec.hub.ui.conpenont.ColumnBackgroundDark
import com.mivetec.hub.ui.conpenont.UnderlineTextField
import com.mivetec.hub.utils.LoginHelper
import com.mivetec.hub.utils.QQAuthReceiver
import com.mivetec.hub.utils.UmengOneClickManager
import com.mivetec.hub.utils.WeChatAuthReceiver
import kotlinx.coroutines.launch

@Composable
fun LoginByAccount(navController: NavController) {
    val context = LocalContext.current

    var phone by remember { mutableStateOf("") } // 账号输入
    var password by remember { mutableStateOf("") } // 密码
    // stringResource can only be called while composing, so these texts are resolved up front for
    // later use inside effects, receiver callbacks and click lambdas.
    val enterPasswordString = stringResource(R.string.enter_password)
    val enterPhoneString = stringResource(R.string.enter_phone)
    val sendExceptionString = stringResource(R.string.send_exception)
    // Holds the phone field's error text; an empty string means no error.
    var phoneError by remember { mutableStateOf("") } // 账号错误提示
    // The MutableState object is kept as its own value so it can be passed to accountLoginResult,
    // which can then write the error shown below the fields; loginError reads and writes the same
    // state.
    val loginErrorState = remember { mutableStateOf("") }
    var loginError by loginErrorState // 登录错误提示
    // Must be true before the password login request is sent; LoginTypeOther receives it as well.
    var agreed by remember { mutableStateOf(false) } // 隐私协议勾选
    var showPrivacyVertical by remember { mutableStateOf(false) } // 控制隐私协议提示显隐
    var showPasswordDialog by remember { mutableStateOf(false) } // 弹窗
    // Coroutines launched here are tied to this screen's composition and are cancelled when it
    // leaves, including those started from the receiver callbacks.
    val scope = rememberCoroutineScope()
    var passwordError by remember { mutableStateOf("") } // 密码错误提示

    val unableGetActivityString = stringResource(R.string.unable_get_activity)
    val requestPhonePermissionString = stringResource(R.string.request_phone_permission)
    val versionNotSupportedCompactPhoneFlowString = stringResource(R.string.version_not_supported)
    val loginFailedString = stringResource(R.string.login_failed)
    val loginSuccessString = stringResource(R.string.login_success)
    val loginExceptionString = stringResource(R.string.login_exception)
    val getTokenFailedString = stringResource(R.string.get_token_failed)
    val closedString = stringResource(R.string.closed)
    val qqString = stringResource(R.string.qq)
    val newUserSetPasswordPromptString =
        stringResource(R.string.new_user_set_password_prompt)
    // The as? cast gives null when the context is not an Activity instance, and the effect below
    // checks for that case.
    val activity = context as? Activity
    //权限检查
    LaunchedEffect(activity) {
        if (activity == null) {
            Toast.makeText(
                context,
                unableGetActivityString,
                Toast.LENGTH_SHORT
            ).show()
            // Leaving here skips both the permission request and the release call below.
            return@LaunchedEffect
        }

        // READ_PHONE_NUMBERS exists only from API 26, which is why the check is gated on O.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // 两项权限都未授予时才申请
            val needPermissions = listOf(
                Manifest.permission.READ_PHONE_NUMBERS,
                Manifest.permission.READ_PHONE_STATE
            ).all { permission ->
                ContextCompat.checkSelfPermission(
                    activity,
                    permission
                ) != PackageManager.PERMISSION_GRANTED
            }

            if (needPermissions) {
                UmengOneClickManager.requestPhonePermission(activity, 1001)
                Toast.makeText(
                    context,
                    requestPhonePermissionString,
                    Toast.LENGTH_SHORT
                ).show()
            }
        }else {
            // On devices below API 26 only a toast is shown and no permission is requested.
            Toast.makeText(
                context,
                versionNotSupportedCompactPhoneFlowString,
                Toast.LENGTH_SHORT
            ).show()
        }
        // API 低于 26 也要释放一次
        UmengOneClickManager.release()

    }

    // Keyed on Unit, so the receivers are registered once when the screen enters composition and
    // unregistered in onDispose when it leaves.
    DisposableEffect(Unit) {
        AppLogUtils.d("WEICHAT_AUTHX", "LoginByAccount receiver effect start market=zh")

        // The receivers are registered on the application context, and onDispose unregisters them
        // on that same context.
        val appContext = context.applicationContext
        var wechatReceiver: BroadcastReceiver? = null
        var qqReceiver: BroadcastReceiver? = null
        // Runs before the new receivers are registered.
        LoginHelper.unregisterAuthReceivers(appContext)

        try {
            wechatReceiver = WeChatAuthReceiver { success, msg ->
                AppLogUtils.d("WEICHAT_AUTHX", "success=$success msg=$msg")
                // On success msg is passed on as the sign-in payload, and a null msg becomes an
                // empty string.
                if (success) {
                    // 授权成功：同步 token，需绑定手机号时去绑定，否则离开登录链路
                    scope.launch { accountSyncAndRoute(context, msg.orEmpty(), navController) }
                } else {
                    AppLogUtils.d("WEICHAT_AUTHX", msg ?: "123")
                    // The failure toast is the version_not_supported text followed directly by
                    // msg, so a null msg shows the word null.
                    Toast.makeText(context, "$versionNotSupportedCompactPhoneFlowString$msg", Toast.LENGTH_SHORT).show()
                }
            }

            val filter = IntentFilter("com.mivetec.hub.WECHAT_AUTH_RESULT")

            // 用 application context 注册
            ContextCompat.registerReceiver(
                appContext,
                wechatReceiver,
                filter,
                ContextCompat.RECEIVER_NOT_EXPORTED
            )

            AppLogUtils.d(
                "WEICHAT_AUTHX",
                "registered receiver action=com.mivetec.hub.WECHAT_AUTH_RESULT appContext=${appContext.packageName}"
            )

            // 微信接收器注册成功后才注册 QQ 接收器
            try {
                // This nested block runs only after the WeChat receiver was registered without
                // throwing, so a WeChat failure leaves QQ sign-in results unheard.
                val qqFilter = IntentFilter("com.mivetec.hub.QQ_AUTH_RESULT")
                qqReceiver = QQAuthReceiver { success, msg ->
                    AppLogUtils.d("QQ_AUTH", "success=$success msg=$msg")
                    if (success) {
                        scope.launch { accountSyncAndRoute(context, msg.orEmpty(), navController) }
                    } else {
                        AppLogUtils.d("QQ_AUTH", msg ?: "qq auth fail")

                        // A failure message of exactly "cancelled" shows the QQ label followed by
                        // the closed text; any other failure shows the version_not_supported text
                        // followed by msg.
                        if (msg == "cancelled") {
                            Toast.makeText(
                                context,
                                "$qqString $closedString",
                                Toast.LENGTH_SHORT
                            ).show()
                        } else {
                            Toast.makeText(
                                context,
                                versionNotSupportedCompactPhoneFlowString + (msg ?: ""),
                                Toast.LENGTH_SHORT
                            ).show()
                        }
                    }
                }

                ContextCompat.registerReceiver(
                    appContext,
                    qqReceiver,
                    qqFilter,
                    ContextCompat.RECEIVER_NOT_EXPORTED
                )

                AppLogUtils.d(
                    "QQ_AUTH",
                    "registered receiver action=com.mivetec.hub.QQ_AUTH_RESULT appContext=${appContext.packageName}"
                )
            } catch (t: Throwable) {}

        } catch (t: Throwable) {
            // Reached only when building or registering the WeChat receiver throws;
            // localizedMessage may be null.
            AppLogUtils.d("WEICHAT_AUTHX", t.localizedMessage)
            // 若注册失败，显示提示
            Toast.makeText(context, "$versionNotSupportedCompactPhoneFlowString${t.localizedMessage}", Toast.LENGTH_SHORT)
                .show()
        }

        // Each receiver variable is non-null once its constructor has returned, and only non-null
        // ones are unregistered here.
        onDispose {
            wechatReceiver?.let {
                appContext.unregisterReceiver(it)
            }
            qqReceiver?.let {
                appContext.unregisterReceiver(it)
            }
        }
    }

    ColumnBackgroundDark(navController = navController) {
        val colors = TopAppBarDefaults.topAppBarColors(
            containerColor = Color.Transparent
        )
        CenterAlignedTopAppBar(
            title = loginByAccountTopBarEmpty,
            navigationIcon = {
                // 返回按钮，点击返回上一页
                BackButtonLight(
                    navController = navController,
                    tint = MaterialTheme.colorScheme.onBackground.copy(alpha = 0.8f)
                )
            },
            actions = loginByAccountTopBarActions,
            colors = colors
        )

        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(horizontal = 16.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {

            // 顶部区域
            LoginTopContent(navController)

            // Phone number input; its error text comes from phoneError.
            UnderlineTextField(
                value = phone,
                onValueChange = { phone = it //  更新用户输入
                    if (phone.isNotEmpty()) { // 输入后清除错误
                        // Typing clears the phone error. Emptying the field leaves any earlier
                        // error in place, and a new error appears only when the login button is
                        // pressed.
                        phoneError = ""}},
                placeholder = stringResource(R.string.input_phone_placeholder),
                keyboardOptions = KeyboardOptions(
                    keyboardType = KeyboardType.Phone
                ),
                codeError = phoneError
            )


            Spacer(Modifier.height(4.dp))

            UnderlineTextField(
                value = password,
                onValueChange = { password = it //  更新用户输入
                    if (password.isNotEmpty()) { // 输入后清除错误
                        // Unlike the phone field, emptying the password field sets its error at
                        // once.
                        passwordError = ""
                    }else{ passwordError = enterPasswordString }},
                placeholder = stringResource(R.string.input_password_placeholder),
                keyboardOptions = KeyboardOptions(
                    keyboardType = KeyboardType.Password
                ),
                codeError = passwordError
            )



            Row(
                modifier = Modifier
                    .fillMaxWidth().padding(top = 10.dp),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.Top
            ) {
                Text(
                    stringResource(R.string.forgot_password),
                    modifier = Modifier.clickable {
                        // Forgot password and register both pop the whole back stack, start
                        // destination included, so back from those screens does not return here.
                        navController.navigate("FORGET_PASSWORD") {
                            popUpTo(navController.graph.startDestinationId) { inclusive = true }
                            launchSingleTop = true }
                    }, color = MaterialTheme.colorScheme.primary,fontSize = MaterialTheme.typography.labelMedium.fontSize)

                Row(
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.Top,
                ) {
                    Text(stringResource(R.string.no_account), color = MaterialTheme.colorScheme.onBackground,fontSize = MaterialTheme.typography.labelMedium.fontSize)

                    Text(
                        text = stringResource(R.string.go_register),
                        modifier = Modifier
                            .padding(start =6.dp)
                            .clickable {
                                navController.navigate("REGISTER") {
                                    popUpTo(navController.graph.startDestinationId) { inclusive = true }
                                    launchSingleTop = true }
                            },
                        color = MaterialTheme.colorScheme.primary,
                        fontSize = MaterialTheme.typography.labelMedium.fontSize
                    )
                }
            }
            Row(
                modifier = Modifier
                    .fillMaxWidth().padding(top = 2.dp),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.Top
            ) {

                // Shows the text that accountLoginResult writes through loginErrorState, and shows
                // nothing while it is empty.
                Text(
                    text = loginError,
                    color = MaterialTheme.colorScheme.error,
                    fontSize = MaterialTheme.typography.labelMedium.fontSize)
             }

            Row(
                modifier = Modifier
                    .fillMaxWidth().padding(top = 0.dp),
                horizontalArrangement = Arrangement.Center,
                verticalAlignment = Alignment.Top
            ) {
                // Only the first failing check is reported on each press. For example, with both
                // fields empty only the phone error is set, and the password error appears on the
                // next press once a phone is entered.
                val onAccountLoginClick: () -> Unit = {
                    // 如果手机标签为空，提示用户输入
                    when {
                        phone.isEmpty() -> {
                            phoneError = enterPhoneString
                        }
                        password.isEmpty() ->{
                            passwordError = enterPasswordString
                        }
                        // With both fields filled but consent unticked, no request is sent and the
                        // privacy prompt is shown instead.
                        !agreed -> {
                            // 如果没勾选协议，弹窗提示
                            showPrivacyVertical = true
                        }
                        else -> {
                            // The login request body is JSON text. For phone "123" and password
                            // "abc" it holds contact "123", login_type 1 and password "abc". Key
                            // order follows the HashMap, not insertion order.
                            val route = hashMapOf<Any, Any>()
                            route["contact"] = phone
                            route["login_type"] = 1
                            route["password"] = password

                            val routeJson = Gson().toJson(route)
                            scope.launch {
                                // The previous login error is cleared before each new request, so
                                // a stale message does not stay on screen while the new one runs.
                                loginError = ""
                                accountLoginResult(context, routeJson, navController, sendExceptionString, loginErrorState)
                            }
                        }
                    }
                }


                Button(
                    onClick = onAccountLoginClick,
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(8.dp),
                    shape = RoundedCornerShape(12.dp),
                    content = loginByAccountButtonText
                )
            }

            Row(
                modifier = Modifier
                    .fillMaxWidth().padding(horizontal = 0.dp, vertical = 12.dp),
                horizontalArrangement = Arrangement.Center,
                verticalAlignment = Alignment.Top
            ) {
                Text(
                    stringResource(R.string.sms_login),
                    modifier = Modifier.clickable {
                        // 已在短信登录页时不重复跳转
                        if (navController.currentBackStackEntry?.destination?.route != "LOGIN_PHONE_SMS") {
                            // Uses the current destination's id, or the graph's start destination
                            // when there is no current entry. With inclusive false, that
                            // destination stays on the back stack under the SMS screen.
                            val popUpToId = navController.currentBackStackEntry?.destination?.id
                                ?: navController.graph.startDestinationId
                            navController.navigate("LOGIN_PHONE_SMS") {
                                popUpTo(popUpToId) { inclusive = false }
                                launchSingleTop = true
                            }
                        }
                    },
                    color = MaterialTheme.colorScheme.onBackground,
                    )
            }


            // Other sign-in options get the consent flag and call back to show the privacy prompt
            // when consent is missing.
            LoginTypeOther(
                navController = navController,
                privacyAgree = agreed,
                onPrivacyNotAgreed = { showPrivacyVertical = true })

            LoginPrivacyAgree(
                privacyAgree = agreed,
                privacyShow = showPrivacyVertical,
                agreeChange = { agreed = it; showPrivacyVertical = false },
                setPrivacyShow = { showPrivacyVertical = it },
                navController = navController)

            // In this function showPasswordDialog is set only to false, by the cancel button.
            if (showPasswordDialog) {
                // onDismissRequest does nothing and outside taps are disabled, so only the two
                // buttons act on this dialog.
                AppActionDialog(
                    visible = true,
                    title = newUserSetPasswordPromptString,
                    message = "",
                    confirmText = stringResource(R.string.agree),
                    cancelText = stringResource(R.string.reject),
                    showCancel = true,
                    dismissOnClickOutside = false,
                    onDismissRequest = {},
                    onConfirmClick = {
                        SetPassword.setPhone(phone)
                        navController.navigate("SET_PASSWORD") {
                            // Before navigating, the typed phone is handed to
                            // SetPassword.setPhone, and the back stack is cleared up to and
                            // including the start destination.
                            popUpTo(navController.graph.startDestinationId) { inclusive = true }
                            launchSingleTop = true
                        }
                    },
                    onCancelClick = { showPasswordDialog = false }
                )
            }

        }
    }
}
