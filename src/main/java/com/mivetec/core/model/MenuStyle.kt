/*
 * Watch menu layouts whose protocol value is their position, so the entry order matters.
 */
package com.mivetec.core.model

/** 手表菜单样式，协议值为 ordinal。 */
enum class MenuStyle(val cnName: String) {
    VERTICAL_LIST("竖向列表"),
    GRID("宫格"),
    HONEYCOMB("蜂窝");

    companion object {
        /**
         * Out-of-range values, such as 3 or -1, become VERTICAL_LIST.
         */
        fun fromValue(value: Int): MenuStyle = entries.getOrNull(value) ?: VERTICAL_LIST
    }
}
