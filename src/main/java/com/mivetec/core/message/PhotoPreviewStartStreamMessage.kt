/*
 * Asks the device to start the photo preview stream with command code 0x0105 and an empty body.
 * The first reply byte is a status: RECEIVED or SUCCESS means started, anything else fails.
 */
package com.mivetec.core.message

import com.mivetec.core.model.ErrorCode
import com.mivetec.core.model.LeCommand

class PhotoPreviewStartStreamMessage : BaseMessage<Unit>() {
    override fun initCommand(): LeCommand {
        return LeCommand(code = 0x0105.toShort(), value = ByteArray(0))
    }

    override fun parsePayload(plaintextPayload: ByteArray): Result<Unit> {
        // A reply with no bytes is looked up under ErrorCode.UNKNOWN's value instead of throwing.
        val codeByte = plaintextPayload.getOrNull(0) ?: ErrorCode.UNKNOWN.value.toByte()
        return when (ErrorCode.fromValue(codeByte.toUInt8())) {
            ErrorCode.RECEIVED, ErrorCode.SUCCESS -> Result.success(Unit)
            else -> Result.failure(IllegalStateException("photo preview stream start rejected"))
        }
    }
}
