/*
 * Thin suspend wrapper that forwards the context and order number to Service.getOrderDetail and
 * returns its response directly.
 */
package com.mivetec.hub.screen.dial

import android.content.Context

import com.mivetec.hub.network.ApiResponseBody
import com.mivetec.hub.network.Service

/**
 * 按 PayPal 订单号拉取订单详情的 suspend 入口。
 */
internal suspend fun fetchOrderDetail(context: Context, paypalOrderNo: String): ApiResponseBody<Any> {
    return Service.getOrderDetail(context, paypalOrderNo)
}
