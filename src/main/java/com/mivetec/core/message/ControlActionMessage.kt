/*
 * Sends one control action as a single-byte body under command code 0x21, and treats a RECEIVED or
 * SUCCESS status byte as success.
 */
package com.mivetec.core.message

import com.mivetec.core.model.ControlAction
import com.mivetec.core.model.ErrorCode
import com.mivetec.core.model.LeCommand

class ControlActionMessage(val action: ControlAction) : BaseMessage<Unit>() {
    override fun initCommand(): LeCommand {
        val body = byteArrayOf(action.code)
        return LeCommand(code = 0x21, value = body)
    }

    override fun parsePayload(plaintextPayload: ByteArray): Result<Unit> {
        // An empty reply is looked up by ErrorCode.UNKNOWN's value instead of throwing.
        val codeByte = plaintextPayload.getOrNull(0)
            ?: ErrorCode.UNKNOWN.value.toByte()
        val errorCode = ErrorCode.fromValue(codeByte.toUInt8())

        return when (errorCode) {
            ErrorCode.RECEIVED, ErrorCode.SUCCESS -> Result.success(Unit)
            else -> Result.failure(IllegalStateException(errorCode.meaning))
        }
    }
}
