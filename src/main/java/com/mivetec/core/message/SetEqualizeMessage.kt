/*
 * Sends the chosen EQ preset under command 0x10, sub-command 1. Only when the reply's first byte
 * maps to SUCCESS or RECEIVED is the preset copied into LeManager.data, and other codes become a
 * failure carrying that code's meaning.
 */
package com.mivetec.core.message

import com.ixreno.core.LeManager
import com.mivetec.core.model.EQ
import com.mivetec.core.model.ErrorCode
import com.mivetec.core.model.LeCommand

/** 命令 0x10，子命令 0x01：设置 EQ。*/
class SetEqualizeMessage(val eq: EQ) : BaseMessage<Unit>() {
    override fun initCommand(): LeCommand {
        // Only the low eight bits of eq.value are sent.
        return LeCommand(16, byteArrayOf(1, 1, eq.value.toByte()))
    }

    override fun parsePayload(plaintextPayload: ByteArray): Result<Unit> {
        // 首字节为状态码，缺失时按 UNKNOWN 处理
        val status = plaintextPayload.getOrNull(0) ?: ErrorCode.UNKNOWN.value.toByte()
        return when (val err = ErrorCode.fromValue(status.toUInt8())) {
            ErrorCode.SUCCESS, ErrorCode.RECEIVED -> {
                LeManager.data.updateEq(eq)
                Result.success(Unit)
            }
            else -> Result.failure(IllegalStateException(err.meaning))
        }
    }
}
