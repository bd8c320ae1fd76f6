/*
 * Runs a membership purchase: it creates an order on the server for the selected plan and payment
 * method, pulls a payload out of the response, and hands that payload to the WeChat, Alipay or
 * PayPal starter in PaymentSdkHelper. WeChat and Alipay report back through callbacks that toast
 * the outcome and, on success, launch a background sync on the caller's scope that refreshes
 * userState. PayPal has no callback here, so run keeps suspending and polls the order every two
 * seconds for up to thirty rounds while orderSyncLoading is shown. Only Alipay uses payLoading:
 * its early returns clear it, and otherwise the SDK callback does.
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

/**
 * 会员支付流程：创建订单后按微信 / 支付宝 / PayPal 分别拉起支付。
 */
internal class MemberPayFlow(
    private val method: PayMethod,
    private val selectedPlan: MemberPlanUiModel,
    private val context: Context,
    private val createOrderFailedText: String,
    private val waitOrderApiText: String,
    private val payParamMissingText: String,
    private val payStartFailedText: String,
    private val payPalRedirectingText: String,
    private val payPalPollTimeoutText: String,
    private val payLoading: MutableState<Boolean>,
    private val paySuccessText: String,
    private val payCancelledText: String,
    private val payPendingText: String,
    private val payFailedText: String,
    private val scope: CoroutineScope,
    private val orderSyncLoading: MutableState<Boolean>,
    private val userState: MutableState<User>,
) {
    /**
     * 支付主流程；仅支付宝在 SDK 回调前保持 payLoading。
     */
    suspend fun run() {
        // payLoading is raised before the order request so the Alipay spinner shows during the
        // network call; the WeChat and PayPal paths never touch it.
        if (method == PayMethod.ALIPAY) payLoading.value = true
        if (method == PayMethod.ALIPAY) yieldPayLoadingFrame()
        // The same lowercase string is sent as payment_method and written to the logs.
        val payMethodText = when (method) {
            PayMethod.WECHAT -> "wechat"
            PayMethod.ALIPAY -> "alipay"
            PayMethod.PAYPAL -> "paypal"
        }
        AppLogUtils.d("MemberPayUI", "onPay click: method=$payMethodText plan=${selectedPlan.name} productId=${selectedPlan.productId} amount=${selectedPlan.bottomPriceText}")
        // The request body is a three-entry map serialised by Gson; the call suspends on the
        // caller's dispatcher.
        val body = Service.createOrder(
            context,
            Gson().toJson(
                mapOf(
                    "product_type" to "membership",
                    "product_id" to selectedPlan.productId,
                    "payment_method" to payMethodText,
                ),
            ),
        )
        // The order number is parsed before the code check so it appears in the log even for a
        // failed order; it may be null and is passed on as nullable.
        val orderNo = parseOrderNoFromCreateOrderData(body.data)
        AppLogUtils.d("MemberPayUI", "createOrder done: code=${body.code} msg=${body.msg} orderNo=$orderNo")
        // Only exactly 200 counts as success; any other code toasts the failure text with the
        // server msg appended.
        if (body.code != 200) {
            if (method == PayMethod.ALIPAY) payLoading.value = false
            Toast.makeText(context, "$createOrderFailedText: ${body.msg}", Toast.LENGTH_SHORT).show()
            return
        }
        val payload = extractOrderPayload(body.data)
        AppLogUtils.d("MemberPayUI", "payload parsed: keys=${payload.keys} raw=$payload")
        // An empty payload stops the flow with waitOrderApiText before any SDK is started.
        if (payload.isEmpty()) {
            if (method == PayMethod.ALIPAY) payLoading.value = false
            Toast.makeText(context, waitOrderApiText, Toast.LENGTH_SHORT).show()
            return
        }

        when (method) {
            PayMethod.WECHAT -> {
                // A null result means the payload lacked the WeChat fields; there is no payLoading
                // to reset because this path never set it.
                val wechatOrder = extractWeChatOrder(payload)
                if (wechatOrder == null) {
                    AppLogUtils.e("MemberPayUI", "wechat params missing from payload keys=${payload.keys}")
                    Toast.makeText(context, payParamMissingText, Toast.LENGTH_SHORT).show()
                    return
                }

                // take(n) returns the whole string when it is shorter than n, so short IDs are
                // logged unchanged.
                AppLogUtils.d(
                    "MemberPayUI",
                    "startWeChatPay: appId=${wechatOrder.appId} prepayId=${wechatOrder.prepayId.take(16)} nonce=${wechatOrder.nonceStr.take(12)} ts=${wechatOrder.timeStamp}",
                )
                // startWeChatPay returns whether the app could be launched; the outcome arrives
                // later through the callback.
                val started = PaymentSdkHelper.startWeChatPay(
                    context = context,
                    order = wechatOrder,
                    callback = { payResult ->
                        AppLogUtils.d(
                            "MemberPayUI",
                            "wechat callback: status=${payResult.status} code=${payResult.code} msg=${payResult.message}",
                        )
                        val message = when (payResult.status) {
                            PayResultStatus.SUCCESS -> paySuccessText
                            PayResultStatus.CANCEL -> payCancelledText
                            PayResultStatus.PENDING -> payPendingText
                            // FAILED shows the SDK's own message when there is one, else the
                            // generic failure text.
                            PayResultStatus.FAILED -> payResult.message ?: payFailedText
                        }
                        Toast.makeText(context, message, Toast.LENGTH_SHORT).show()
                        if (payResult.status == PayResultStatus.SUCCESS) {
                            // The sync is launched on scope and not awaited, so the callback
                            // returns at once.
                            queryOrderDetailAfterPaySuccess(
                                scope = scope,
                                context = context,
                                orderNo = orderNo,
                                orderSyncLoading = orderSyncLoading,
                                userState = userState,
                            )
                        }
                    },
                )
                if (!started) Toast.makeText(context, payStartFailedText, Toast.LENGTH_SHORT).show()
            }

            PayMethod.ALIPAY -> {
                val aliOrder = extractAliPayOrder(payload)
                // Alipay needs an Activity; a context that is not one fails the safe cast and is
                // handled like missing parameters.
                val activity = context as? Activity
                if (activity == null || aliOrder == null) {
                    AppLogUtils.e(
                        "MemberPayUI",
                        "alipay params missing: activity=${activity != null} order=${aliOrder != null}",
                    )
                    payLoading.value = false
                    Toast.makeText(context, payParamMissingText, Toast.LENGTH_SHORT).show()
                    return
                }
                AppLogUtils.d(
                    "MemberPayUI",
                    "startAliPay: orderInfoLength=${aliOrder.orderInfo.length} preview=${aliOrder.orderInfo.take(48)}",
                )
                yieldPayLoadingFrame()
                // The return value is ignored, and the callback clears payLoading first, before
                // logging or toasting.
                PaymentSdkHelper.startAliPay(
                    activity = activity,
                    order = aliOrder,
                    callback = { payResult ->
                        payLoading.value = false
                        AppLogUtils.d(
                            "MemberPayUI",
                            "alipay callback: status=${payResult.status} code=${payResult.code} msg=${payResult.message}",
                        )
                        val message = when (payResult.status) {
                            PayResultStatus.SUCCESS -> paySuccessText
                            PayResultStatus.CANCEL -> payCancelledText
                            PayResultStatus.PENDING -> payPendingText
                            PayResultStatus.FAILED -> payResult.message ?: payFailedText
                        }
                        Toast.makeText(context, message, Toast.LENGTH_SHORT).show()
                        if (payResult.status == PayResultStatus.SUCCESS) {
                            queryOrderDetailAfterPaySuccess(
                                scope = scope,
                                context = context,
                                orderNo = orderNo,
                                orderSyncLoading = orderSyncLoading,
                                userState = userState,
                            )
                        }
                    },
                )
            }

            PayMethod.PAYPAL -> {
                val paypalOrder = extractPayPalOrder(payload)
                if (paypalOrder == null) {
                    AppLogUtils.e("MemberPayUI", "paypal params missing from payload keys=${payload.keys}")
                    Toast.makeText(context, payParamMissingText, Toast.LENGTH_SHORT).show()
                    return
                }

                // startPayPal only reports whether it launched, so payment completion is detected
                // by the polling below.
                val started = PaymentSdkHelper.startPayPal(context = context, order = paypalOrder)
                if (!started) {
                    Toast.makeText(context, payStartFailedText, Toast.LENGTH_SHORT).show()
                    return
                }

                Toast.makeText(context, payPalRedirectingText, Toast.LENGTH_SHORT).show()

                // Polling is keyed by orderNo; when it is null or blank, polling is skipped and
                // the timeout text is shown at once.
                if (!orderNo.isNullOrBlank()) {
                    val paypalOrderId = paypalOrder.paypalOrderId
                    // Raised before the loop and cleared in finally, so the flag also drops if the
                    // coroutine is cancelled during delay.
                    orderSyncLoading.value = true
                    var success = false
                    try {
                        // repeat cannot break, so after success the remaining rounds return before
                        // the delay and finish at once. Example: payment confirmed in round 3 lets
                        // rounds 4 to 30 end instantly. Without success, 30 rounds of 2000 ms give
                        // about 60 s of waiting plus request time.
                        repeat(30) { round ->
                            // 已确认支付成功后不再继续轮询
                            if (success) return@repeat
                            delay(2000)
                            var done = false
                            // Capture is attempted only when the PayPal order id exists; otherwise
                            // every round goes straight to the order-detail query.
                            if (!paypalOrderId.isNullOrBlank()) {
                                // Network calls run on the IO dispatcher so the waiting
                                // coroutine's own thread is not blocked.
                                val captureResult = withContext(Dispatchers.IO) {
                                    captureOrderResult(context, orderNo, paypalOrderId)
                                }
                                val captureStatus = parseOrderStatusFromDetailData(captureResult.data)
                                val captureIsPaid = isOrderPaidFromDetailData(captureResult.data)
                                AppLogUtils.d(
                                    "MemberPayUI",
                                    "paypal capture[nonVip] round=${round + 1} code=${captureResult.code} status=$captureStatus paid=$captureIsPaid",
                                )
                                // Capture success uses isApiSuccessCode together with the paid
                                // flag; done then skips the detail query in the same round.
                                if (isApiSuccessCode(captureResult.code) && captureIsPaid) {
                                    queryOrderDetailAfterPaySuccess(
                                        scope = scope,
                                        context = context,
                                        orderNo = orderNo,
                                        orderSyncLoading = orderSyncLoading,
                                        userState = userState,
                                    )
                                    success = true
                                    done = true
                                }
                            }
                            // The fallback runs when capture was skipped or did not yet report the
                            // order as paid.
                            if (!done) {
                                val detail = withContext(Dispatchers.IO) { pollOrderDetail(context, orderNo) }
                                val detailStatus = parseOrderStatusFromDetailData(detail.data)
                                val detailIsPaid = isOrderPaidFromDetailData(detail.data)
                                AppLogUtils.d(
                                    "MemberPayUI",
                                    "paypal polling[nonVip] round=${round + 1} code=${detail.code} status=$detailStatus paid=$detailIsPaid",
                                )
                                // Unlike the capture check, this check requires a code of exactly
                                // 200.
                                if (detail.code == 200 && detailIsPaid) {
                                    queryOrderDetailAfterPaySuccess(
                                        scope = scope,
                                        context = context,
                                        orderNo = orderNo,
                                        orderSyncLoading = orderSyncLoading,
                                        userState = userState,
                                    )
                                    success = true
                                }
                            }
                        }
                        // The timeout toast appears only if none of the 30 rounds confirmed
                        // payment.
                        if (!success) {
                            Toast.makeText(context, payPalPollTimeoutText, Toast.LENGTH_SHORT).show()
                        }
                    } finally {
                        // orderSyncLoading is reset here whether the loop succeeded, timed out or
                        // threw.
                        orderSyncLoading.value = false
                    }
                } else {
                    AppLogUtils.w("MemberPayUI", "paypal started but order_no missing, skip polling")
                    Toast.makeText(context, payPalPollTimeoutText, Toast.LENGTH_SHORT).show()
                }
            }
        }
    }

    /**
     * Starts a fire-and-forget sync on scope. It logs the locally stored vip_expire_at and fetches
     * the order detail on IO only for logging, then fetches the refreshed user on IO and applies
     * it on Main. Every call site passes this class's own fields, so the parameters shadow them
     * with the same values.
     */
    private fun queryOrderDetailAfterPaySuccess(
        scope: CoroutineScope,
        context: Context,
        orderNo: String?,
        orderSyncLoading: MutableState<Boolean>,
        userState: MutableState<User>,
    ) {
        scope.launch {
            // The locally stored expiry is read only for the log line, to compare with the state
            // after the refresh.
            val localBeforeExpire = UserStore.getUser(context)?.vip_expire_at
            AppLogUtils.d("MemberPayUI", "paySuccessSync[nonVip] start orderNo=$orderNo localBeforeExpire=$localBeforeExpire")
            orderSyncLoading.value = true
            yieldPayLoadingFrame()
            try {
                val bodyResp = withContext(Dispatchers.IO) {
                    fetchOrderDetail(orderNo, context)
                }
                // The parsed status is only logged, and safe calls keep a null response from
                // stopping the flow; the user refresh below runs whatever the order detail says.
                val status = parseOrderStatusFromDetailData(bodyResp?.data)
                AppLogUtils.d(
                    "MemberPayUI",
                    "after pay getOrderDetail: code=${bodyResp?.code} msg=${bodyResp?.msg} status=$status data=${bodyResp?.data}",
                )
                val response = withContext(Dispatchers.IO) {
                    fetchRefreshedUser(context)
                }
                // The refreshed user is applied on Main because it writes the Compose state in
                // userState.
                withContext(Dispatchers.Main) {
                    applyRefreshedUser(response, context, userState)
                }
            } finally {
                // The flag is cleared even when a fetch throws; the exception then propagates to
                // scope.
                orderSyncLoading.value = false
            }
        }
    }
}
