package com.mivetec.hub.utils

// 支付宝订单数据类
data class AliPayOrder(
    val orderInfo: String  // 支付宝返回的订单信息字符串
)
