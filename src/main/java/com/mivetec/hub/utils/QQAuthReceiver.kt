/*
 * Turns the helper's QQ_AUTH_RESULT broadcast into a callback. A non-empty result goes to
 * ThirdPartyAuthHandler.handleAuthCode with "qq" and onResult, and a cancel yields (false,
 * "cancelled"). Anything else yields false with the error text or a localized failure message.
 */
package com.mivetec.hub.utils

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.mivetec.hub.R
import com.mivetec.hub.log.AppLogUtils

/**
 * QQ授权结果广播接收器
 * 监听并处理QQ登录授权结果
 * 
 * 注意：
 * - result为授权结果，error为错误信息，cancel为用户取消
 * 
 * @property onResult 授权结果回调函数，参数：是否成功、结果/错误信息/取消标志
 */
class QQAuthReceiver(private val onResult: ((Boolean, String?) -> Unit)? = null) : BroadcastReceiver() {
    
    companion object {
        private const val TAG = "QQAuthReceiver"
    }
    
    /**
     * 接收广播消息
     * 
     * 处理逻辑：
     * 1. 校验广播参数与 action
     * 2. 解析授权结果/错误信息
     * 3. 调用回调函数
     * 
     * @param ctx 上下文
     * @param it Intent数据
     */
    override fun onReceive(ctx: Context?, it: Intent?) {
        if (ctx == null || it == null) return
        // Checks the action as well, because the receiver may be registered for other actions too.
        if (it.action != "com.mivetec.hub.QQ_AUTH_RESULT") return
        val result = it.getStringExtra("result")
        val error = it.getStringExtra("error")
        val cancelled = it.getBooleanExtra("cancel", false)
        AppLogUtils.d(TAG, "receive action=${it.action} hasResult=${!result.isNullOrEmpty()} resultLen=${result?.length ?: 0} hasError=${!error.isNullOrEmpty()} canceled=$cancelled")
        if (!error.isNullOrEmpty()) {
            AppLogUtils.e(TAG, "error=$error")
        }

        // 授权成功，交由 ThirdPartyAuthHandler 处理
        if (!result.isNullOrEmpty()) {
            // A result wins over cancel and error, so a broadcast carrying both still counts as
            // success.
            ThirdPartyAuthHandler.handleAuthCode(ctx, "qq", result, onResult)
        } else if (cancelled) {
            onResult?.invoke(false, "cancelled")
        } else {
            // The fallback text is used only when error is null; an empty error string is passed
            // through unchanged.
            onResult?.invoke(false, error ?: (ctx.getString(R.string.qq) + " " + ctx.getString(R.string.login_failed)))
        }
    }
}
