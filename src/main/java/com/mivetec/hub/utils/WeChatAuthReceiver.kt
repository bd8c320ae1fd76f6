/*
 * Turns the auth-result broadcast into one outcome: a non-empty code is handed on to complete the
 * sign-in, and any other result gives onResult false with a reason.
 */
package com.mivetec.hub.utils

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.mivetec.hub.R
import com.mivetec.hub.log.AppLogUtils

/**
 * WeChat auth result receiver, the mirror of [QQAuthReceiver]: a code goes to
 * ThirdPartyAuthHandler, errCode -2 is a user cancel, anything else a failure with errStr.
 */
class WeChatAuthReceiver(private val onResult: ((Boolean, String?) -> Unit)? = null) : BroadcastReceiver() {

    companion object {
        private const val TAG = "WeChatAuthReceiver"
    }

    override fun onReceive(ctx: Context?, it: Intent?) {
        // A null context or intent is ignored.
        if (ctx == null || it == null) return
        if (it.action != "com.mivetec.hub.WECHAT_AUTH_RESULT") return
        val code = it.getStringExtra("code")
        val errCode = it.getIntExtra("errCode", 0)
        val errStr = it.getStringExtra("errStr")
        AppLogUtils.d(TAG, "receive hasCode=${!code.isNullOrEmpty()} errCode=$errCode errStr=$errStr")

        // A code wins even when errCode is also set. With a null onResult, cancels and failures go
        // unreported, but a code is still handed on.
        if (!code.isNullOrEmpty()) {
            ThirdPartyAuthHandler.handleAuthCode(ctx, "wechat", code, onResult)
        } else if (errCode == -2) {
            onResult?.invoke(false, "cancelled")
        } else {
            // Falls back to a localised message when errStr is absent.
            onResult?.invoke(false, errStr ?: (ctx.getString(R.string.wechat) + " " + ctx.getString(R.string.login_failed)))
        }
    }
}
