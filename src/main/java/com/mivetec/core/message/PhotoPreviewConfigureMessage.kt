/*
 * Sends the photo preview settings under command code 0x0104 as tag-length-value entries. Tags 1
 * to 7 are each followed by a one-byte length and a little-endian value. A RECEIVED or SUCCESS
 * status byte means accepted.
 */
package com.mivetec.core.message

import com.mivetec.core.model.LeCommand
import com.mivetec.core.model.PhotoPreviewConfig
import java.nio.ByteBuffer
import java.nio.ByteOrder
import com.mivetec.core.model.ErrorCode

class PhotoPreviewConfigureMessage(
    private val config: PhotoPreviewConfig,
) : BaseMessage<Unit>() {
    override fun initCommand(): LeCommand {
        // The entries take 29 bytes (five 4-byte short entries, a 3-byte format entry and a 6-byte
        // size entry) in the 31-byte buffer, so the last two bytes stay zero. Values are cut to
        // their field width, e.g. a width of 70000 becomes 4464 as a short.
        val body = ByteBuffer.allocate(31)
            .order(ByteOrder.LITTLE_ENDIAN)
            .put(1.toByte()).put(2.toByte()).putShort(config.packetIntervalMs.toShort())
            .put(2.toByte()).put(2.toByte()).putShort(config.width.toShort())
            .put(3.toByte()).put(2.toByte()).putShort(config.height.toShort())
            .put(4.toByte()).put(2.toByte()).putShort(config.cornerRadius.toShort())
            .put(5.toByte()).put(2.toByte()).putShort(config.rotationAngleTenths.toShort())
            .put(6.toByte()).put(1.toByte()).put(config.dataFormat.value.toByte())
            .put(7.toByte()).put(4.toByte()).putInt(config.maxCompressedSize.toInt())
            .array()
        return LeCommand(code = 0x0104.toShort(), value = body)
    }

    override fun parsePayload(plaintextPayload: ByteArray): Result<Unit> {
        val codeByte = plaintextPayload.getOrNull(0) ?: ErrorCode.UNKNOWN.value.toByte()
        val errorCode = ErrorCode.fromValue(codeByte.toUInt8())
        return when (errorCode) {
            ErrorCode.RECEIVED, ErrorCode.SUCCESS -> Result.success(Unit)
            else -> Result.failure(IllegalStateException("photo preview config rejected"))
        }
    }
}
