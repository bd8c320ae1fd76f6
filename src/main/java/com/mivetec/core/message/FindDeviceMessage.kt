/*
 * Switches a device find action on or off with command code 0x21, and judges the reply by its
 * first status byte.
 */
package com.mivetec.core.message

import com.mivetec.core.model.ErrorCode
import com.mivetec.core.model.LeCommand

class FindDeviceMessage(val action: FindAction, val enable: Boolean) : BaseMessage<Unit>() {
    override fun initCommand(): LeCommand {
        val payloadSize: UByte = 0x01u
        val payload: UByte = if (enable) 0x01u else 0x00u
        // Tag-length-value: enable = true gives [action code, 0x01, 0x01]; false gives [action
        // code, 0x01, 0x00].
        val body =
            byteArrayOf(action.action.code,
                payloadSize.toByte(),
                payload.toByte()
            )
        return LeCommand(code = 0x21, value = body)
    }

    override fun parsePayload(plaintextPayload: ByteArray): Result<Unit> {
        // A missing status byte falls back to ErrorCode.UNKNOWN's value, so an empty reply does
        // not throw here.
        val codeByte = plaintextPayload.getOrNull(0)
            ?: ErrorCode.UNKNOWN.value.toByte()
        val errorCode = ErrorCode.fromValue(codeByte.toUInt8())

        return when (errorCode) {
            ErrorCode.RECEIVED, ErrorCode.SUCCESS -> Result.success(Unit)
            else -> Result.failure(IllegalStateException(errorCode.meaning))
        }
    }
}
