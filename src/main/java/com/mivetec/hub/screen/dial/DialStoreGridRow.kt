package com.mivetec.hub.screen.dial

/** 网格中的一行：行键及该行包含的条目下标。 */
internal data class DialStoreGridRow(
    val rowKey: String,
    val indices: List<Int>,
)
