package com.mivetec.hub.utils

/** PayPal 支付订单：支付跳转地址与 PayPal 订单号。 */
data class PayPalPayOrder(
    val checkoutUrl: String,
    val paypalOrderId: String? = null,
)
