/*
 * Builds the ANC set request and, when the reply's first byte maps to SUCCESS or RECEIVED, records
 * the new mode in LeManager.data; any other code fails with that code's meaning and leaves the
 * stored mode untouched.
 */
package com.mivetec.core.message

import com.ixreno.core.LeManager
import com.mivetec.core.model.ANC
import com.mivetec.core.model.ErrorCode
import com.mivetec.core.model.LeCommand

/** 命令 0x10，子命令 0x02：设置 ANC。*/
class SetAncMessage(val anc: ANC) : BaseMessage<Unit>() {
    override fun initCommand(): LeCommand {
        // The body is sub-command 2, then 1 to match the single value byte that follows.
        return LeCommand(16, byteArrayOf(2, 1, anc.value.toByte()))
    }

    override fun parsePayload(plaintextPayload: ByteArray): Result<Unit> {
        // 首字节为状态码，缺失时按 UNKNOWN 处理
        val status = plaintextPayload.getOrNull(0) ?: ErrorCode.UNKNOWN.value.toByte()
        return when (val err = ErrorCode.fromValue(status.toUInt8())) {
            ErrorCode.SUCCESS, ErrorCode.RECEIVED -> {
                LeManager.data.updateANC(anc)
                Result.success(Unit)
            }
            else -> Result.failure(IllegalStateException(err.meaning))
        }
    }
}
