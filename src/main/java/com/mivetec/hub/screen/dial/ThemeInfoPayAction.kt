/*
 * Runs a watch-face purchase through WeChat, Alipay or PayPal. It builds a create-order request
 * from the product id and posts it with Service.createOrder, then pulls a channel-specific order
 * out of the response and hands it to PaymentSdkHelper. WeChat and Alipay report back through SDK
 * callbacks, while PayPal is followed inside execute by polling capture and order-detail calls.
 * Every success path funnels into runWatchFacePaySuccessChain, which re-fetches the order on the
 * given scope and then runs the follow-up step on the main thread. payLoadingState drives the
 * Alipay spinner, and orderSyncLoadingState covers PayPal polling and the post-success fetch.
 */
package com.mivetec.hub.screen.dial

import android.app.Activity
import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.google.gson.Gson
import com.mivetec.hub.log.AppLogUtils
import com.mivetec.hub.model.cloud.DialData
import com.mivetec.hub.network.Service
import com.mivetec.hub.screen.user.PayMethod
import com.mivetec.hub.screen.user.anyToMap
import com.mivetec.hub.screen.user.extractAliPayOrder
import com.mivetec.hub.screen.user.extractOrderPayload
import com.mivetec.hub.screen.user.extractPayPalOrder
import com.mivetec.hub.screen.user.extractWeChatOrder
import com.mivetec.hub.screen.user.isApiSuccessCode
import com.mivetec.hub.screen.user.isOrderPaidFromDetailData
import com.mivetec.hub.screen.user.parseOrderNoFromCreateOrderData
import com.mivetec.hub.screen.user.parseOrderStatusFromDetailData
import com.mivetec.hub.utils.PayResultStatus
import com.mivetec.hub.utils.PaymentSdkHelper
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * One instance serves the single PayMethod it is built with, so execute handles exactly one
 * channel per object. The texts are shown as Toasts, and the Compose states are written directly
 * so the screen reacts to them. The scope is used only for post-payment work, so that work can
 * outlive the execute call.
 */
internal class ThemeInfoPayAction(
    private val context: Context,
    private val method: PayMethod,
    private val payParamMissingText: String,
    private val createOrderFailedText: String,
    private val waitOrderApiText: String,
    private val payStartFailedText: String,
    private val payPalRedirectingText: String,
    private val payPalPollTimeoutText: String,
    private val paySuccessText: String,
    private val payCancelledText: String,
    private val payPendingText: String,
    private val payFailedText: String,
    private val orderSyncLoadingState: MutableState<Boolean>,
    private val payLoadingState: MutableState<Boolean>,
    private val orderProductIdState: MutableState<Int?>,
    private val detailResolvedItemState: MutableState<DialData?>,
    private val itemState: MutableState<DialData?>,
    private val currentId: State<String>,
    private val viewModel: DialStoreViewModel,
    private val detailAlreadyPaidState: MutableState<Boolean>,
    private val scope: CoroutineScope
) {
    /**
     * Suspends through order creation and, for PayPal, through the whole polling loop. For WeChat
     * and Alipay it returns right after starting the SDK, and their results arrive later in
     * onResult.
     */
    suspend fun execute() {
        val productId = orderProductIdState.value
        // With no product id nothing is sent and no loading state is touched.
        if (productId == null) {
            Toast.makeText(context, payParamMissingText, Toast.LENGTH_SHORT).show()
            AppLogUtils.e("ThemeInfoPay", "orderProductId missing")
            return
        }

        // Only Alipay shows this spinner. The two early returns below and the Alipay branch clear
        // it again, either directly or in its SDK callback.
        if (method == PayMethod.ALIPAY) {
            payLoadingState.value = true
            yieldThemePayLoadingFrame()
        }

        // This string goes into the request as payment_method and is later passed as the channel
        // for the success chain, e.g. PAYPAL gives "paypal".
        val paymentMethod = when (method) {
            PayMethod.WECHAT -> "wechat"
            PayMethod.ALIPAY -> "alipay"
            PayMethod.PAYPAL -> "paypal"
        }
        AppLogUtils.d(
            "ThemeInfoPay",
            "onPay: method=$paymentMethod productId=$productId product_type=watch_face"
        )

        // Produces a body such as
        // {"product_type":"watch_face","product_id":42,"payment_method":"alipay"}, since Gson
        // writes the Int as a JSON number.
        val createOrderJson = Gson().toJson(
            mapOf(
                "product_type" to "watch_face",
                "product_id" to productId,
                "payment_method" to paymentMethod
            )
        )
        val createRes = Service.createOrder(context, createOrderJson)
        // Parsed before the code check and may be null. It is only needed later, for the success
        // chain and for PayPal polling.
        val orderId = parseOrderNoFromCreateOrderData(createRes.data)
        AppLogUtils.d(
            "ThemeInfoPay",
            "createOrder: code=${createRes.code} msg=${createRes.msg} orderId=$orderId dataKeys=${anyToMap(createRes.data).keys}"
        )
        // Order creation must return exactly 200, whereas PayPal capture below is judged by
        // isApiSuccessCode.
        if (createRes.code != 200) {
            if (method == PayMethod.ALIPAY) payLoadingState.value = false
            Toast.makeText(context, "$createOrderFailedText: ${createRes.msg}", Toast.LENGTH_SHORT).show()
            return
        }

        // A successful response without an order payload cannot start any SDK, so the user is told
        // to wait instead.
        val orderPayload = extractOrderPayload(createRes.data)
        if (orderPayload.isEmpty()) {
            if (method == PayMethod.ALIPAY) payLoadingState.value = false
            Toast.makeText(context, waitOrderApiText, Toast.LENGTH_SHORT).show()
            return
        }

        // The dial is captured now, preferring the detail-resolved item. Callbacks and polling use
        // this snapshot even if either state changes while payment is in progress.
        val dial=detailResolvedItemState.value ?:itemState.value

        when (method) {
            PayMethod.WECHAT -> {
                val weChatOrder = extractWeChatOrder(orderPayload)
                if (weChatOrder == null) {
                    Toast.makeText(context, payParamMissingText, Toast.LENGTH_SHORT).show()
                    return
                }
                // WeChat uses no loading state. A false return means the SDK did not start, and no
                // callback is expected.
                val started = PaymentSdkHelper.startWeChatPay(
                    context = context,
                    order = weChatOrder,
                    onResult = { result ->
                        AppLogUtils.d(
                            "ThemeInfoPay",
                            "wechat SDK callback status=${result.status} code=${result.code} msg=${result.message} raw=${result.raw?.take(160)}"
                        )
                        val msg = when (result.status) {
                            PayResultStatus.SUCCESS -> paySuccessText
                            PayResultStatus.CANCEL -> payCancelledText
                            PayResultStatus.PENDING -> payPendingText
                            // A failure shows the SDK's own message when it supplies one,
                            // otherwise the generic failure text.
                            PayResultStatus.FAILED -> result.message ?: payFailedText
                        }
                        Toast.makeText(context, msg, Toast.LENGTH_SHORT).show()
                        if (result.status == PayResultStatus.SUCCESS) {
                            // Only SUCCESS leads to the order re-check and install step. CANCEL
                            // and PENDING end with the Toast alone.
                            runWatchFacePaySuccessChain(
                                orderId = orderId,
                                channel = paymentMethod,
                                context = context,
                                dialPaidFor = dial,
                                from = "wechat"
                            )
                        } else {
                            AppLogUtils.d(
                                "ThemeInfoPay",
                                "wechat: no install sheet (status=${result.status})"
                            )
                        }
                    },
                )
                if (!started) {
                    Toast.makeText(context, payStartFailedText, Toast.LENGTH_SHORT).show()
                }
            }

            PayMethod.ALIPAY -> {
                val aliOrder = extractAliPayOrder(orderPayload)
                // The Alipay SDK call needs an Activity. A non-Activity context, or an order that
                // could not be extracted, falls to the else branch.
                val activity = context as? Activity
                if (activity != null && aliOrder != null) {
                    yieldThemePayLoadingFrame()
                    // The spinner stays on from before order creation until this callback runs.
                    PaymentSdkHelper.startAliPay(
                        activity = activity,
                        order = aliOrder,
                        onResult = { result ->
                            payLoadingState.value = false
                            AppLogUtils.d(
                                "ThemeInfoPay",
                                "alipay SDK callback status=${result.status} code=${result.code} msg=${result.message} raw=${result.raw?.take(160)}"
                            )
                            val msg = when (result.status) {
                                PayResultStatus.SUCCESS -> paySuccessText
                                PayResultStatus.CANCEL -> payCancelledText
                                PayResultStatus.PENDING -> payPendingText
                                PayResultStatus.FAILED -> result.message ?: payFailedText
                            }
                            Toast.makeText(context, msg, Toast.LENGTH_SHORT).show()
                            if (result.status == PayResultStatus.SUCCESS) {
                                runWatchFacePaySuccessChain(
                                    orderId = orderId,
                                    channel = paymentMethod,
                                    context = context,
                                    dialPaidFor = dial,
                                    from = "alipay"
                                )
                            } else {
                                AppLogUtils.d(
                                    "ThemeInfoPay",
                                    "alipay: no install sheet (status=${result.status}, need SUCCESS for sheet)"
                                )
                            }
                        }
                    )
                } else {
                    // Clears the spinner that was raised before order creation, since no callback
                    // will come.
                    payLoadingState.value = false
                    Toast.makeText(context, payParamMissingText, Toast.LENGTH_SHORT).show()
                }
            }

            PayMethod.PAYPAL -> {
                val payPalOrder = extractPayPalOrder(orderPayload)
                if (payPalOrder == null) {
                    Toast.makeText(context, payParamMissingText, Toast.LENGTH_SHORT).show()
                    return
                }
                // PayPal gives no result callback here, so after the hand-off the outcome is
                // learned only by polling the backend.
                val started = PaymentSdkHelper.startPayPal(context, payPalOrder)
                if (!started) {
                    Toast.makeText(context, payStartFailedText, Toast.LENGTH_SHORT).show()
                    return
                }
                Toast.makeText(context, payPalRedirectingText, Toast.LENGTH_SHORT).show()
                // Without an order number there is nothing to poll, so the timeout text is shown
                // at once.
                if (orderId.isNullOrBlank()) {
                    AppLogUtils.w("ThemeInfoPay", "paypal started but order_no missing, skip polling")
                    Toast.makeText(context, payPalPollTimeoutText, Toast.LENGTH_SHORT).show()
                    return
                }

                val payPalOrderId = payPalOrder.paypalOrderId
                // The try/finally clears this flag whether polling ends by payment, by running out
                // of rounds, or by an exception or cancellation.
                orderSyncLoadingState.value = true
                try {
                    // Once isPaid is set, each remaining round returns at its first line without
                    // delaying or calling the network.
                    var isPaid = false
                    // Up to 30 rounds, 2 s apart: try a capture first, then fall back to the order detail.
                    repeat(30) { index ->
                        if (isPaid) return@repeat
                        // The wait comes before each check, so the first check is about 2 s after
                        // the redirect and at most 60 s are spent waiting in total, plus request
                        // time.
                        kotlinx.coroutines.delay(2000)
                        var handledByCapture = false
                        // Capture is tried only when the PayPal order id is known; otherwise each
                        // round goes straight to the order detail.
                        if (!payPalOrderId.isNullOrBlank()) {
                            val captureRes = withContext(Dispatchers.IO) {
                                captureOrderResponse(context, orderId, payPalOrderId)
                            }
                            val statusText = parseOrderStatusFromDetailData(captureRes.data)
                            val paid = isOrderPaidFromDetailData(captureRes.data)
                            AppLogUtils.d(
                                "ThemeInfoPay",
                                "paypal capture[watchface] round=${index + 1} code=${captureRes.code} status=$statusText paid=$paid"
                            )
                            // A capture that succeeds but does not report the order as paid falls
                            // through to the detail check in the same round.
                            if (isApiSuccessCode(captureRes.code) && paid) {
                                handledByCapture = true
                                isPaid = true
                                runWatchFacePaySuccessChain(
                                    orderId = orderId,
                                    channel = paymentMethod,
                                    context = context,
                                    dialPaidFor = dial,
                                    from = "paypal"
                                )
                            }
                        }
                        // Skips the detail fetch for the round in which capture already confirmed
                        // payment.
                        if (handledByCapture) return@repeat
                        val detailRes = withContext(Dispatchers.IO) { fetchOrderDetail(context, orderId) }
                        val statusText = parseOrderStatusFromDetailData(detailRes.data)
                        val paid = isOrderPaidFromDetailData(detailRes.data)
                        AppLogUtils.d(
                            "ThemeInfoPay",
                            "paypal polling[watchface] round=${index + 1} code=${detailRes.code} status=$statusText paid=$paid"
                        )
                        // The detail must return exactly 200 and report the order as paid;
                        // anything else just waits for the next round.
                        if (detailRes.code == 200 && paid) {
                            isPaid = true
                            runWatchFacePaySuccessChain(
                                orderId = orderId,
                                channel = paymentMethod,
                                context = context,
                                dialPaidFor = dial,
                                from = "paypal"
                            )
                        }

                    }
                    // Shown only when all 30 rounds pass without either path confirming payment.
                    if (!isPaid) {
                        Toast.makeText(context, payPalPollTimeoutText, Toast.LENGTH_SHORT).show()
                    }
                } finally {
                    orderSyncLoadingState.value = false
                }
            }
        }
    }

    /**
     * Returns immediately and does its work on the class's scope. It is reached from the WeChat
     * and Alipay SDK callbacks and from inside the PayPal loop, while that loop's own loading flag
     * is still set.
     */
    private fun runWatchFacePaySuccessChain(
        orderId: String?,
        channel: String,
        context: Context,
        dialPaidFor: DialData?,
        from: String,
    ) {
        AppLogUtils.d(
            "ThemeInfoPay",
            "paySuccessChain[$from] start orderId=$orderId channel=$channel"
        )
        scope.launch {
            // The order-sync spinner is shown only for a non-blank order id, e.g. a null id skips
            // it, but the detail fetch below is still called.
            val syncing = orderId?.isNotBlank() == true
            if (syncing) {
                orderSyncLoadingState.value = true
                yieldThemePayLoadingFrame()
            }
            try {
                // The result may be null, which the log handles with safe calls. It is only logged
                // and never decides whether the next step runs.
                val detail = withContext(Dispatchers.IO) {
                    fetchDetailRes( orderId,from,context)
                }
                AppLogUtils.d(
                    "ThemeInfoPay",
                    "paySuccessChain[$from] getOrderDetail code=${detail?.code} msg=${detail?.msg} status=${parseOrderStatusFromDetailData(detail?.data)} data=${detail?.data}"
                )

                // The follow-up step runs on Main once the fetch returns, whatever that fetch
                // reported.
                withContext(Dispatchers.Main) {
                    runWatchFacePaySuccessChainStep(from, dialPaidFor, currentId, viewModel, detailAlreadyPaidState)
                }
            } finally {
                // Clears the flag only if this launch set it.
                if (syncing) {
                    orderSyncLoadingState.value = false
                }
            }
        }
    }

    companion object {
        /**
         * Queues a paid dial for install and opens the install sheet. The only precondition is a
         * dial with a non-blank download URL.
         */
        fun openInstallSheetAfterWatchFacePay(
            dialAfterPay: DialData?,
            currentId: State<String>,
            viewModel: DialStoreViewModel,
            installSheet: MutableState<Boolean>,
        ) {
            val current = currentId.value
            // Empty when there is no dial, so the comparison below cannot match.
            val id = dialAfterPay?.let { normalizeWatchFaceId(it.dialId) }.orEmpty()
            // Used only in the log. It records whether the watch's current id equals the paid
            // dial's normalized id ignoring case, e.g. "ABC" and "abc" give true.
            val setPendingOk =
                dialAfterPay != null && current.isNotBlank() && current.equals(id, ignoreCase = true)
            AppLogUtils.d(
                "ThemeInfoPay",
                "afterPay→install: dialId=${dialAfterPay?.dialId} norm=$id watchCurrentId=$current setPendingMayNoOp=$setPendingOk urlLen=${dialAfterPay?.downloadUrl?.length ?: 0}"
            )
            // setPending is called before the sheet flag is raised.
            if (dialAfterPay != null && !dialAfterPay.downloadUrl.isNullOrBlank()) {
                viewModel.setPending(dialAfterPay)
                installSheet.value = true
                AppLogUtils.d(
                    "ThemeInfoPay",
                    "afterPay→install: setPending invoked; if no sheet see tag SetDialFlow"
                )
            } else {
                // With no dial or a blank URL, the sheet stays closed and only a warning is
                // logged.
                AppLogUtils.w(
                    "ThemeInfoPay",
                    "afterPay→install SKIP: dialNull=${dialAfterPay == null} urlBlank=${dialAfterPay?.downloadUrl.isNullOrBlank()}"
                )
            }
        }

    }
}
