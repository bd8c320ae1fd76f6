/*
 * fromValue takes an Int, so a status byte must be read unsigned, as ByteUtils.parseStatus does,
 * for 0xFF to match UNKNOWN.
 */
package com.mivetec.core.model

/** 设备回复状态码（回复包 payload[0]）。 */
enum class ErrorCode(val value: Int, val meaning: String) {
    SUCCESS(0x00, "成功"),
    FAILED(0x01, "失败"),
    PARAM_ERR(0x02, "参数错误"),
    NOT_SUPPORTED(0x03, "不支持"),
    BUSY(0x04, "设备忙"),
    RECEIVED(0x05, "已接收"),
    UNKNOWN(0xFF, "未知错误");

    companion object {
        /**
         * Any unlisted value, such as 0x06, maps to UNKNOWN.
         */
        fun fromValue(value: Int): ErrorCode = entries.firstOrNull { it.value == value } ?: UNKNOWN
    }
}
