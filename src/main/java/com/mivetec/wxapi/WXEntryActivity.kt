/*
 * Receives callback intents from the WeChat SDK, hands them to IWXAPI, and relays each result into
 * the app as a broadcast limited to this package before closing itself. onCreate and onNewIntent
 * both go through handleIntent, and the SDK then calls back onReq or onResp on this object. onResp
 * picks the pay or the auth broadcast action by response type, fills extras from the response,
 * brings the app's launcher activity forward and finishes. The api field must be set in onCreate
 * before any handleIntent call.
 */
package com.mivetec.wxapi

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import com.mivetec.hub.log.AppLogUtils
import com.tencent.mm.opensdk.modelbase.BaseReq
import com.tencent.mm.opensdk.modelbase.BaseResp
import com.tencent.mm.opensdk.modelmsg.SendAuth
import com.tencent.mm.opensdk.openapi.IWXAPI
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler
import com.tencent.mm.opensdk.openapi.WXAPIFactory

/**
 * 微信登录回调入口 Activity
 *
 * 必须放在 com.mivetec.wxapi 包名下，WXEntryActivity 是固定类名
 * 用于接收微信授权登录的回调结果
 */
class WXEntryActivity : Activity(), IWXAPIEventHandler {

    /**
     * Created once in onCreate; onNewIntent reuses this instance rather than creating it again.
     */
    private lateinit var api: IWXAPI

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        api = WXAPIFactory.createWXAPI(applicationContext, APP_ID, true)
        api.registerApp(APP_ID)
        handleIntent(intent)
    }

    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        // Replacing the stored intent makes later getIntent calls return this callback rather than
        // the one that first started the activity.
        setIntent(intent)
        // A null intent is ignored and the activity is not finished on that path.
        if (intent != null) {
            handleIntent(intent)
        }
    }

    private fun handleIntent(intent: Intent) {
        try {
            api.handleIntent(intent, this)
        } catch (e: Throwable) {
            AppLogUtils.e("WEICHAT_ENTRY", "handleIntent failed", e)
            // Finishing on any error keeps the activity from staying open when no callback will
            // arrive to close it.
            finish()
        }
    }

    override fun onReq(req: BaseReq?) {
        AppLogUtils.d("WEICHAT_ENTRY", "onReq type=${req?.type}")
        // Requests started from WeChat are only logged; nothing acts on them.
        finish()
    }

    override fun onResp(resp: BaseResp?) {
        AppLogUtils.d("WEICHAT_ENTRY", "onResp errCode=${resp?.errCode} type=${resp?.type}")

        // 5 为微信支付结果
        if (resp?.type == 5) {
            // setPackage restricts delivery to receivers inside this app. Pay responses that reach
            // this activity use the same action and extras as WXPayEntryActivity.
            val intent = Intent("com.mivetec.hub.WECHAT_PAY_RESULT").apply {
                setPackage(packageName)
                putExtra("errCode", resp.errCode)
                if (!resp.errStr.isNullOrEmpty()) {
                    putExtra("errStr", resp.errStr)
                }
                putExtra("type", resp.type)
            }
            sendBroadcast(intent)
            bringAppToFront()
            finish()
            // Returning here skips the auth broadcast.
            return
        }

        // 构建 broadcast intent 并设置 package
        val intent = Intent("com.mivetec.hub.WECHAT_AUTH_RESULT").apply {
            setPackage(packageName)
            // Only SendAuth.Resp supplies code, state, lang and country. Other types get only
            // errCode, errStr and type, and code is left out when empty, so receivers can use
            // hasExtra("code").
            if (resp is SendAuth.Resp) {
                if (!resp.code.isNullOrEmpty()) {
                    putExtra("code", resp.code)
                }
                putExtra("state", resp.state)
                putExtra("lang", resp.lang)
                putExtra("country", resp.country)
            }
            // A null response still broadcasts, with errCode 0, type -1 and no code.
            putExtra("errCode", resp?.errCode ?: 0)
            if (!resp?.errStr.isNullOrEmpty()) {
                putExtra("errStr", resp?.errStr)
            }
            putExtra("type", resp?.type ?: -1)
        }

        // Only whether a code is present is logged, never its value.
        AppLogUtils.d("WEICHAT_ENTRY", "send auth broadcast action=${intent.action} package=$packageName hasCode=${intent.hasExtra("code")} errCode=${resp?.errCode ?: 0}")
        sendBroadcast(intent)
        AppLogUtils.d("WEICHAT_ENTRY", "auth broadcast sent, bring app to front")

        // 主动将主 App 带到前台
        bringAppToFront()
        finish()
    }

    /**
     * 主动唤醒主 App 到前台
     */
    private fun bringAppToFront() {
        // Errors are only logged, so onResp still reaches finish.
        try {
            val launchIntent = packageManager.getLaunchIntentForPackage(packageName)
            // The launch intent is null when the package declares no launcher activity; then
            // nothing is started.
            if (launchIntent != null) {
                // CLEAR_TOP with SINGLE_TOP removes activities above an existing launcher instance
                // and, where that instance is on top, delivers the intent to it rather than
                // creating another.
                launchIntent.addFlags(
                    Intent.FLAG_ACTIVITY_NEW_TASK
                            or Intent.FLAG_ACTIVITY_CLEAR_TOP
                            or Intent.FLAG_ACTIVITY_SINGLE_TOP
                )
                startActivity(launchIntent)
                AppLogUtils.d("WEICHAT_ENTRY", "bringAppToFront success")
            } else {
                AppLogUtils.e("WEICHAT_ENTRY", "bringAppToFront failed: launchIntent is null")
            }
        } catch (t: Throwable) {
            AppLogUtils.e("WEICHAT_ENTRY", "bringAppToFront exception", t)
        }
    }

    private companion object {
        const val APP_ID = "YOUR_WECHAT_APP_ID"
    }
}
