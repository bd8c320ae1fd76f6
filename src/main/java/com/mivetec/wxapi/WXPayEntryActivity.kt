/*
 * Receives WeChat pay callbacks through IWXAPI and forwards pay responses to the app as a
 * broadcast limited to this package, then closes. onCreate sets api and handles the starting
 * intent, onNewIntent handles later ones, and the SDK calls onReq or onResp on this object. Unlike
 * WXEntryActivity, it does not bring the app forward, and other response types send nothing.
 */
package com.mivetec.wxapi

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import com.mivetec.hub.log.AppLogUtils
import com.tencent.mm.opensdk.modelbase.BaseReq
import com.tencent.mm.opensdk.modelbase.BaseResp
import com.tencent.mm.opensdk.openapi.IWXAPI
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler
import com.tencent.mm.opensdk.openapi.WXAPIFactory

/**
 * 微信支付回调入口 Activity
 *
 * 用于接收微信支付的回调结果
 */
class WXPayEntryActivity : Activity(), IWXAPIEventHandler {

    private lateinit var api: IWXAPI

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        api = WXAPIFactory.createWXAPI(applicationContext, APP_ID, true)
        api.registerApp(APP_ID)
        handleIntent(intent)
    }

    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        // The stored intent is replaced so getIntent returns the newest callback.
        setIntent(intent)
        if (intent != null) {
            handleIntent(intent)
        }
    }

    private fun handleIntent(intent: Intent) {
        try {
            api.handleIntent(intent, this)
        } catch (e: Throwable) {
            AppLogUtils.e("WEICHAT_PAY_ENTRY", "handleIntent failed", e)
            // Any failure closes the activity.
            finish()
        }
    }

    override fun onReq(req: BaseReq?) {
        AppLogUtils.d("WEICHAT_PAY_ENTRY", "onReq type=${req?.type}")
        // Requests are logged and dropped.
        finish()
    }

    override fun onResp(resp: BaseResp?) {
        AppLogUtils.d("WEICHAT_PAY_ENTRY", "onResp errCode=${resp?.errCode} type=${resp?.type}")
        // 5 为微信支付结果
        if (resp?.type == 5) {
            val intent = Intent("com.mivetec.hub.WECHAT_PAY_RESULT").apply {
                setPackage(packageName)
                putExtra("errCode", resp.errCode)
                // errStr is added only when non-empty; receivers must treat its absence as no
                // message.
                if (!resp.errStr.isNullOrEmpty()) {
                    putExtra("errStr", resp.errStr)
                }
                putExtra("type", resp.type)
            }
            sendBroadcast(intent)
        }
        // Every response ends here, including null or non-pay ones, which leave only the log line.
        finish()
    }

    private companion object {
        const val APP_ID = "YOUR_WECHAT_APP_ID"
    }
}
