/*
 * Brightness steps indexed by position. Values outside 0 to 2 read as LOW.
 */
package com.mivetec.core.model

/** 屏幕亮度档位，协议值为 ordinal。 */
enum class ScreenBrightnessLevel {
    LOW,
    MEDIUM,
    HIGH;

    companion object {
        fun fromValue(value: Int): ScreenBrightnessLevel = entries.getOrNull(value) ?: LOW
    }
}
