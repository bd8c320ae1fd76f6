/*
 * Noise-control modes, each with a protocol value and a Chinese label.
 */
package com.mivetec.core.model

/** 降噪模式，value 为协议值。 */
enum class ANC(val value: Int, val cnName: String) {
    OFF(0, "关闭"),
    OPEN(1, "降噪"),
    TRANSPARENT(2, "通透");

    companion object {
        /**
         * Unlisted values, such as 5, fall back to OFF.
         */
        fun fromValue(value: Int): ANC = entries.firstOrNull { it.value == value } ?: OFF
    }
}
