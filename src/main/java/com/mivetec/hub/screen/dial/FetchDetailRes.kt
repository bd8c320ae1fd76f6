/*
 * Lets callers pass a possibly missing order id and get null back instead of making a detail
 * request.
 */
package com.mivetec.hub.screen.dial

import android.content.Context

import com.mivetec.hub.log.AppLogUtils
import com.mivetec.hub.network.ApiResponseBody

/** 无 order_no 时不走 getOrderDetail，直接返回 null*/
internal suspend fun fetchDetailRes(
    createdOrderId: String?,
    from: String,
    context: Context
): ApiResponseBody<Any>? {
    // Whitespace-only ids also count as missing, and the check smart-casts the id to non-null for
    // the call below.
    if (createdOrderId.isNullOrBlank()) {
        AppLogUtils.w("ThemeInfoPay", "paySuccessChain[$from]: no order_no, skip getOrderDetail")
        return null
    }
    return fetchOrderDetail(context, createdOrderId)
}
