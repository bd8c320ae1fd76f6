package com.mivetec.hub.utils

/** 微信支付订单：调起微信支付 PayReq 所需的参数。 */
data class WeChatPayOrder(
    val appId: String,
    val partnerId: String,
    val prepayId: String,
    val nonceStr: String,
    val timeStamp: String,
    val packageValue: String,
    val sign: String,
)
