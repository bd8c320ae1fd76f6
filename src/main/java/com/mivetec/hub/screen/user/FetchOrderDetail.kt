/*
 * Loads an order's detail by its order number, running the Service request on the IO dispatcher
 * and returning the response body.
 */
package com.mivetec.hub.screen.user

import android.content.Context
import com.mivetec.hub.network.ApiResponseBody
import com.mivetec.hub.network.Service
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun fetchOrderDetail(context: Context, paypalOrderNo: String): ApiResponseBody<Any> =
    withContext(Dispatchers.IO) {
        Service.getOrderDetail(context, paypalOrderNo)
    }
