package com.mivetec.core.utils

/** 字节按无符号读取，例如 0xFF 得 255。 */
fun Byte.toUnsigned(): Int = toInt() and 0xFF

object ByteUtils {
    /** 回复状态字节按无符号读取。 */
    fun parseStatus(status: Byte): Int = status.toUnsigned()
}
