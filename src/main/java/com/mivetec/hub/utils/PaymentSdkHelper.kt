/*
 * Starts WeChat, Alipay and PayPal payments and turns each provider's outcome into a PayResult.
 * For WeChat, a non-exported receiver is registered before the PayReq is sent. When its broadcast
 * arrives, the receiver maps errCode, unregisters itself and then calls onResult. Alipay's payV2
 * is called by reflection on an IO coroutine, its result map is parsed, and the callback runs on
 * Main. The only shared state is the single receiver slot, so only one WeChat payment can be
 * awaited at a time.
 */
package com.mivetec.hub.utils

import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.Uri

import androidx.core.content.ContextCompat

import com.mivetec.hub.MyApp
import com.mivetec.hub.R
import com.mivetec.hub.log.AppLogUtils
import com.tencent.mm.opensdk.modelpay.PayReq
import com.tencent.mm.opensdk.openapi.IWXAPI
import com.tencent.mm.opensdk.openapi.WXAPIFactory

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

object PaymentSdkHelper {

    /**
     * The receiver reacts only to broadcasts with this action, which carry the errCode and errStr
     * extras.
     */
    private const val ACTION_WECHAT_PAY_RESULT = "com.mivetec.hub.WECHAT_PAY_RESULT"
    private const val TAG = "PaymentSdkHelper"
    /**
     * Holds at most one receiver, so starting a new WeChat payment drops the callback of any
     * payment still pending.
     */
    private var weChatPayReceiver: BroadcastReceiver? = null

    /**
     * Returns true only when sendReq hands the request to WeChat, and the result then arrives
     * later by broadcast. On false, onResult has already been called with FAILED.
     */
    fun startWeChatPay(context: Context, order: WeChatPayOrder, onResult: (PayResult) -> Unit): Boolean {
        return try {
            AppLogUtils.d(
                TAG,
                "startWeChatPay request: appId=${order.appId}, partnerId=${order.partnerId}, prepayId=${order.prepayId.take(16)}, ts=${order.timeStamp}"
            )
            val appContext = context.applicationContext
            // The texts are resolved now because the receiver later runs against the application
            // context and maps codes to these captured strings.
            val successText = context.getString(R.string.member_pay_success)
            val cancelledText = context.getString(R.string.member_pay_cancelled)
            val failedText = context.getString(R.string.member_pay_failed)
            // The receiver is registered before sendReq so that a result broadcast sent soon after
            // launch is not missed.
            registerWeChatPayReceiver(appContext, successText, cancelledText, failedText, onResult)
            val api: IWXAPI = WXAPIFactory.createWXAPI(context.applicationContext, order.appId, true)
            api.registerApp(order.appId)
            // If WeChat is not installed, the receiver is removed first so that a leftover
            // callback cannot fire after this failure is reported.
            if (!api.isWXAppInstalled) {
                unregisterWeChatPayReceiver(context.applicationContext)
                onResult(
                    PayResult(
                        status = PayResultStatus.FAILED,
                        message = context.getString(R.string.member_pay_start_failed)
                    )
                )
                return false
            }
            val req = PayReq().apply {
                appId = order.appId
                partnerId = order.partnerId
                prepayId = order.prepayId
                nonceStr = order.nonceStr
                timeStamp = order.timeStamp
                packageValue = order.packageValue
                sign = order.sign
            }
            // also passes sendReq's boolean through as the method's return value while still
            // handling the false case.
            api.sendReq(req).also { started ->
                AppLogUtils.d(TAG, "startWeChatPay sendReq=$started")
                if (!started) {
                    unregisterWeChatPayReceiver(context.applicationContext)
                    onResult(
                        PayResult(
                            status = PayResultStatus.FAILED,
                            message = context.getString(R.string.member_pay_start_failed)
                        )
                    )
                }
            }
        } catch (error: Throwable) {
            unregisterWeChatPayReceiver(context.applicationContext)
            AppLogUtils.e(TAG, "startWeChatPay failed", error)
            onResult(PayResult(status = PayResultStatus.FAILED, message = error.localizedMessage))
            false
        }
    }

    fun startAliPay(activity: Activity, order: AliPayOrder, onResult: (PayResult) -> Unit) {
        AppLogUtils.d(
            TAG,
            "startAliPay request: orderInfoLength=${order.orderInfo.length}, preview=${order.orderInfo.take(48)}"
        )
        // The reflective payV2 call waits for its result, so it runs off the main thread.
        CoroutineScope(Dispatchers.IO).launch {
            val result = try {
                val payResult = invokeAliPayByReflection(activity, order.orderInfo)
                parseAliPayResult(payResult)
            } catch (error: Throwable) {
                AppLogUtils.e(TAG, "startAliPay failed", error)
                PayResult(
                    status = PayResultStatus.FAILED,
                    message = error.localizedMessage
                )
            }
            // Both the parsed result and the error result are delivered on Main, so onResult may
            // touch UI.
            withContext(Dispatchers.Main) {
                onResult(result)
            }
        }
    }

    /**
     * Only reports whether the checkout URL could be opened and gives no payment outcome.
     */
    fun startPayPal(context: Context, order: PayPalPayOrder): Boolean {
        return try {
            AppLogUtils.d(TAG, "startPayPal openUrl=${order.checkoutUrl.take(160)}")
            val intent = Intent(Intent.ACTION_VIEW, Uri.parse(order.checkoutUrl)).apply {
                // NEW_TASK lets this start an activity even when context is not an Activity, for
                // example the application context.
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }
            context.startActivity(intent)
            true
        } catch (error: Throwable) {
            AppLogUtils.e(TAG, "startPayPal failed", error)
            false
        }
    }

    private fun registerWeChatPayReceiver(
        context: Context,
        successText: String,
        cancelledText: String,
        failedText: String,
        onResult: (PayResult) -> Unit
    ) {
        // Clearing the previous receiver first keeps at most one registered, and its callback will
        // never be invoked.
        unregisterWeChatPayReceiver(context)
        val receiver = object : BroadcastReceiver() {
            override fun onReceive(ctx: Context?, intent: Intent?) {
                if (ctx == null || intent == null) return
                if (intent.action != ACTION_WECHAT_PAY_RESULT) return
                // Int.MIN_VALUE marks a missing extra, which falls to the else branch as FAILED
                // with code "-2147483648".
                val errCode = intent.getIntExtra("errCode", Int.MIN_VALUE)
                val errStr = intent.getStringExtra("errStr")
                // For example, errCode -2 gives CANCEL with cancelledText, while errCode -1 with
                // no errStr gives FAILED with failedText.
                val result = when (errCode) {
                    0 -> PayResult(
                        status = PayResultStatus.SUCCESS,
                        code = errCode.toString(),
                        message = successText
                    )
                    -2 -> PayResult(
                        status = PayResultStatus.CANCEL,
                        code = errCode.toString(),
                        message = cancelledText
                    )
                    else -> PayResult(
                        status = PayResultStatus.FAILED,
                        code = errCode.toString(),
                        message = errStr ?: failedText
                    )
                }
                AppLogUtils.d(
                    TAG,
                    "wechat broadcast callback: errCode=$errCode errStr=$errStr mappedStatus=${result.status}"
                )
                // Unregistering before the callback ensures this receiver delivers at most one
                // result.
                unregisterWeChatPayReceiver(context)
                onResult(result)
            }
        }
        // RECEIVER_NOT_EXPORTED lets only broadcasts from this app reach the receiver.
        ContextCompat.registerReceiver(
            context,
            receiver,
            IntentFilter(ACTION_WECHAT_PAY_RESULT),
            ContextCompat.RECEIVER_NOT_EXPORTED
        )
        weChatPayReceiver = receiver
    }

    private fun unregisterWeChatPayReceiver(context: Context) {
        val receiver = weChatPayReceiver ?: return
        // runCatching ignores an exception if the receiver is already unregistered, and the slot
        // is cleared either way.
        runCatching {
            context.unregisterReceiver(receiver)
        }
        weChatPayReceiver = null
    }

    // The Alipay SDK is reached through reflection, so it need not be on the compile classpath.
    private fun invokeAliPayByReflection(activity: Activity, orderInfo: String): Map<String, String> {
        // A missing class or method throws here, and startAliPay's catch turns that into FAILED
        // with the exception message.
        val payTaskClass = Class.forName("com.alipay.sdk.app.PayTask")
        val payTask = payTaskClass
            .getConstructor(Activity::class.java)
            .newInstance(activity)
        val method = payTaskClass.getMethod(
            "payV2",
            String::class.java,
            Boolean::class.javaPrimitiveType
        )
        // The second argument passes true to payV2's boolean parameter, and any non-Map return is
        // rejected with IllegalStateException.
        val raw = method.invoke(payTask, orderInfo, true) as? Map<*, *>
            ?: throw IllegalStateException("alipay payV2 result is invalid")
        // Only the map itself is cast, not each key and value.
        @Suppress("UNCHECKED_CAST")
        return raw as Map<String, String>
    }

    private fun parseAliPayResult(map: Map<String, String>): PayResult {
        val status = map["resultStatus"].orEmpty()
        val memo = map["memo"].orEmpty()
        val raw = map["result"].orEmpty()
        AppLogUtils.d(
            TAG,
            "alipay callback raw: resultStatus=$status memo=$memo rawPreview=${raw.take(80)}"
        )
        // Maps "9000" to SUCCESS, "8000" to PENDING and "6001" to CANCEL; any other code,
        // including a missing resultStatus, gives FAILED with memo, or the default text when memo
        // is blank.
        return when (status) {
            "9000" -> PayResult(
                status = PayResultStatus.SUCCESS,
                code = status,
                message = MyApp.instance.getString(R.string.member_pay_success),
                raw = raw
            )
            "8000" -> PayResult(
                status = PayResultStatus.PENDING,
                code = status,
                message = MyApp.instance.getString(R.string.member_pay_pending),
                raw = raw
            )
            "6001" -> PayResult(
                status = PayResultStatus.CANCEL,
                code = status,
                message = MyApp.instance.getString(R.string.member_pay_cancelled),
                raw = raw
            )
            else -> PayResult(
                status = PayResultStatus.FAILED,
                code = status,
                message = memo.ifBlank { MyApp.instance.getString(R.string.member_pay_failed) },
                raw = raw
            )
        }
    }
}
