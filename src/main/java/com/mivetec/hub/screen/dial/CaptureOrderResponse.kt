/*
 * Forwards the PayPal order number and provider order id to the service capture call and returns
 * its response as is.
 */
package com.mivetec.hub.screen.dial

import android.content.Context
import com.mivetec.hub.network.ApiResponseBody
import com.mivetec.hub.network.Service

internal suspend fun captureOrderResponse(
    context: Context,
    paypalOrderNo: String,
    paypalProviderOrderId: String
): ApiResponseBody<Any> = Service.capturePayPalOrder(context, paypalOrderNo, paypalProviderOrderId)
