/*
 * On the IO dispatcher, fetches the order detail for a payment's order number, or logs a warning
 * and returns null when that number is null or blank.
 */
package com.mivetec.hub.screen.user

import android.content.Context
import com.mivetec.hub.log.AppLogUtils
import com.mivetec.hub.network.ApiResponseBody
import com.mivetec.hub.network.Service
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun getPaySuccessOrderDetail(orderNo: String?, context: Context): ApiResponseBody<Any>? = withContext(
    Dispatchers.IO) {
    if (orderNo.isNullOrBlank()) {
        AppLogUtils.w("MemberPayUI", "pay SUCCESS: order_no empty, skip getOrderDetail")
        null
    } else {
        Service.getOrderDetail(context, orderNo)
    }
}
