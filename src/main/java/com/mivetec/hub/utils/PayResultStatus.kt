package com.mivetec.hub.utils

/**
 * 支付结果状态
 */
enum class PayResultStatus {
    /** 支付成功 */
    SUCCESS,
    /** 支付取消 */
    CANCEL,
    /** 支付失败 */
    FAILED,
    /** 待支付 */
    PENDING
}
