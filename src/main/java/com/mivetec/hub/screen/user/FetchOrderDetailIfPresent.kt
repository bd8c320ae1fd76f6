/*
 * Fetches an order's detail only when an order number is present; otherwise it logs a warning and
 * returns null, so callers must handle a missing response.
 */
package com.mivetec.hub.screen.user

import android.content.Context
import com.mivetec.hub.log.AppLogUtils
import com.mivetec.hub.network.ApiResponseBody
import com.mivetec.hub.network.Service
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun fetchOrderDetailIfPresent(orderNo: String?, context: Context): ApiResponseBody<Any>? =
    if (!orderNo.isNullOrBlank()) {
        withContext(Dispatchers.IO) { Service.getOrderDetail(context, orderNo) }
    } else {
        AppLogUtils.w("MemberPayUI", "pay SUCCESS: order_no empty, skip getOrderDetail")
        null
    }
