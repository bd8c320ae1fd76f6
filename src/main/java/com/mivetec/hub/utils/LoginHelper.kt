/*
 * Routes a login request to one-click phone login, account login, or WeChat/QQ authorization, and
 * unwinds the navigation back stack once login finishes. login runs canUseOneClickLogin first. If
 * the device is usable and the SDK is ready, login hands UmengOneClickManager a callback from
 * createCallback; otherwise it navigates to the LOGIN_ACCOUNT route. That callback posts the SDK
 * token to the server, stores the result, and then opens RESET_PASSWORD, runs onLoginDone, or
 * calls popBackToBeforeLogin. The two broadcast receivers are shared state on this object, at most
 * one of each; every register call first unregisters the previous one, and each receiver
 * unregisters itself when its first result arrives.
 */
package com.mivetec.hub.utils

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Build
import android.telephony.TelephonyManager
import android.widget.Toast
import androidx.core.content.ContextCompat
import androidx.navigation.NavController
import com.google.gson.Gson
import com.mivetec.hub.R
import com.mivetec.hub.log.AppLogUtils
import com.mivetec.hub.model.LoginResponseData
import com.mivetec.hub.model.UserStore
import com.mivetec.hub.network.Service
import com.mivetec.hub.screen.login.SetPassword
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

object LoginHelper {

    private const val TAG = "LoginHelper"
    /**
     * Broadcast actions for the receivers' IntentFilters; the receivers are registered as not
     * exported, so broadcasts from other apps are not delivered to them.
     */
    private const val ACTION_WECHAT_AUTH_RESULT = "com.mivetec.hub.WECHAT_AUTH_RESULT"
    private const val ACTION_QQ_AUTH_RESULT = "com.mivetec.hub.QQ_AUTH_RESULT"
    /**
     * Kept so a later register or unregister call can remove the same instance;
     * registerWeChatReceiver replaces it and unregisterWeChatReceiver clears it.
     */
    private var weChatAuthReceiver: WeChatAuthReceiver? = null
    private var qqAuthReceiver: QQAuthReceiver? = null
    
    /**
     * Routes of the login chain; a route matches when it is equal to an entry or starts with the
     * entry plus '?', so 'LOGIN_EMAIL?from=x' counts as LOGIN_EMAIL while 'REGISTER_EMAIL' only
     * counts through its own entry.
     */
    private val AUTH_ROUTES = setOf(
        "LOGIN_DEFAULT",
        "LOGIN_ACCOUNT",
        "LOGIN_PHONE_SMS",
        "LOGIN_EMAIL",
        "LOGIN_EMAIL_CODE",
        "REGISTER",
        "REGISTER_EMAIL",
        "BIND_PHONE",
        "BIND_PHONE_SUCCESS",
        "FORGET_PASSWORD",
        "FORGET_PASSWORD_EMAIL",
        "SET_PASSWORD",
        "RESET_PASSWORD"
    )

    /**
     * 登录后统一返回：回到"首次进入登录页面之前"的页面（跳过登录链路中的所有页面）
     */
    fun popBackToBeforeLogin(navController: NavController) {
        // 循环退栈，直到当前页面不再是登录链路页面
        while (true) {
            // A missing entry, or a destination without a route, ends the loop, so an empty stack
            // stops the unwinding.
            val backStackEntry = navController.currentBackStackEntry ?: break
            val route = backStackEntry.destination.route ?: break
            
            // 检查当前路由是否属于认证链路
            val isAuthRoute = AUTH_ROUTES.any { authRoute ->
                route == authRoute || route.startsWith("$authRoute?")
            }
            
            // Example: a stack of Home, LOGIN_DEFAULT, LOGIN_ACCOUNT, SET_PASSWORD is popped three
            // times and stops with Home on top.
            if (!isAuthRoute) {
                break
            }
            
            // 弹出当前页面，如果返回false表示没有更多页面了
            if (!navController.popBackStack()) {
                break
            }
        }
    }

    // 预热一键登录；环境不可用时释放
    fun warmup(activity: Activity) {
        // When the environment check fails, release is called instead of preWarmup, so the SDK is
        // not warmed on a device that cannot use it.
        if (!canUseOneClickLogin(activity)) {
            AppLogUtils.d(TAG, "warmup skipped: one-click login unavailable in current environment")
            UmengOneClickManager.release()
            return
        }
        UmengOneClickManager.preWarmup(activity)
    }

    // 一键登录：如果环境不可用，尝试跳转到账号密码登录
    fun login(
        activity: Activity,
        context: Context,
        scope: CoroutineScope,
        navController: NavController,
        onLoginDone: (suspend () -> Unit)? = null
    ) {
        // The same check as in warmup runs again here, because the network, SIM or permissions may
        // have changed since warmup.
        if (!canUseOneClickLogin(activity)) {
            AppLogUtils.d(TAG, "login fallback: one-click login unavailable, navigate to account login")
            UmengOneClickManager.release()
            // 如果环境不支持一键登录，跳转到账号密码登录
            navController.popBackStack("LOGIN_ACCOUNT", inclusive = true, saveState = false)
            navController.navigate("LOGIN_ACCOUNT") {
                launchSingleTop = true
            }
            return
        }
        // The callback is set before login so this call's results reach the scope, navController
        // and onLoginDone given here; if isReady is false, the code below goes to account login
        // without waiting for warmup.
        if (UmengOneClickManager.isReady()) {
            UmengOneClickManager.setCallback(createCallback(activity, context, scope, navController, onLoginDone))
            UmengOneClickManager.login(activity)
            return
        }

        AppLogUtils.d(TAG, "SDK 未就绪，直接进入账号密码登录")
        UmengOneClickManager.release()

        // 跳转前先移除栈中已有的账号密码登录页
        navController.popBackStack("LOGIN_ACCOUNT", inclusive = true, saveState = false)
        // 跳转到账号密码登录
        navController.navigate("LOGIN_ACCOUNT") {
            launchSingleTop = true
        }
    }

    /**
     * The checks run in order: a validated internet network, a SIM in READY state, and on API 26
     * or later at least one of READ_PHONE_NUMBERS or READ_PHONE_STATE granted. Below API 26 no
     * permission is checked. Any failure, including a missing system service, returns false.
     */
    private fun canUseOneClickLogin(context: Context): Boolean {
        if (!hasAvailableNetwork(context)) return false
        val telephonyManager = context.getSystemService(Context.TELEPHONY_SERVICE) as? TelephonyManager ?: return false
        if (telephonyManager.simState != TelephonyManager.SIM_STATE_READY) return false
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val hasReadPhoneNumbers = ContextCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_NUMBERS) == PackageManager.PERMISSION_GRANTED
            val hasReadPhoneState = ContextCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED
            if (!hasReadPhoneNumbers && !hasReadPhoneState) {
                return false
            }
        }
        return true
    }

    private fun hasAvailableNetwork(context: Context): Boolean {
        val connectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager ?: return false
        val activeNetwork = connectivityManager.activeNetwork ?: return false
        val capabilities = connectivityManager.getNetworkCapabilities(activeNetwork) ?: return false
        // Both capabilities are required: INTERNET only says the network should reach the
        // internet, while VALIDATED means the system has confirmed that it does.
        return capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) &&
            capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
    }

    private fun createCallback(
        activity: Activity,
        context: Context,
        scope: CoroutineScope,
        navController: NavController,
        onLoginDone: (suspend () -> Unit)?
    ): UmengOneClickManager.Callback {
        // The strings are resolved once, when the callback is built, and every later message from
        // this callback reuses them.
        val loginFailedPrefix = context.getString(R.string.login_failed)
        val loginExceptionPrefix = context.getString(R.string.login_exception)
        val featureUnavailable = context.getString(R.string.feature_unavailable)
        return object : UmengOneClickManager.Callback {
            override fun onLoading(show: Boolean, hint: String) {
                // 此处不处理加载提示
            }

            // The SDK result is sent as access_token in a JSON body; the request runs in the
            // caller's scope, so cancelling that scope cancels the login call.
            override fun onLoginSuccess(result: String) {
                val params = HashMap<String, String>()
                params["access_token"] = result
                params["umeng_app_key"] = "YOUR_UMENG_APP_KEY"
                val jsonBody = Gson().toJson(params)
                
                // 在协程中调用接口
                scope.launch {
                    try {
                        val response = Service.userPhoneOauthLogin(context, jsonBody)
                        // Any code other than 200 shows the server's msg after the login_failed
                        // text and returns before anything is stored.
                        if (response.code != 200) {
                            Toast.makeText(context, "$loginFailedPrefix: ${response.msg}", Toast.LENGTH_SHORT).show()
                            return@launch
                        }

                        // 保存登录信息
                        UserStore.saveLoginData(context, response.data)

                        // 解析响应数据
                        val data = response.data
                        // response.data is turned into JSON and back to convert it to
                        // LoginResponseData; if parsing fails, resp stays null and the user is
                        // handled as an existing user.
                        val deal = Gson().toJson(data)
                        var resp: LoginResponseData? = null
                        try { resp = Gson().fromJson(deal, LoginResponseData::class.java) } catch (_: Exception) {}
                        // 判断是否为新用户
                        if (resp?.is_new_user == true) {
                            // 如果是新用户，跳转到重置密码页面
                            val user = resp?.user
                            SetPassword.setPhone(user?.contact.orEmpty())
                            // A new user goes to RESET_PASSWORD with the contact as the phone and
                            // password type 5; on this branch the login chain stays on the stack
                            // and onLoginDone is not called.
                            SetPassword.setPasswordType(5)
                            navController.navigate("RESET_PASSWORD")
                            return@launch
                        }
                        
                        // 执行登录成功后的回调
                        onLoginDone?.invoke() ?: run {
                            // 登录成功后，回到"最初进入登录页面之前"的页面（跳过所有登录页面）
                            popBackToBeforeLogin(navController)
                        }
                    } catch (e: Exception) {
                        // Exceptions from the request, from saveLoginData or from navigation all
                        // end here and show the login_exception text with the exception message.
                        Toast.makeText(context, "$loginExceptionPrefix: ${e.message}", Toast.LENGTH_SHORT).show()
                    }
                }
            }

            override fun onError(message: String) {
                AppLogUtils.d(TAG, "一键登录: $message")
                // The privacy check runs first, so a message that matches both a privacy keyword
                // and a redirect keyword only shows the toast and stays on the page.
                if (isPrivacyNotAgreedError(message)) {
                    AppLogUtils.d(TAG, "[TRACE][LOGIN_HELPER_BLOCKED] privacy not agreed from onError, msg=$message")
                    Toast.makeText(context, context.getString(R.string.please_agree_privacy_first), Toast.LENGTH_SHORT).show()
                    return
                }

                // 检测是否是不支持一键登录的错误消息
                val shouldRedirectToAccountLogin = message.contains("不支持一键登录") ||
                                                  message.contains("切换其他登录方式") ||
                                                  message.contains("SIM") ||
                                                  message.contains("无卡") ||
                                                  message.contains("环境检查失败") ||
                                                  message.contains("移动网络未开启") ||
                                                  message.contains("checkEnvAvailable") ||
                                                  message.contains("预取号失败") ||
                                                  message.contains("准备超时") ||
                                                  message.contains("SDK 未初始化") ||
                                                  message.contains("当前设备不支持一键登录")

                // A message that matches none of the keywords is only logged, and the user stays
                // on the current page.
                if (shouldRedirectToAccountLogin) {
                    // 跳转前先移除栈中已有的账号密码登录页
                    navController.popBackStack("LOGIN_ACCOUNT", inclusive = true, saveState = false)
                    // 跳转到账号密码登录
                    navController.navigate("LOGIN_ACCOUNT") {
                        launchSingleTop = true
                    }
                }
            }

            override fun onNeedOtherLogin(type: String) {
                AppLogUtils.d(TAG, "一键登录RESP: $type")
                // An empty type is ignored; any unrecognised non-empty type shows
                // feature_unavailable.
                if (type.isNotEmpty()) {
                    when (type) {
                        "icon_wechat" -> {
                            // The WeChat receiver is registered before startWeChatAuth so the
                            // result broadcast has a listener. The QQ receiver and any pending QQ
                            // auth are cleared first so only one provider's result is acted on. A
                            // failure inside runCatching is dropped without a toast.
                            runCatching {
                                AppLogUtils.d(TAG, "微信登录入口点击：先释放一键登录状态，再拉起微信授权")
                                UmengOneClickManager.release()
                                unregisterQqReceiver(context)
                                QQAuthHelper.clearPendingAuth()
                                registerWeChatReceiver(context, scope, navController, onLoginDone)
                                WeChatAuthHelper.startWeChatAuth(context)
                            }
                        }

                        "icon_qq" -> {
                            // Unlike the WeChat branch, this one does not call
                            // QQAuthHelper.clearPendingAuth, and it starts QQ authorization with
                            // the activity rather than the context.
                            runCatching {
                                AppLogUtils.d(TAG, "QQ 登录入口点击：先释放一键登录状态，再拉起 QQ 授权")
                                UmengOneClickManager.release()
                                unregisterWeChatReceiver(context)
                                registerQqReceiver(context, scope, navController, onLoginDone)
                                QQAuthHelper.startQQAuth(activity)
                            }
                        }

                        "icon_phone" -> {
                            // 返回账号密码登录
                            unregisterWeChatReceiver(context)
                            unregisterQqReceiver(context)
                            QQAuthHelper.clearPendingAuth()
                            // Both receivers and any pending QQ auth are cleared above before
                            // switching to account login, so a late WeChat or QQ result cannot
                            // navigate away from it; release runs last, after navigation, and this
                            // branch is not wrapped in runCatching.
                            navController.popBackStack("LOGIN_ACCOUNT", inclusive = true, saveState = false)
                            navController.navigate("LOGIN_ACCOUNT") {
                                launchSingleTop = true
                            }
                            UmengOneClickManager.release()
                        }

                        else -> {
                            // 功能暂未开放
                            Toast.makeText(context, featureUnavailable, Toast.LENGTH_SHORT).show()
                        }
                    }
                }
            }
        }
    }

    /**
     * The keyword match ignores case, so 'Privacy' or 'PROTOCOL' also match; a message containing
     * any one of the six words counts.
     */
    private fun isPrivacyNotAgreedError(message: String): Boolean {
        return message.contains("隐私", ignoreCase = true) ||
            message.contains("协议", ignoreCase = true) ||
            message.contains("勾选", ignoreCase = true) ||
            message.contains("同意", ignoreCase = true) ||
            message.contains("privacy", ignoreCase = true) ||
            message.contains("protocol", ignoreCase = true)
    }

    private fun registerWeChatReceiver(
        context: Context,
        scope: CoroutineScope,
        navController: NavController,
        onLoginDone: (suspend () -> Unit)?
    ) {
        // The application context is used for both register and unregister, so the receiver
        // outlives the calling activity and both calls act on the same context.
        val appContext = context.applicationContext
        unregisterWeChatReceiver(appContext)
        val receiver = WeChatAuthReceiver { success, msg ->
            AppLogUtils.d(TAG, "微信广播回调 success=$success msg=$msg")
            // The receiver removes itself before acting, so each registration handles at most one
            // result broadcast.
            unregisterWeChatReceiver(appContext)
            if (success) {
                scope.launch {
                    // With onLoginDone, a normal result pops one page and then calls it, while
                    // needBindPhone navigates to BIND_PHONE and still calls it; without
                    // onLoginDone, popBackToBeforeLogin runs whatever msg is.
                    if (onLoginDone != null) {
                        AppLogUtils.d(TAG, "微信广播回调onLoginDoness success=$success msg=$msg")
                        if (msg != "needBindPhone") {
                            // 正常登录，返回页面并回调
                            UmengOneClickManager.release()
                            navController.popBackStack()
                            onLoginDone.invoke()
                        } else {
                            // 需要绑定手机号
                            UmengOneClickManager.release()
                            navController.navigate("BIND_PHONE")
                            onLoginDone.invoke()
                            AppLogUtils.d(TAG, "微信广播回调onLoginDonexx success=$success msg=$msg")
                        }

                    } else {
                        AppLogUtils.d(TAG, "微信广播回调onLoginDone success=$success msg=$msg")
                        // 释放一键登录 sdk
                        UmengOneClickManager.release()
                        popBackToBeforeLogin(navController)
                    }
                }
            } else {
                // A failure only logs and releases the SDK; unlike the QQ receiver, no toast is
                // shown.
                AppLogUtils.d(TAG, "微信授权失败，复位一键登录状态，msg=$msg")
                UmengOneClickManager.release()
            }
        }
        ContextCompat.registerReceiver(
            appContext,
            receiver,
            IntentFilter(ACTION_WECHAT_AUTH_RESULT),
            ContextCompat.RECEIVER_NOT_EXPORTED
        )
        // The field is set only after registerReceiver returns, so if registration throws it stays
        // null and unregisterWeChatReceiver returns early.
        weChatAuthReceiver = receiver
        AppLogUtils.d(TAG, "已注册微信广播接收器")
    }

    /**
     * A login screen that registers its own WeChat/QQ receivers drops the ones a previous one-click
     * page left here, so one auth result is handled once.
     */
    fun unregisterAuthReceivers(context: Context) {
        unregisterWeChatReceiver(context)
        unregisterQqReceiver(context)
    }

    private fun unregisterWeChatReceiver(context: Context) {
        val appContext = context.applicationContext
        val r = weChatAuthReceiver ?: return
        // runCatching absorbs the IllegalArgumentException Android throws for a receiver that is
        // not registered, and the field is cleared either way, so a second call returns at the
        // null check.
        runCatching { appContext.unregisterReceiver(r) }
        weChatAuthReceiver = null
        AppLogUtils.d(TAG, "已注销微信广播接收器")
    }

    private fun registerQqReceiver(
        context: Context,
        scope: CoroutineScope,
        navController: NavController,
        onLoginDone: (suspend () -> Unit)?
    ) {
        val appContext = context.applicationContext
        // This mirrors the WeChat registration; the result handling below differs in the
        // needBindPhone case and in the toasts shown on failure.
        unregisterQqReceiver(appContext)
        val receiver = QQAuthReceiver { success, msg ->
            AppLogUtils.d(TAG, "QQ 广播回调 success=$success msg=$msg")
            unregisterQqReceiver(appContext)
            if (success) {
                scope.launch {
                    if (onLoginDone != null) {
                        if (msg == "needBindPhone") {
                            UmengOneClickManager.release()
                            navController.navigate("BIND_PHONE")
                            onLoginDone.invoke()
                        } else {
                            UmengOneClickManager.release()
                            navController.popBackStack()
                            onLoginDone.invoke()
                        }
                    } else {
                        // Without onLoginDone, QQ still honours needBindPhone by opening
                        // BIND_PHONE as single top; any other success unwinds the whole login
                        // chain.
                        UmengOneClickManager.release()
                        if (msg == "needBindPhone") {
                            navController.navigate("BIND_PHONE") {
                                launchSingleTop = true
                            }
                        } else {
                            popBackToBeforeLogin(navController)
                        }
                    }
                }
            } else {
                // 授权失败或取消时根据 msg 提示
                AppLogUtils.d(TAG, "QQ 授权失败，复位一键登录状态，msg=$msg")
                // msg 'cancelled' shows the qq and closed strings; any other failure appends msg
                // to version_not_supported, and a null msg adds nothing.
                if (msg == "cancelled") {
                    Toast.makeText(
                        context,
                        "${context.getString(R.string.qq)} ${context.getString(R.string.closed)}",
                        Toast.LENGTH_SHORT
                    ).show()
                } else {
                    Toast.makeText(
                        context,
                        "${context.getString(R.string.version_not_supported)}${msg ?: ""}",
                        Toast.LENGTH_SHORT
                    ).show()
                }
                UmengOneClickManager.release()
            }
        }
        ContextCompat.registerReceiver(
            appContext,
            receiver,
            IntentFilter(ACTION_QQ_AUTH_RESULT),
            ContextCompat.RECEIVER_NOT_EXPORTED
        )
        qqAuthReceiver = receiver
        AppLogUtils.d(TAG, "已注册 QQ 广播接收器")
    }

    private fun unregisterQqReceiver(context: Context) {
        val appContext = context.applicationContext
        val r = qqAuthReceiver ?: return
        // This follows the same removal rule as unregisterWeChatReceiver: a missing registration
        // is absorbed and the field is cleared either way.
        runCatching { appContext.unregisterReceiver(r) }
        qqAuthReceiver = null
        AppLogUtils.d(TAG, "已注销 QQ 广播接收器")
    }
}
