/*
 * Turns photo preview on or off with command code 0x0010 and a one-entry tag-length-value body:
 * tag 0x0F, length 1, value 1 or 0.
 */
package com.mivetec.core.message

import com.mivetec.core.model.ErrorCode
import com.mivetec.core.model.LeCommand
import com.mivetec.core.model.PhotoPreviewMode
import kotlin.time.DurationUnit
import kotlin.time.toDuration

class PhotoPreviewControlMessage(
    mode: PhotoPreviewMode,
    private val enable: Boolean,
) : BaseMessage<Unit>((if (enable) 5 else 2).toDuration(DurationUnit.SECONDS)) {
    override fun initCommand(): LeCommand {
        val body = byteArrayOf(
            0x0F.toByte(),
            1.toByte(),
            if (enable) 1.toByte() else 0.toByte(),
        )
        return LeCommand(code = 0x0010.toShort(), value = body)
    }

    override fun parsePayload(plaintextPayload: ByteArray): Result<Unit> {
        // An empty reply is looked up by ErrorCode.UNKNOWN's value; only RECEIVED or SUCCESS
        // counts as accepted.
        val codeByte = plaintextPayload.getOrNull(0) ?: ErrorCode.UNKNOWN.value.toByte()
        val errorCode = ErrorCode.fromValue(codeByte.toUInt8())
        return when (errorCode) {
            ErrorCode.RECEIVED, ErrorCode.SUCCESS -> Result.success(Unit)
            else -> Result.failure(IllegalStateException("photo preview control rejected"))
        }
    }
}
