/*
 * Captures a PayPal order off the main thread: the Service call runs on the IO dispatcher and its
 * response body is returned unchanged.
 */
package com.mivetec.hub.screen.user

import android.content.Context
import com.mivetec.hub.network.ApiResponseBody
import com.mivetec.hub.network.Service
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun capturePayPalResult(
    context: Context,
    paypalOrderNo: String,
    paypalProviderOrderId: String
): ApiResponseBody<Any> = withContext(Dispatchers.IO) {
    Service.capturePayPalOrder(context, paypalOrderNo, paypalProviderOrderId)
}
