/*
 * Runs a QQ login through the Tencent SDK and reports the outcome as a broadcast, limited to this
 * app's package, that carries a result, error or cancel extra. startQQAuth sets the SDK permission
 * flag once and creates a Tencent instance for an Activity. It stores that instance and a fresh
 * IUiListener in shared fields, marks authInProgress and calls login; with no Activity, a null
 * instance or any thrown error it opens the QQ app instead. The host Activity must forward
 * onActivityResult to handleActivityResult and onNewIntent to tryHandleNewIntent. Both act only
 * while authInProgress is true and pass the SDK data to the stored listener, and clearPendingAuth
 * resets the round.
 */
package com.mivetec.hub.utils

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.widget.Toast
import com.mivetec.hub.R
import com.mivetec.hub.log.AppLogUtils
import com.tencent.connect.common.Constants
import com.tencent.tauth.IUiListener
import com.tencent.tauth.Tencent
import com.tencent.tauth.UiError
import java.security.MessageDigest
import java.util.Locale

/**
 * QQ登录辅助类
 * 负责QQ登录的完整流程处理，包括初始化、登录、授权、结果回调
 */
object QQAuthHelper {
    private const val TAG = "QQAuthHelper"
    
    /** QQ互联分配的 AppID，用于 Tencent SDK 初始化 */
    private const val APP_ID = "YOUR_QQ_APP_ID"
    /** 登录授权范围 */
    private const val LOGIN_SCOPE = "all"
    
    /**
     * Set on success so that an onError or onCancel arriving later is ignored and the receiver
     * gets only one outcome per round.
     */
    @Volatile
    private var authCompleted = false
    
    /**
     * Gates handleActivityResult and tryHandleNewIntent; set just before login, cleared by
     * onComplete, onError, onCancel, a -1 login return and clearPendingAuth, but not by onWarning.
     */
    @Volatile
    private var authInProgress = false
    /**
     * Set only after a setIsPermissionGranted call returns without throwing, so a failed attempt
     * is tried again on the next startQQAuth.
     */
    @Volatile
    private var permissionGrantedInitialized = false
    /**
     * Set only after the summary was logged, so signatures are read at most once per process
     * unless reading or logging throws.
     */
    @Volatile
    private var runtimeSignLogPrinted = false

    /**
     * QQ登录变量绑订（统一持有引用以便后续回调）
     */
    private var tencentRef: Tencent? = null
    /**
     * Held so callbacks routed later through handleActivityResult or tryHandleNewIntent reach the
     * listener of the current round; clearPendingAuth nulls it but keeps tencentRef.
     */
    private var uiListenerRef: IUiListener? = null
    
    /**
     * 启动QQ登录
     * @param context 上下文，非 Activity 时直接打开QQ应用
     * 
     * SDK初始化失败或异常时跳转QQ应用
     */
    fun startQQAuth(context: Context) {
        try {
            // 检查 APP_ID 是否为空
            if (APP_ID.isBlank()) {
                // Shows a toast and returns before any SDK call.
                Toast.makeText(context, context.getString(R.string.version_not_supported), Toast.LENGTH_SHORT).show()
                return
            }

            // 初始化 Tencent SDK
            ensureSdkPermissionGrant()
            // The permission flag above is set even when context is not an Activity and the flow
            // falls back to opening QQ.
            val activity = context as? Activity ?: run {
                openQQApp(context)
                return
            }
            logRuntimeSignatureSummary(activity)
            // providerTokenName 为 "{包名}.provider"
            val providerTokenName = "${activity.packageName}.provider"
            // The instance is built with the application context; the Activity itself is passed
            // only to login.
            val tencent = Tencent.createInstance(APP_ID, activity.applicationContext, providerTokenName)
            if (tencent == null) {
                AppLogUtils.i(TAG, "Tencent.createInstance returned null, fallback to opening QQ app")
                openQQApp(context)
                return
            }
            tencentRef = tencent
            AppLogUtils.d(TAG, "startQQAuth appId=$APP_ID scope=$LOGIN_SCOPE activity=${activity.javaClass.simpleName}")

            // 设置 UiListener：成功、失败、取消均通过 Intent 广播返回结果
            val listener = object : IUiListener {
                // The response is sent as its toString text, or as an empty string when it is
                // null, and the receiver treats an empty result as no result.
                override fun onComplete(response: Any?) {
                    authCompleted = true
                    authInProgress = false
                    logSessionState("onComplete")
                    val raw = response?.toString().orEmpty()
                    AppLogUtils.d(TAG, "onComplete rawLen=${raw.length}")
                    val intent = Intent("com.mivetec.hub.QQ_AUTH_RESULT").also {
                        it.setPackage(activity.packageName)
                        it.putExtra("result", raw)
                    }
                    activity.applicationContext.sendBroadcast(intent)
                }

                // The error extra falls back to the UiError's toString, then to "error" when e is
                // null.
                override fun onError(e: UiError?) {
                    authInProgress = false
                    logSessionState("onError")
                    if (authCompleted) {
                        AppLogUtils.w(TAG, "ignore onError after onComplete: code=${e?.errorCode} msg=${e?.errorMessage}")
                        return
                    }
                    AppLogUtils.e(TAG, "onError code=${e?.errorCode} msg=${e?.errorMessage} detail=${e?.errorDetail}")
                    val intent = Intent("com.mivetec.hub.QQ_AUTH_RESULT").also {
                        it.setPackage(activity.packageName)
                        it.putExtra("error", e?.errorMessage ?: e?.toString() ?: "error")
                    }
                    activity.applicationContext.sendBroadcast(intent)
                }

                override fun onCancel() {
                    authInProgress = false
                    logSessionState("onCancel")
                    if (authCompleted) {
                        AppLogUtils.w(TAG, "ignore onCancel after onComplete")
                        return
                    }
                    AppLogUtils.w(TAG, "onCancel")
                    val intent = Intent("com.mivetec.hub.QQ_AUTH_RESULT").also {
                        it.setPackage(activity.packageName)
                        it.putExtra("cancel", true)
                    }
                    activity.applicationContext.sendBroadcast(intent)
                }

                override fun onWarning(warningCode: Int) {
                    // 仅记录警告，不阻断流程
                    AppLogUtils.w(TAG, "QQ auth warning code=$warningCode")
                }
            }
            uiListenerRef = listener

            // 拉起授权
            authCompleted = false
            // Both flags are reset before login so a completion from a previous round cannot
            // suppress this round's error or cancel.
            authInProgress = true
            val params = hashMapOf<String, Any>(
                Constants.KEY_SCOPE to LOGIN_SCOPE,
                "key_callback_type" to 1
            )
            val ret = tencent.login(activity, listener, params)
            AppLogUtils.d(TAG, "QQ login resultCode=$ret")
            // Only -1 counts as a failed start: it clears authInProgress and shows a toast such as
            // "<qq> <login_failed>(-1)". The values 1 and 2 are only logged, and any other value
            // leaves the flow marked in progress.
            when (ret) {
                -1 -> {
                    authInProgress = false
                    AppLogUtils.w(TAG, "QQ login start failed, ret=$ret")
                    Toast.makeText(
                        activity,
                        activity.getString(R.string.qq) + " " + activity.getString(R.string.login_failed) + "($ret)",
                        Toast.LENGTH_SHORT
                    ).show()
                }
                1, 2 -> {
                    AppLogUtils.d(TAG, "QQ login started by SDK flow mode, ret=$ret")
                }
            }
        } catch (t: Throwable) {
            // Any throwable, from SDK setup, listener creation or login, ends in opening the QQ
            // app.
            AppLogUtils.w(TAG, "QQ login via SDK failed: ${t.localizedMessage}", t)
            openQQApp(context)
        }
    }

    /**
     * 输出关键会话状态。
     */
    private fun logSessionState(stage: String) {
        val t = tencentRef
        if (t == null) {
            AppLogUtils.d(TAG, "QQ session[$stage]: tencent=null")
            return
        }
        // Each getter is wrapped so logging cannot throw into a listener callback; only the first
        // 8 characters of openId and the token length are logged.
        val valid = runCatching { t.isSessionValid }.getOrDefault(false)
        val openId = runCatching { t.openId }.getOrNull().orEmpty()
        val accessToken = runCatching { t.accessToken }.getOrNull().orEmpty()
        val expiresIn = runCatching { t.expiresIn }.getOrNull()?.toString().orEmpty()
        AppLogUtils.d(
            TAG,
            "QQ session[$stage]: valid=$valid openId=${openId.take(8)} tokenLen=${accessToken.length} expiresIn=$expiresIn"
        )
    }

    private fun logRuntimeSignatureSummary(activity: Activity) {
        if (runtimeSignLogPrinted) return
        runCatching {
            val pkg = activity.packageName
            val md5List = getSignatureMd5List(activity)
            AppLogUtils.d(TAG, "QQ runtime package=$pkg signatureMd5=${if (md5List.isEmpty()) "N/A" else md5List.joinToString("|")}")
            runtimeSignLogPrinted = true
        }.onFailure { e ->
            AppLogUtils.e(TAG, "QQ runtime signature log failed: ${e.localizedMessage}", e)
        }
    }

    /**
     * On API 28+ it uses apkContentsSigners when there are several signers, otherwise the whole
     * signing certificate history, so rotated keys also appear. Older versions use the deprecated
     * signatures field. A null array becomes empty, which the caller logs as "N/A".
     */
    private fun getSignatureMd5List(activity: Activity): List<String> {
        val pm = activity.packageManager
        val pkgName = activity.packageName
        val signatures = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            val info = pm.getPackageInfo(pkgName, PackageManager.GET_SIGNING_CERTIFICATES)
            val signingInfo = info.signingInfo
            if (signingInfo?.hasMultipleSigners() == true) {
                signingInfo.apkContentsSigners ?: emptyArray()
            } else {
                signingInfo?.signingCertificateHistory ?: emptyArray()
            }
        } else {
            @Suppress("DEPRECATION")
            pm.getPackageInfo(pkgName, PackageManager.GET_SIGNATURES).signatures ?: emptyArray()
        }
        // mapNotNull drops certificates whose digest failed, and distinct removes repeats, for
        // example the same key appearing twice in a history.
        return signatures.mapNotNull { md5Hex(it.toByteArray()) }.distinct()
    }

    private fun md5Hex(bytes: ByteArray): String? {
        return runCatching {
            val md = MessageDigest.getInstance("MD5")
            // Each byte becomes two uppercase hex digits joined by colons, e.g. bytes 0x0A, 0xFF
            // give "0A:FF".
            md.digest(bytes).joinToString(":") { String.format(Locale.US, "%02X", it) }
        }.getOrNull()
    }

    /**
     * 向 SDK 设置权限授予标记（仅执行一次）。
     */
    private fun ensureSdkPermissionGrant() {
        // Tries the two-argument form first, then the one-argument form on any failure; if both
        // throw, the flag stays false.
        if (permissionGrantedInitialized) return
        runCatching {
            Tencent.setIsPermissionGranted(true, Build.MODEL)
            permissionGrantedInitialized = true
            AppLogUtils.d(TAG, "QQ setIsPermissionGranted(true, model) done")
        }.onFailure {
            runCatching {
                // 降级使用单参数版本
                Tencent.setIsPermissionGranted(true)
                permissionGrantedInitialized = true
                AppLogUtils.d(TAG, "QQ setIsPermissionGranted(true) fallback done")
            }.onFailure { e ->
                AppLogUtils.e(TAG, "QQ setIsPermissionGranted failed: ${e.localizedMessage}", e)
            }
        }
    }
    
    /**
     * 处理Activity结果
     * 在Activity的onActivityResult中调用
     * 
     * @param requestCode 请求码
     * @param resultCode 结果码
     * @param data Intent数据
     */
    fun handleActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Returns silently when no listener is stored or no round is active, so results reaching
        // the Activity outside a QQ login are left alone.
        val listener = uiListenerRef ?: return
        if (!authInProgress) return

        try {
            // 仅处理 QQ 授权相关 requestCode
            if (requestCode != 11101 && requestCode != 10102) {
                return
            }
            val extras = data?.extras
            // Extras are logged by key name only, never by value.
            val extrasStr = if (extras == null || extras.isEmpty) {
                "none"
            } else {
                extras.keySet().joinToString(",")
            }
            AppLogUtils.d(TAG, "QQ onActivityResult raw: requestCode=$requestCode resultCode=$resultCode data=${data?.dataString} extras=$extrasStr")
            Tencent.onActivityResultData(requestCode, resultCode, data, listener)
            AppLogUtils.d(TAG, "QQ onActivityResult dispatched: requestCode=$requestCode resultCode=$resultCode")
        } catch (t: Throwable) {
            AppLogUtils.e(TAG, "handleActivityResult failed: ${t.localizedMessage}", t)
        }
    }

    /**
     * 在 Activity.onNewIntent 中兜底处理 QQ 回调。
     */
    fun tryHandleNewIntent(intent: Intent?): Boolean {
        if (intent == null) return false
        if (!authInProgress) return false
        val callbackData = intent.dataString.orEmpty()
        // The callback URI must begin with "tencent" followed by APP_ID, compared ignoring case.
        val startsWithQQ = callbackData.startsWith("tencent$APP_ID", ignoreCase = true)
        if (!startsWithQQ) return false
        AppLogUtils.d(TAG, "QQ onNewIntent callback data=$callbackData")
        runCatching {
            // Failures here are only logged; the method still returns true, so the caller treats
            // the intent as consumed.
            Tencent.handleCallbackData(intent)
            uiListenerRef?.let { listener ->
                Tencent.handleResultData(intent, listener)
            }
        }.onFailure { e ->
            AppLogUtils.e(TAG, "QQ onNewIntent callback dispatch failed: ${e.localizedMessage}", e)
        }
        return true
    }

    /**
     * 释放本轮授权状态。
     */
    fun clearPendingAuth() {
        // Does not touch tencentRef, so logSessionState can still read the last instance.
        authInProgress = false
        authCompleted = false
        uiListenerRef = null
    }
    
    /**
     * 打开QQ应用
     * SDK 登录不可用时的降级方案
     * 
     * - 检查QQ应用是否存在
     * - 添加 NEW_TASK 标志启动
     * 
     * @param ctx 上下文
     */
    private fun openQQApp(ctx: Context) {
        try {
            val pm = ctx.packageManager
            // Looks up the launcher intent of the QQ package; NEW_TASK is added because ctx may
            // not be an Activity.
            val qqLaunchIntent = pm.getLaunchIntentForPackage("com.tencent.mobileqq")
            if (qqLaunchIntent != null) {
                qqLaunchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                ctx.startActivity(qqLaunchIntent)
                return
            }
            
            // Reached only when QQ has no launch intent, e.g. when it is not installed.
            Toast.makeText(ctx, ctx.getString(R.string.version_not_supported), Toast.LENGTH_SHORT).show()
        } catch (t: Throwable) {
            Toast.makeText(ctx, ctx.getString(R.string.login_exception) + ": ${t.localizedMessage}", Toast.LENGTH_SHORT).show()
        }
    }
}
