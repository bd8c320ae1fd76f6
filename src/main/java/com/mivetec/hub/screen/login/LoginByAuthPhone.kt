/*
 * Runs the one-click phone login screen and turns events from UmengOneClickManager into Compose
 * state, toasts and navigation. A single remembered callback object handles loading, success,
 * error and switch-method events. A LaunchedEffect keyed on the consent and auto-start flags
 * either starts login, prewarms, or releases the manager, and phoneLogin does the same when the
 * button is pressed. On success the token is posted with Service.userPhoneOauthLogin and the
 * response data is saved to UserStore before navigating back. WeChat and QQ results arrive as
 * broadcasts, through receivers that live on the application context while the screen is in
 * composition.
 */
package com.mivetec.hub.screen.login

import android.Manifest
import android.app.Activity
import android.content.BroadcastReceiver
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.os.Build
import android.widget.Toast
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import androidx.navigation.NavController
import com.google.gson.Gson
import com.mivetec.hub.R
import com.mivetec.hub.log.AppLogUtils
import com.mivetec.hub.model.UserStore
import com.mivetec.hub.network.Service
import com.mivetec.hub.utils.LoginHelper
import com.mivetec.hub.utils.QQAuthHelper
import com.mivetec.hub.utils.QQAuthReceiver
import com.mivetec.hub.utils.UmengOneClickManager
import com.mivetec.hub.utils.WeChatAuthHelper
import com.mivetec.hub.utils.WeChatAuthReceiver
import kotlinx.coroutines.launch

/**
 * Tag for every log line written by the callback, phoneLogin and the effects in this file.
 */
private const val TAG = "LoginByAuthPhone"

/**
 * Checks case-insensitively for Chinese keywords or the words privacy and protocol anywhere in the
 * message. For example, "Please check the privacy box" matches. onError tests this first, so a
 * consent error shows a prompt instead of the password fallback.
 */
private fun isPrivacyNotAgreedError(message: String): Boolean {
    return message.contains("隐私", ignoreCase = true) ||
        message.contains("协议", ignoreCase = true) ||
        message.contains("勾选", ignoreCase = true) ||
        message.contains("同意", ignoreCase = true) ||
        message.contains("privacy", ignoreCase = true) ||
        message.contains("protocol", ignoreCase = true)
}

/**
 * Returns true when the message contains one of the fixed Chinese setup or environment phrases.
 * onError then releases the manager and opens LOGIN_ACCOUNT. Because matching is by substring, a
 * longer SDK message that wraps one of these phrases still matches.
 */
private fun shouldFallbackToPasswordLogin(message: String): Boolean {
    return message.contains("SDK 未初始化", ignoreCase = true) ||
        message.contains("不支持一键登录", ignoreCase = true) ||
        message.contains("切换其他登录方式", ignoreCase = true) ||
        message.contains("环境检查失败", ignoreCase = true) ||
        message.contains("运营商环境校验失败", ignoreCase = true) ||
        message.contains("预取号失败", ignoreCase = true) ||
        message.contains("准备超时", ignoreCase = true)
}

/**
 * privacyAgree gates every attempt: while it is false, the effect releases the manager and the
 * button calls setPrivacyShow(true). autoOneClick chooses between starting login on entry and only
 * prewarming until the button is pressed.
 */
@Composable
fun LoginByAuthPhone(
    navController: NavController,
    privacyAgree: Boolean = false,
    autoOneClick: Boolean = true,
    setPrivacyShow: (Boolean) -> Unit,
) {

    val context = LocalContext.current
    // The strings are resolved here in composition because the callback and the receivers run
    // outside composition, where stringResource cannot be called.
    val ging = stringResource(R.string.logging)
    val loginTxt = stringResource(R.string.login_button)
    val onettlogin = stringResource(R.string.unregistered_auto_login)
    val noactivity = stringResource(R.string.unable_get_activity)
    val permRequest = stringResource(R.string.request_phone_permission)
    val sdkLow = stringResource(R.string.version_not_supported)
    val loginError = stringResource(R.string.login_failed)
    val success = stringResource(R.string.login_success)

    val err = stringResource(R.string.login_exception)
    val tokenErr = stringResource(R.string.get_token_failed)
    val cancelLogin = stringResource(R.string.closed)
    val qq = stringResource(R.string.qq)
    val featureUnavailable = stringResource(R.string.feature_unavailable)

    // The cast throws if the composition's context is not an Activity. The activity is passed to
    // the manager's login, preWarmup and requestPhonePermission calls.
    val activity = context as Activity
    // Only the value 1 draws content in the Column below.
    val loginStep = remember { mutableIntStateOf(1) }
    val authPhoneLoading = remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()
    val phoneNumber = remember { mutableStateOf("") }
    val loginResultText = remember { mutableStateOf<String?>(null) }
    // The button label. It switches to the logging text while an attempt runs, and every failure
    // path sets it back to loginTxt.
    val loadBtnText = remember { mutableStateOf(loginTxt) }

    // 校验（登录）回调
    val callback = remember {
        // remember keeps one instance across recompositions, so phoneLogin and the effect both
        // hand the same object to setCallback. It captures the MutableState holders rather than
        // their values, so its writes reach the UI.
        object : UmengOneClickManager.Callback {
            override fun onLoading(show: Boolean, hint: String) {
                AppLogUtils.d(
                    TAG,
                    "onLoading: show=$show, hint=$hint, attemptId=${UmengOneClickManager.currentAttemptId()}"
                )
                // The button is disabled while this is true, so the manager's loading events also
                // block repeated taps.
                authPhoneLoading.value = show
            }

            override fun onLoginSuccess(result: String) {
                AppLogUtils.d(
                    TAG,
                    "onLoginSuccess: attemptId=${UmengOneClickManager.currentAttemptId()}"
                )
                // The one-click result is sent as access_token inside a two-field JSON object that
                // Gson builds from this map.
                val dataMap = HashMap<String, String>()
                dataMap["access_token"] = result
                dataMap["umeng_app_key"] = "YOUR_UMENG_APP_KEY"
                val jsonRequest: String = Gson().toJson(dataMap)
                // The request runs in the composition's coroutine scope, so it is cancelled if the
                // screen leaves composition before the response arrives.
                scope.launch {
                    try {
                        val responseJson = Service.userPhoneOauthLogin(context, jsonRequest)
                        // Only code 200 counts as success. Any other code shows msg inline and as
                        // a toast, and re-enables the button.
                        if (responseJson.code == 200) {
                            // 登录成功后，保存登录信息
                            UserStore.saveLoginData(context, responseJson.data)
                            // Runs after saveLoginData, so the login data is stored before the
                            // login screens are left.
                            LoginHelper.popBackToBeforeLogin(navController)

                        } else {
                            loginResultText.value = "${loginError}: ${responseJson.msg}"
                            loadBtnText.value = loginTxt
                            authPhoneLoading.value = false
                            Toast.makeText(
                                context,
                                "${loginError}: ${responseJson.msg}",
                                Toast.LENGTH_SHORT
                            ).show()
                        }
                    } catch (e: Exception) {
                        // Any exception, including a network failure, is reported with its
                        // message. A null message appears as the text null in the template.
                        loginResultText.value = "${err}: ${e.message}"
                        loadBtnText.value = loginTxt
                        authPhoneLoading.value = false
                        Toast.makeText(
                            context,
                            "${err}: ${e.message}",
                            Toast.LENGTH_SHORT
                        ).show()
                    }
                }
            }

            /**
             * Resets the label and the loading flag before branching, so the button works again
             * whichever alternative runs. An empty type stops right there.
             */
            override fun onNeedOtherLogin(type: String) {
                AppLogUtils.d(
                    TAG,
                    "onNeedOtherLogin: attemptId=${UmengOneClickManager.currentAttemptId()}, type=$type"
                )
                loadBtnText.value = loginTxt
                authPhoneLoading.value = false
                if (type.isEmpty()) return

                when (type) {
                    "icon_phone" -> {
                        // Popping LOGIN_ACCOUNT inclusively before navigating leaves only one
                        // account screen on the back stack, even if one was already below. The
                        // manager is released afterwards.
                        navController.popBackStack("LOGIN_ACCOUNT", inclusive = true)
                        navController.navigate("LOGIN_ACCOUNT") {
                            launchSingleTop = true
                        }
                        UmengOneClickManager.release()
                    }

                    "icon_wechat" -> {
                        try {
                            // A failure to start WeChat or QQ auth is swallowed. The result of an
                            // auth that did start arrives through the broadcast receivers
                            // registered in the DisposableEffect below.
                            WeChatAuthHelper.startWeChatAuth(context)
                        } catch (_: Throwable) {
                        }
                    }

                    "icon_qq" -> {
                        // The safe cast skips QQ auth without any message when the context is not
                        // an Activity.
                        try {
                            (context as? Activity)?.let { QQAuthHelper.startQQAuth(it) }
                        } catch (_: Throwable) {
                        }
                    }

                    else -> {
                        // Any other type only shows a toast and leaves the user on this screen.
                        Toast.makeText(context, featureUnavailable, Toast.LENGTH_SHORT).show()
                    }
                }
            }

            override fun onError(message: String) {
                AppLogUtils.e(
                    TAG,
                    "onError: attemptId=${UmengOneClickManager.currentAttemptId()}, message=$message"
                )
                // A consent error returns early, so it never reaches the fallback check. This
                // holds even when the message also contains a fallback phrase.
                if (isPrivacyNotAgreedError(message)) {
                    AppLogUtils.d(
                        TAG,
                        "[TRACE][AUTH_PHONE_BLOCKED] privacy not agreed from onError, msg=$message"
                    )
                    Toast.makeText(
                        context,
                        context.getString(R.string.please_agree_privacy_first),
                        Toast.LENGTH_SHORT
                    ).show()
                    loginResultText.value =
                        context.getString(R.string.please_agree_privacy_first)
                    loadBtnText.value = loginTxt
                    authPhoneLoading.value = false
                    return
                }
                // Other errors are shown under the number. Only messages that match
                // shouldFallbackToPasswordLogin also release the manager and move to
                // LOGIN_ACCOUNT.
                loginResultText.value = message
                loadBtnText.value = loginTxt
                authPhoneLoading.value = false
                if (shouldFallbackToPasswordLogin(message)) {
                    UmengOneClickManager.release()
                    navController.navigate("LOGIN_ACCOUNT") {
                        launchSingleTop = true
                    }
                }
            }
        }
    }


    // Button handler. Without consent it only asks the caller to show the privacy dialog. With
    // consent it shows loading and then either starts one-click login or falls back to the account
    // screen.
    fun phoneLogin() {
        if (!privacyAgree) {
            AppLogUtils.d(
            TAG,
                "⚠️ 用户未同意隐私协议，弹出隐私弹窗"
            )
            setPrivacyShow(true)
            return
        }
        authPhoneLoading.value = true
        loadBtnText.value = ging
        AppLogUtils.d(
            TAG,
            "📡 已同意协议，准备调用友盟一键登录"
        )
        // A manager that is not ready ends the attempt at once: state is reset, the manager is
        // released and LOGIN_ACCOUNT opens. Nothing here retries.
        if (UmengOneClickManager.isReady()) {
            // The callback is attached before login so the events of this attempt reach this
            // screen's state.
            UmengOneClickManager.setCallback(callback)
            UmengOneClickManager.login(activity)
            AppLogUtils.d(
            TAG,
                "📡 调用 login() 后 attemptId=${UmengOneClickManager.currentAttemptId()}"
            )
        } else {
            AppLogUtils.d(
            TAG,
                "📡 一键登录未 ready，跳转账号密码登录"
            )
            authPhoneLoading.value = false
            loadBtnText.value = loginTxt
            UmengOneClickManager.release()
            navController.navigate("LOGIN_ACCOUNT") { launchSingleTop = true }
        }
    }

    // Re-runs whenever autoOneClick or privacyAgree changes. For example, when consent flips from
    // false to true while autoOneClick is true, login starts with no button press.
    LaunchedEffect(autoOneClick, privacyAgree) {
        AppLogUtils.d(
            TAG,
            "一键登录页面初始化: autoOneClick=$autoOneClick, privacyAgree=$privacyAgree, attemptId=${UmengOneClickManager.currentAttemptId()}"
        )
        // Without consent the manager is released and the effect does nothing more.
        if (!privacyAgree) {
            UmengOneClickManager.release()
            return@LaunchedEffect
        }

        // The manual path only prewarms and attaches the callback, and leaves the actual login to
        // phoneLogin.
        if (autoOneClick) {
            if (UmengOneClickManager.isReady()) {
                UmengOneClickManager.setCallback(callback)
                UmengOneClickManager.login(activity)
            } else {
                AppLogUtils.d(
                    TAG,
                    "一键登录自动拉起未 ready，跳转账号密码登录"
                )
                UmengOneClickManager.release()
                navController.navigate("LOGIN_ACCOUNT") { launchSingleTop = true }
            }
        } else {
            // 1.预取号
            UmengOneClickManager.preWarmup(activity)
            // 2.设置回调
            UmengOneClickManager.setCallback(callback)
        }
    }


    // 版本检查
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
        // 检查权限状态
        val hasNumbers = ContextCompat.checkSelfPermission(
            activity,
            Manifest.permission.READ_PHONE_NUMBERS
        ) == PackageManager.PERMISSION_GRANTED

        // This check runs in the body on every composition, and only on API 26 and above, where
        // READ_PHONE_NUMBERS exists.
        val hasState = ContextCompat.checkSelfPermission(
            activity,
            Manifest.permission.READ_PHONE_STATE
        ) == PackageManager.PERMISSION_GRANTED

        AppLogUtils.d(
            TAG,
            "📋 权限状态: READ_PHONE_NUMBERS=$hasNumbers, READ_PHONE_STATE=$hasState"
        )

        // 自动请求权限
        if (!hasState) {
            // Keyed on Unit, so the request and toast run once each time this branch enters
            // composition with READ_PHONE_STATE missing. 1001 is passed along as the request code.
            LaunchedEffect(Unit) {
                UmengOneClickManager.requestPhonePermission(activity, 1001)
                Toast.makeText(
                    context,
                    permRequest,
                    Toast.LENGTH_SHORT
                ).show()
            }
        }
    } else {
        // Below API 26 no permission check or request is made.
        AppLogUtils.w(
            TAG,
            "⚠️ SDK版本过低: ${Build.VERSION.SDK_INT}"
        )
        Toast.makeText(context, sdkLow, Toast.LENGTH_SHORT).show()
    }

    // Keyed on Unit, so receivers are registered once when the screen enters composition and
    // removed in onDispose.
    DisposableEffect(Unit) {
        // Registration and removal both use the application context, because a receiver must be
        // unregistered from the same context it was registered on.
        val receiverContext = activity.applicationContext
        var wechatReceiver: BroadcastReceiver? = null
        var qqReceiver: BroadcastReceiver? = null
        // Runs on the same context before this screen registers its own receivers.
        LoginHelper.unregisterAuthReceivers(receiverContext)
        try {
            val wxFilter = IntentFilter("com.mivetec.hub.WECHAT_AUTH_RESULT")
            wechatReceiver = WeChatAuthReceiver { success, msg ->
                AppLogUtils.d("WEICHAT_AUTH", success.toString())
                if (success) {
                    scope.launch { LoginHelper.popBackToBeforeLogin(navController) }
                } else {
                    AppLogUtils.d("WEICHAT_AUTH", msg ?: "123")
                    Toast.makeText(context, sdkLow + msg, Toast.LENGTH_SHORT).show()
                }
            }
            // RECEIVER_NOT_EXPORTED limits delivery to broadcasts from this app.
            ContextCompat.registerReceiver(
                receiverContext,
                wechatReceiver,
                wxFilter,
                ContextCompat.RECEIVER_NOT_EXPORTED
            )
            // The QQ registration has its own catch, so a failure there keeps the WeChat receiver
            // in place. The outer catch reports only failures up to the WeChat registration.
            try {
                val qqFilter = IntentFilter("com.mivetec.hub.QQ_AUTH_RESULT")
                qqReceiver = QQAuthReceiver { success, msg ->
                    AppLogUtils.d("QQ_AUTH", success.toString())
                    if (success) {
                        scope.launch {
                            // A success that carries needBindPhone releases the manager and opens
                            // BIND_PHONE. Any other success returns to the screen that was shown
                            // before login.
                            if (msg == "needBindPhone") {
                                UmengOneClickManager.release()
                                navController.navigate("BIND_PHONE") { launchSingleTop = true }
                            } else {
                                LoginHelper.popBackToBeforeLogin(navController)
                            }
                        }
                    } else {
                        AppLogUtils.d("QQ_AUTH", msg ?: "qq auth fail")
                        // Cancelled shows the QQ label followed by the closed text. Other failures
                        // append msg, or nothing when msg is null.
                        if (msg == "cancelled") {
                            Toast.makeText(
                                context,
                                "$qq $cancelLogin",
                                Toast.LENGTH_SHORT
                            ).show()
                        } else {
                            Toast.makeText(context, sdkLow + (msg ?: ""), Toast.LENGTH_SHORT).show()
                        }
                    }
                }
                ContextCompat.registerReceiver(
                    receiverContext,
                    qqReceiver,
                    qqFilter,
                    ContextCompat.RECEIVER_NOT_EXPORTED
                )
            } catch (_: Throwable) {
            }
        } catch (e: Throwable) {
            AppLogUtils.d("WEICHAT_AUTH", e.localizedMessage)
            Toast.makeText(context, sdkLow + e.localizedMessage, Toast.LENGTH_SHORT).show()
        }
        // A receiver is still null here if it was never created. Errors thrown while unregistering
        // are swallowed.
        onDispose {
            try {
                wechatReceiver?.let { receiverContext.unregisterReceiver(it) }
                qqReceiver?.let { receiverContext.unregisterReceiver(it) }
            } catch (_: Throwable) {
            }
        }
    }

    Column(
        modifier = Modifier.fillMaxSize(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally

    ) {
        val shape: Shape = RoundedCornerShape(8.dp)
        // Content is drawn only for step 1.
        if (loginStep.intValue == 1) {
            // 步骤 1: 显示号码
            Text(
                text = phoneNumber.value,
                color = MaterialTheme.colorScheme.onBackground,
                fontSize = MaterialTheme.typography.titleLarge.fontSize,
                fontWeight = FontWeight.Bold
            )

            Text(
                text = onettlogin,
                modifier = Modifier.padding(top = 10.dp),
                color = MaterialTheme.colorScheme.onBackground,
                fontSize = MaterialTheme.typography.labelMedium.fontSize
            )

            // Error text appears only after a failure has set loginResultText.
            loginResultText.value?.let { errorText ->
                Text(
                    text = errorText,
                    modifier = Modifier.padding(top = 8.dp),
                    color = MaterialTheme.colorScheme.error,
                    fontSize = MaterialTheme.typography.labelMedium.fontSize
                )
            }

            // The login button stays below any error text, so a failed attempt can be tried again.
            Button(
                modifier = Modifier
                    .fillMaxWidth(0.8f)
                    .padding(top = 30.dp),
                onClick = {
                    AppLogUtils.d(
                        TAG,
                        "🔘 登录按钮点击: privacyAgree=$privacyAgree, phoneNumber=${phoneNumber.value}, attemptId=${UmengOneClickManager.currentAttemptId()}"
                    )
                    phoneLogin()
                },
                enabled = !authPhoneLoading.value,
                shape = shape
            ) {
                // Shows loadBtnText, which alternates between the login and logging strings.
                Text(
                    text = loadBtnText.value,
                    color = Color.White,
                    fontSize = MaterialTheme.typography.labelMedium.fontSize
                )
            }
        }
    }

}
