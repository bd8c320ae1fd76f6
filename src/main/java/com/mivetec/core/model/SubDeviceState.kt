package com.mivetec.core.model

/**
 * The lower five bits of value set none of these flags.
 */
data class SubDeviceState(
    val value: Byte
) {
    // Status flags are the top three bits of the state byte.
    val connected: Boolean = (value.toInt() and 0x80) == 0x80
    val phoneCalling: Boolean = (value.toInt() and 0x40) == 0x40
    val playing: Boolean = (value.toInt() and 0x20) == 0x20
}
