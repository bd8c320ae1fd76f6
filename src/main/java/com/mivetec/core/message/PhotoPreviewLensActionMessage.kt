/*
 * Sends one photo preview lens action as a single byte under command code 0x0021. That is the same
 * code value the control-action and find-device messages use. It succeeds on a RECEIVED or SUCCESS
 * status.
 */
package com.mivetec.core.message

import com.mivetec.core.model.ErrorCode
import com.mivetec.core.model.LeCommand
import com.mivetec.core.model.PhotoPreviewLensAction

class PhotoPreviewLensActionMessage(
    private val action: PhotoPreviewLensAction,
) : BaseMessage<Unit>() {
    override fun initCommand(): LeCommand {
        return LeCommand(
            code = 0x0021.toShort(),
            value = byteArrayOf(action.value.toByte()),
        )
    }

    override fun parsePayload(plaintextPayload: ByteArray): Result<Unit> {
        val codeByte = plaintextPayload.getOrNull(0) ?: ErrorCode.UNKNOWN.value.toByte()
        val errorCode = ErrorCode.fromValue(codeByte.toUInt8())

        return when (errorCode) {
            ErrorCode.RECEIVED, ErrorCode.SUCCESS -> Result.success(Unit)
            else -> Result.failure(IllegalStateException("photo preview lens action rejected"))
        }
    }
}
