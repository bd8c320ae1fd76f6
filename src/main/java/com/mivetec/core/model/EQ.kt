/*
 * Equalizer presets keyed by protocol value, with Chinese labels for display.
 */
package com.mivetec.core.model

/** 均衡器模式，value 为协议值。 */
enum class EQ(val value: Int, val cnName: String) {
    OFF(0, "关闭"),
    ROCK(1, "摇滚"),
    POP(2, "流行"),
    JAZZ(3, "爵士"),
    CLASSIC(4, "古典"),
    COUNTRY(5, "乡村"),
    CUSTOM(6, "自定义");

    companion object {
        /**
         * Any value outside 0 to 6 maps to OFF instead of failing.
         */
        fun fromValue(value: Int): EQ = entries.firstOrNull { it.value == value } ?: OFF
    }
}
