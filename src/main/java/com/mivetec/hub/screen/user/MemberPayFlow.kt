/*
 * Runs a membership purchase: it creates a server order, reads the pay parameters from its
 * payload, then hands off to the WeChat, Alipay or PayPal flow in PaymentSdkHelper. WeChat and
 * Alipay report back through SDK callbacks, while PayPal is confirmed by polling capture and order
 * detail. On a confirmed success, queryOrderDetailAfterPaySuccess launches a separate coroutine on
 * the given scope that refetches the order and the user and writes the result into the shared user
 * state. payLoading is driven only on the Alipay path; orderSyncLoading covers PayPal polling and
 * the post-success sync.
 */
package com.mivetec.hub.screen.user

import android.app.Activity
import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import com.google.gson.Gson
import com.mivetec.hub.log.AppLogUtils
import com.mivetec.hub.model.User
import com.mivetec.hub.model.UserStore
import com.mivetec.hub.network.Service
import com.mivetec.hub.utils.PayResultStatus
import com.mivetec.hub.utils.PaymentSdkHelper
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

private const val TAG = "MemberPayUI"

/**
 * All user-facing texts come in as parameters. For WeChat and Alipay this returns once the SDK is
 * started and the outcome arrives later in a callback; for PayPal it suspends through the whole
 * polling loop.
 */
internal suspend fun startMemberPay(
    model: MemberPlanUiModel,
    method: PayMethod,
    context: Context,
    createOrderFailedText: String,
    waitOrderApiText: String,
    payParamMissingText: String,
    payStartFailedText: String,
    payPalRedirectingText: String,
    payPalPollTimeoutText: String,
    payLoading: MutableState<Boolean>,
    paySuccessText: String,
    payCancelledText: String,
    payPendingText: String,
    payFailedText: String,
    scope: CoroutineScope,
    orderSyncLoading: MutableState<Boolean>,
    user: MutableState<User?>
) {
    // Only Alipay raises payLoading here, so every Alipay exit below must lower it again, either
    // in an early-return branch or in the SDK callback.
    if (method == PayMethod.ALIPAY) {
        payLoading.value = true
        yieldPayLoadingFrame()
    }
    // The when is exhaustive, so a new PayMethod value will not compile until it is given an API
    // name.
    val paymentMethodApi = when (method) {
        PayMethod.WECHAT -> "wechat"
        PayMethod.ALIPAY -> "alipay"
        PayMethod.PAYPAL -> "paypal"
    }
    AppLogUtils.d(
        TAG,
        "onPay click: method=$paymentMethodApi plan=${model.name} productId=${model.productId} amount=${model.bottomPriceText}"
    )
    val params = mapOf(
        "product_type" to "membership",
        "product_id" to model.productId,
        "payment_method" to paymentMethodApi
    )
    val responseBody = Service.createOrder(context, Gson().toJson(params))
    // orderNo is parsed before the code check, so on a failed request it may be null and is only
    // logged.
    val orderNo = parseOrderNoFromCreateOrderData(responseBody.data)
    AppLogUtils.d(
        TAG,
        "createOrder done: code=${responseBody.code} msg=${responseBody.msg} orderNo=$orderNo"
    )
    // Order creation accepts exactly 200, unlike the PayPal capture check below, which uses
    // isApiSuccessCode.
    if (responseBody.code != 200) {
        if (method == PayMethod.ALIPAY) payLoading.value = false
        Toast.makeText(context, "$createOrderFailedText: ${responseBody.msg}", Toast.LENGTH_SHORT).show()
        return
    }
    val payload = extractOrderPayload(responseBody.data)
    AppLogUtils.d(TAG, "payload parsed: keys=${payload.keys} raw=$payload")
    // An empty payload means no pay parameters came back, so no SDK is started.
    if (payload.isEmpty()) {
        if (method == PayMethod.ALIPAY) payLoading.value = false
        Toast.makeText(context, waitOrderApiText, Toast.LENGTH_SHORT).show()
        return
    }
    when (method) {
        PayMethod.WECHAT -> {
            val order = extractWeChatOrder(payload)
            if (order == null) {
                AppLogUtils.e(TAG, "wechat params missing from payload keys=${payload.keys}")
                Toast.makeText(context, payParamMissingText, Toast.LENGTH_SHORT).show()
                return
            }
            AppLogUtils.d(
                TAG,
                "startWeChatPay: appId=${order.appId} prepayId=${order.prepayId.take(16)} nonce=${order.nonceStr.take(12)} ts=${order.timeStamp}"
            )
            // The callback turns the status into a toast, and FAILED prefers the SDK message over
            // the generic text. Only SUCCESS starts the order and user sync; PENDING just shows
            // its text and nothing polls afterwards.
            val started = PaymentSdkHelper.startWeChatPay(context, order) { result ->
                AppLogUtils.d(
                    TAG,
                    "wechat callback: status=${result.status} code=${result.code} msg=${result.message}"
                )
                val msg = when (result.status) {
                    PayResultStatus.SUCCESS -> paySuccessText
                    PayResultStatus.CANCEL -> payCancelledText
                    PayResultStatus.PENDING -> payPendingText
                    PayResultStatus.FAILED -> result.message ?: payFailedText
                }
                Toast.makeText(context, msg, Toast.LENGTH_SHORT).show()
                if (result.status == PayResultStatus.SUCCESS) {
                    queryOrderDetailAfterPaySuccess(
                        scope,
                        context,
                        orderNo,
                        orderSyncLoading,
                        user
                    )
                }
            }
            if (!started) {
                Toast.makeText(context, payStartFailedText, Toast.LENGTH_SHORT).show()
            }
        }
        PayMethod.ALIPAY -> {
            val order = extractAliPayOrder(payload)
            // The Alipay SDK call needs an Activity, so a plain Context ends the flow here just
            // like missing order parameters.
            val activity = context as? Activity
            if (activity == null || order == null) {
                AppLogUtils.e(
                    TAG,
                    "alipay params missing: activity=${activity != null} order=${order != null}"
                )
                payLoading.value = false
                Toast.makeText(context, payParamMissingText, Toast.LENGTH_SHORT).show()
                return
            }
            AppLogUtils.d(
                TAG,
                "startAliPay: orderInfoLength=${order.orderInfo.length} preview=${order.orderInfo.take(48)}"
            )
            yieldPayLoadingFrame()
            // The return value of startAliPay is not checked, and payLoading is cleared first in
            // the callback so the loading state ends whatever the status.
            PaymentSdkHelper.startAliPay(activity, order) { result ->
                payLoading.value = false
                AppLogUtils.d(
                    TAG,
                    "alipay callback: status=${result.status} code=${result.code} msg=${result.message}"
                )
                val msg = when (result.status) {
                    PayResultStatus.SUCCESS -> paySuccessText
                    PayResultStatus.CANCEL -> payCancelledText
                    PayResultStatus.PENDING -> payPendingText
                    PayResultStatus.FAILED -> result.message ?: payFailedText
                }
                Toast.makeText(context, msg, Toast.LENGTH_SHORT).show()
                if (result.status == PayResultStatus.SUCCESS) {
                    queryOrderDetailAfterPaySuccess(
                        scope,
                        context,
                        orderNo,
                        orderSyncLoading,
                        user
                    )
                }
            }
        }
        PayMethod.PAYPAL -> {
            val order = extractPayPalOrder(payload)
            if (order == null) {
                AppLogUtils.e(TAG, "paypal params missing from payload keys=${payload.keys}")
                Toast.makeText(context, payParamMissingText, Toast.LENGTH_SHORT).show()
                return
            }
            val started = PaymentSdkHelper.startPayPal(context, order)
            if (!started) {
                Toast.makeText(context, payStartFailedText, Toast.LENGTH_SHORT).show()
                return
            }
            // PayPal 跳转后异步轮询确认支付结果。
            Toast.makeText(context, payPalRedirectingText, Toast.LENGTH_SHORT).show()
            // Without an order number neither capture nor detail can be queried, so the user sees
            // the timeout text at once instead of waiting.
            if (orderNo.isNullOrBlank()) {
                AppLogUtils.w(TAG, "paypal started but order_no missing, skip polling")
                Toast.makeText(context, payPalPollTimeoutText, Toast.LENGTH_SHORT).show()
                return
            }
            val paypalOrderId = order.paypalOrderId
            // orderSyncLoading stays true for the whole loop; the finally clears it even if a
            // request throws or the coroutine is cancelled.
            orderSyncLoading.value = true
            try {
                var success = false
                // 30 rounds, each waiting 2000 ms before it checks, give at least 60 seconds
                // before the timeout toast. The first check also waits, which leaves time for the
                // PayPal redirect.
                for (index in 0 until 30) {
                    delay(2000)
                    var done = false
                    // 优先走 capture，未成功再轮询 getOrderDetail。
                    if (!paypalOrderId.isNullOrBlank()) {
                        // Capture runs only when the payload held a PayPal order id, and it counts
                        // only if the API code is a success and the data reports the order as
                        // paid; done then skips the detail request for this round.
                        val captureResponse =
                            withContext(Dispatchers.IO) { capturePayPalResult(context, orderNo, paypalOrderId) }
                        val captureStatus = parseOrderStatusFromDetailData(captureResponse.data)
                        val capturePaid = isOrderPaidFromDetailData(captureResponse.data)
                        AppLogUtils.d(
                            TAG,
                            "paypal capture[vipRenew] round=${index + 1} code=${captureResponse.code} status=$captureStatus paid=$capturePaid"
                        )
                        if (isApiSuccessCode(captureResponse.code) && capturePaid) {
                            success = true
                            done = true
                            queryOrderDetailAfterPaySuccess(
                                scope,
                                context,
                                orderNo,
                                orderSyncLoading,
                                user
                            )
                        }
                    }
                    // Fallback check for the same round. For example, if capture returns a success
                    // code but paid=false, the order detail is fetched, and it counts only when
                    // its code is exactly 200 and paid is true.
                    if (!done) {
                        val detail = withContext(Dispatchers.IO) { fetchOrderDetail(context, orderNo) }
                        val status = parseOrderStatusFromDetailData(detail.data)
                        val paid = isOrderPaidFromDetailData(detail.data)
                        AppLogUtils.d(
                            TAG,
                            "paypal polling[vipRenew] round=${index + 1} code=${detail.code} status=$status paid=$paid"
                        )
                        if (detail.code == 200 && paid) {
                            success = true
                            queryOrderDetailAfterPaySuccess(
                                scope,
                                context,
                                orderNo,
                                orderSyncLoading,
                                user
                            )
                        }
                    }
                    // Stopping at the first success means the post-pay sync is launched once per
                    // purchase.
                    if (success) break
                }
                if (!success) {
                    Toast.makeText(context, payPalPollTimeoutText, Toast.LENGTH_SHORT).show()
                }
            } finally {
                orderSyncLoading.value = false
            }
        }
    }
}

/**
 * Fire-and-forget: it returns at once and the work runs in a new coroutine on scope, so callers in
 * SDK callbacks do not suspend. orderNo may be null, which is why the detail result below is
 * handled as nullable.
 */
private fun queryOrderDetailAfterPaySuccess(
    scope: CoroutineScope,
    context: Context,
    orderNo: String?,
    orderSyncLoading: MutableState<Boolean>,
    user: MutableState<User?>
) {
    scope.launch {
        // The expiry stored before the sync is read only so the log can be compared with the
        // refreshed value.
        val localBeforeExpire = UserStore.getUser(context)?.vip_expire_at
        AppLogUtils.d(
            TAG,
            "paySuccessSync[vipRenew] start orderNo=$orderNo localBeforeExpire=$localBeforeExpire"
        )
        orderSyncLoading.value = true
        yieldPayLoadingFrame()
        try {
            // The order detail is fetched and logged only; the UI update below depends solely on
            // the refreshed user.
            val detail = withContext(Dispatchers.IO) { fetchOrderDetailIfPresent(orderNo, context) }
            val status = parseOrderStatusFromDetailData(detail?.data)
            AppLogUtils.d(
                TAG,
                "after pay getOrderDetail: code=${detail?.code} msg=${detail?.msg} status=$status data=${detail?.data}"
            )
            val refreshed = withContext(Dispatchers.IO) { fetchRefreshedUser(context) }
            // The user state is written on the main dispatcher, after both network calls have
            // finished on IO.
            withContext(Dispatchers.Main) {
                updateVipUiAfterPay(refreshed, context, user)
            }
        } finally {
            // Cleared in finally so the sync indicator ends even when a fetch throws or the scope
            // is cancelled.
            orderSyncLoading.value = false
        }
    }
}
