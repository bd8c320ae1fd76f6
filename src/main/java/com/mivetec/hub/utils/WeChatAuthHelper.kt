package com.mivetec.hub.utils

import android.content.Context
import android.widget.Toast
import com.mivetec.hub.R
import com.mivetec.hub.log.AppLogUtils
import com.tencent.mm.opensdk.modelmsg.SendAuth
import com.tencent.mm.opensdk.openapi.WXAPIFactory

/**
 * Starts WeChat sign-in. The result comes back through WXEntryActivity as the
 * com.mivetec.hub.WECHAT_AUTH_RESULT broadcast, handled by [WeChatAuthReceiver].
 */
object WeChatAuthHelper {
    private const val TAG = "WeChatAuthHelper"
    // Same app id as WXEntryActivity, which receives the result.
    private const val APP_ID = "YOUR_WECHAT_APP_ID"

    fun startWeChatAuth(context: Context) {
        val api = WXAPIFactory.createWXAPI(context.applicationContext, APP_ID, true)
        api.registerApp(APP_ID)
        if (!api.isWXAppInstalled) {
            AppLogUtils.w(TAG, "WeChat not installed")
            Toast.makeText(context, context.getString(R.string.version_not_supported), Toast.LENGTH_SHORT).show()
            return
        }
        val req = SendAuth.Req().apply {
            scope = "snsapi_userinfo"
            state = "login_${System.currentTimeMillis()}"
        }
        val sent = api.sendReq(req)
        AppLogUtils.d(TAG, "sendReq auth sent=$sent")
    }
}
