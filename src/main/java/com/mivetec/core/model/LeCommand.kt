/*
 * Frames a command as the three ASCII bytes Q, Y, S, then the code and payload length as
 * little-endian shorts, then the payload passed through a caller-given transform. Equality and
 * hashing use the payload contents, not the array reference.
 */
package com.mivetec.core.model

import java.nio.ByteBuffer
import java.nio.ByteOrder

data class LeCommand(val code: Short, val value: ByteArray) {

    companion object {
        val QYS = byteArrayOf('Q'.code.toByte(), 'Y'.code.toByte(), 'S'.code.toByte())
    }

    fun buildCommand(encrypt: (ByteArray) -> ByteArray): ByteArray {
        // The header takes 3 + 2 + 2 = 7 bytes, so a 4-byte value gives an 11-byte array. If
        // encrypt returns more bytes than value has, put throws.
        val byteBuffer = ByteBuffer.allocate(7 + value.size);
        byteBuffer.order(ByteOrder.LITTLE_ENDIAN);

        byteBuffer.put(QYS);
        byteBuffer.putShort(code);
        byteBuffer.putShort(value.size.toShort());
        byteBuffer.put(encrypt.invoke(value))
        return byteBuffer.array()
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false

        other as LeCommand

        if (code != other.code) return false
        if (!value.contentEquals(other.value)) return false

        return true
    }

    override fun hashCode(): Int {
        var result = code.toInt()
        result = 31 * result + value.contentHashCode()
        return result
    }


}
