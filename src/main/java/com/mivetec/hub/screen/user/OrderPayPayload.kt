/*
 * Pulls order numbers, statuses, paid flags and per-provider payment parameters out of backend
 * data whose field names and nesting vary. Each function that takes raw data first runs it through
 * anyToMap. It then scans a fixed list of nested containers in priority order, and within each
 * container a fixed list of alias keys, returning the first usable value. extractOrderPayload
 * flattens the payment maps into one map, and the AliPay, WeChat and PayPal extractors read that
 * map through the string helper. isOrderPaidFromDetailData falls back on
 * parseOrderStatusFromDetailData when no boolean flag says the order is paid.
 */
package com.mivetec.hub.screen.user

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.mivetec.hub.log.AppLogUtils
import com.mivetec.hub.utils.AliPayOrder
import com.mivetec.hub.utils.PayPalPayOrder
import com.mivetec.hub.utils.WeChatPayOrder
import java.math.BigDecimal

private const val ORDER_PAY_PARSE_TAG = "OrderPayPayload"

/** 创建订单：从返回的 data 提取订单号（字段名与嵌套不固定） */
fun parseOrderNoFromCreateOrderData(data: Any?): String? {
    val root = anyToMap(data)
    val order = anyToMap(root["order"])
    val orderInfo = anyToMap(root["order_info"])
    val orderInfoAlt = anyToMap(root["orderInfo"])
    val resultNested = anyToMap(root["result"])
    val dataNested = anyToMap(root["data"])

    // Container order outranks key order: every alias is tried in root before any nested map, so
    // if root has id=5 and order has order_no=A1, the result is "5".
    val containers = listOf(root, order, orderInfo, orderInfoAlt, resultNested, dataNested)
    val keys = arrayOf(
        "order_no",
        "orderNo",
        "order_number",
        "orderNumber",
        "out_trade_no",
        "outTradeNo",
        "trade_no",
        "tradeNo",
        "sn",
        "order_sn",
        "orderSn",
        "order_id",
        "orderId",
        "id",
    )

    for (container in containers) {
        if (container.isEmpty()) continue
        for (key in keys) {
            val value = container[key] ?: continue
            // plainText keeps a Double such as 12345.0 from coming back as "12345.0". A literal
            // "null" string is treated like a missing value.
            val s = plainText(value).trim()
            if (s.isNotEmpty() && !s.equals("null", ignoreCase = true)) {
                AppLogUtils.d(ORDER_PAY_PARSE_TAG, "parseOrderNo: hit key=$key preview=${s.take(48)}")
                return s
            }
        }
    }

    // A miss logs only the root and order keys plus the length of the data as Gson JSON; if
    // serialization throws, the length logs as null instead.
    val rawKeys = root.keys
    val orderKeys = order.keys
    AppLogUtils.w(
        ORDER_PAY_PARSE_TAG,
        "parseOrderNo: missing; rootKeys=$rawKeys orderKeys=$orderKeys dataJson(len)=${runCatching { Gson().toJson(data).length }.getOrNull()}",
    )
    return null
}

/** 订单详情 data 里的订单状态（字段名不固定） */
fun parseOrderStatusFromDetailData(data: Any?): String? {
    val root = anyToMap(data)
    val nestedOrder = anyToMap(root["order"])
    val payment = anyToMap(root["payment"])
    val resultNested = anyToMap(root["result"])
    // Also reaches result.order, which parseOrderNoFromCreateOrderData never inspects.
    val nestedResultOrder = anyToMap(resultNested["order"])
    val containers = listOf(root, nestedOrder, payment, resultNested, nestedResultOrder)
    val statusKeys = arrayOf(
        "status",
        "order_status",
        "orderStatus",
        "pay_status",
        "payStatus",
        "payment_status",
        "paymentStatus",
    )
    // The first non-blank value wins; it is returned trimmed but not lowercased, so callers handle
    // case themselves.
    for (container in containers) {
        if (container.isEmpty()) continue
        for (key in statusKeys) {
            val raw = container[key] ?: continue
            val s = plainText(raw).trim()
            if (s.isNotEmpty() && !s.equals("null", ignoreCase = true)) {
                AppLogUtils.d(ORDER_PAY_PARSE_TAG, "parseOrderStatus: hit key=$key value=$s")
                return s
            }
        }
    }
    return null
}

/** 提取支付载荷：合并 data.payment 的 raw、next_action.raw、next_action.payload（后者覆盖前者） */
fun extractOrderPayload(data: Any?): Map<String, Any?> {
    val root = anyToMap(data)
    val payment = anyToMap(root["payment"])
    val nextAction = anyToMap(payment["next_action"])
    val payload = anyToMap(nextAction["payload"])
    val raw = anyToMap(nextAction["raw"])
    val rawTop = anyToMap(payment["raw"])
    // Map plus lets later maps win, so for a key present in both payment.raw and
    // next_action.payload, say sign, the payload value is kept.
    return rawTop + raw + payload
}

fun extractAliPayOrder(payload: Map<String, Any?>): AliPayOrder? {
    // The first alias that is present stops the chain even when its value is blank. The blank
    // check runs only afterwards, so a blank orderInfo yields null without trying order_info.
    val orderInfo = payload.string("orderInfo")
        ?: payload.string("order_info")
        ?: payload.string("order_string")
        ?: payload.string("payInfo")
        ?: payload.string("pay_info")
        ?: payload.string("orderString")
    return orderInfo?.takeIf { it.isNotBlank() }?.let { AliPayOrder(it) }
}

fun extractWeChatOrder(payload: Map<String, Any?>): WeChatPayOrder? {
    val appId = payload.string("appId") ?: payload.string("appid")
    val partnerId = payload.string("partnerId") ?: payload.string("partnerid")
    val prepayId = payload.string("prepayId") ?: payload.string("prepayid") ?: payload.string("prepay_id")
    val nonceStr = payload.string("nonceStr") ?: payload.string("noncestr")
    val timeStamp = payload.string("timeStamp") ?: payload.string("timestamp")
    val packageValue = payload.string("packageValue") ?: payload.string("package")
    val sign = payload.string("sign")
    // All seven fields must be non-blank or null is returned; a present but blank camelCase key
    // also stops its lowercase alias from being consulted.
    return if (
        !appId.isNullOrBlank() &&
        !partnerId.isNullOrBlank() &&
        !prepayId.isNullOrBlank() &&
        !nonceStr.isNullOrBlank() &&
        !timeStamp.isNullOrBlank() &&
        !packageValue.isNullOrBlank() &&
        !sign.isNullOrBlank()
    ) {
        WeChatPayOrder(
            appId = appId,
            partnerId = partnerId,
            prepayId = prepayId,
            nonceStr = nonceStr,
            timeStamp = timeStamp,
            packageValue = packageValue,
            sign = sign,
        )
    } else {
        null
    }
}

fun extractPayPalOrder(payload: Map<String, Any?>): PayPalPayOrder? {
    val checkoutUrl = payload.string("checkout_url")
        ?: payload.string("checkoutUrl")
        ?: payload.string("approval_url")
        ?: payload.string("approvalUrl")
        ?: payload.string("approve_url")
        ?: payload.string("approveUrl")
        ?: payload.string("payment_url")
        ?: payload.string("paymentUrl")
        ?: payload.string("redirect_url")
        ?: payload.string("redirectUrl")
        ?: payload.string("h5_url")
        ?: payload.string("h5Url")
        ?: payload.string("url")

    // The id is optional: a blank one becomes null, and only the URL decides whether an order is
    // built.
    val orderId = payload.string("paypal_order_id")
        ?: payload.string("paypalOrderId")
        ?: payload.string("pp_order_id")
        ?: payload.string("ppOrderId")
        ?: payload.string("provider_order_id")
        ?: payload.string("providerOrderId")
        ?: payload.string("order_id")
        ?: payload.string("orderId")

    return checkoutUrl?.trim()
        ?.takeIf { it.isNotBlank() }
        ?.let { url ->
            PayPalPayOrder(
                checkoutUrl = url,
                paypalOrderId = orderId?.trim()?.takeIf { it.isNotBlank() },
            )
        }
}

fun isOrderPaidFromDetailData(data: Any?): Boolean {
    val root = anyToMap(data)
    val nestedOrder = anyToMap(root["order"])
    val payment = anyToMap(root["payment"])
    val resultNested = anyToMap(root["result"])
    val nestedResultOrder = anyToMap(resultNested["order"])
    val containers = listOf(root, nestedOrder, payment, resultNested, nestedResultOrder)

    // Only a truthy flag returns early. false, 0 or "no" lets the scan go on and fall back to
    // status.
    val boolKeys = arrayOf("is_paid", "paid", "is_success", "success")
    for (container in containers) {
        if (container.isEmpty()) continue
        for (key in boolKeys) {
            val v = container[key] ?: continue
            // Numbers are truncated and must equal 1, so 2 and 0.5 count as unpaid while 1.9
            // counts as paid.
            val paid = when (v) {
                is Boolean -> v
                is Number -> v.toInt() == 1
                is String -> v.trim().lowercase() in setOf("1", "true", "yes", "y")
                else -> false
            }
            if (paid) {
                AppLogUtils.d(ORDER_PAY_PARSE_TAG, "isOrderPaid: hit bool key=$key")
                return true
            }
        }
    }

    val statusRaw = parseOrderStatusFromDetailData(data)
        ?.trim()
        ?.lowercase()
        .orEmpty()
    // A Double 2.0 arrives here as "2" through plainText and matches. A missing status becomes an
    // empty string, which is unpaid.
    val paid = statusRaw in setOf("1", "2", "paid", "success", "succeed", "succeeded", "completed", "complete")
    AppLogUtils.d(ORDER_PAY_PARSE_TAG, "isOrderPaid: status=$statusRaw -> $paid")
    return paid
}

/** Doubles are written without exponent or trailing zeros, so 12.0 becomes "12". */
private fun plainText(value: Any): String =
    if (value is Double && value.isFinite()) {
        // Only finite doubles take this path, because BigDecimal.valueOf throws for NaN and
        // infinities. Those fall through to toString.
        BigDecimal.valueOf(value).stripTrailingZeros().toPlainString()
    } else {
        value.toString()
    }

/** 后端成功码：兼容 200 与 0 */
fun isApiSuccessCode(code: Int?): Boolean = code == 200 || code == 0

/**
 * Maps keep their values but get string keys, and a null key becomes an empty string; when two
 * keys stringify alike, the later entry wins. Anything else is serialized and reparsed with Gson.
 * A JSON array or primitive, or any Gson failure, yields an empty map, and JSON null also gives an
 * empty map.
 */
fun anyToMap(any: Any?): Map<String, Any?> {
    if (any == null) return emptyMap()
    if (any is Map<*, *>) {
        return any.mapKeys { it.key?.toString().orEmpty() }
    }
    return runCatching {
        val json = Gson().toJson(any)
        Gson().fromJson<Map<String, Any?>>(
            json,
            object : TypeToken<Map<String, Any?>>() {}.type,
        ).orEmpty()
    }.getOrElse { emptyMap() }
}

/**
 * Uses toString, so unlike plainText a Double 12.0 comes back as "12.0".
 */
fun Map<String, Any?>.string(key: String): String? = this[key]?.toString()
/**
 * Only values that are already a Number convert; numeric strings give null, and 3.7 truncates to
 * 3.
 */
fun Map<String, Any?>.int_(key: String): Int? = (this[key] as? Number)?.toInt()
fun Map<String, Any?>.long_(key: String): Long? = (this[key] as? Number)?.toLong()
/**
 * Any nonzero number counts as true, unlike isOrderPaidFromDetailData, which needs exactly 1.
 * Strings accept only "true" in any case, or "1".
 */
fun Map<String, Any?>.boolean_(key: String): Boolean = when (val v = this[key]) {
    is Boolean -> v
    is Number -> v.toInt() != 0
    is String -> v.equals("true", ignoreCase = true) || v == "1"
    else -> false
}
