package com.mivetec.hub.utils

/**
 * 支付结果数据类
 */
data class PayResult(
    val status: PayResultStatus,
    val code: String? = null,
    val message: String? = null,
    val raw: String? = null
)
