/*
 * Decodes one status byte into eight flags, one per bit from the high bit down, each true only
 * when its bit is set.
 */
package com.mivetec.core.model

/**
 * Example: 0xC9 (11001001) gives both earbuds in the box, box charging and box full, all else
 * false; toInt sign-extends negative bytes, but the masks test only bits 0 to 7.
 */
data class HeadphonesState(
    val value: Byte
) {
    /**
     * 左耳是否在仓内
     */
    val leftInBox: Boolean = (value.toInt() and 0b10000000) == 0b10000000

    /**
     * 右耳是否在仓内
     */
    val rightInBox: Boolean = (value.toInt() and 0b01000000) == 0b01000000

    /**
     * 左耳是否充电
     */
    val leftCharging: Boolean = (value.toInt() and 0b00100000) == 0b00100000

    /**
     * 右耳是否充电
     */
    val rightCharging: Boolean = (value.toInt() and 0b00010000) == 0b00010000

    /**
     * 充电仓是否充电
     */
    val boxCharging: Boolean = (value.toInt() and 0b00001000) == 0b00001000

    /**
     * 左耳是否满电
     */
    val leftFullPower: Boolean = (value.toInt() and 0b00000100) == 0b00000100

    /**
     * 右耳是否满电
     */
    val rightFullPower: Boolean = (value.toInt() and 0b00000010) == 0b00000010

    /**
     * 充电仓是否满电
     */
    val boxFullPower: Boolean = (value.toInt() and 0b00000001) == 0b00000001
}
