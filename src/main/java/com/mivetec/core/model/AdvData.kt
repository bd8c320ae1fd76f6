/*
 * Holds the fields decoded from a device's advertising packet. toString prints the type and image
 * id as eight-digit uppercase hex and each battery byte as an unsigned 0 to 255 value.
 */
package com.mivetec.core.model

data class AdvData(
    val type: Int,
    val boxBattery: Byte,   // 1 byte
    val leftBattery: Byte,  // 1 byte
    val rightBattery: Byte, // 1 byte
    val imageId: Int
) {
    override fun toString(): String {
        return "AdvData(" +
                "type=${type.toHexString().padStart(8,'0').uppercase()}, " +
                "boxBattery=${boxBattery.toInt() and 0xFF}, " +
                "leftBattery=${leftBattery.toInt() and 0xFF}, " +
                "rightBattery=${rightBattery.toInt() and 0xFF}, " +
                "imageId=${imageId.toHexString().padStart(8,'0').uppercase()}" +
                ")"
    }
}
