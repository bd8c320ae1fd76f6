/*
 * Sends the selected language as a little-endian 16-bit id and, on a SUCCESS or RECEIVED status
 * byte, stores it in LeManager.data. Other codes fail with that code's meaning.
 */
package com.mivetec.core.message

import com.ixreno.core.LeManager
import com.mivetec.core.model.ErrorCode
import com.mivetec.core.model.Language
import com.mivetec.core.model.LeCommand
import java.nio.ByteBuffer
import java.nio.ByteOrder

class SetLanguageMessage(val lang: Language): BaseMessage<Unit>() {
    override fun initCommand(): LeCommand {
        // Ids start at 1: the third Language entry (ordinal 2) gives id 3 and the body 00 02 03
        // 00, so reordering the entries changes every id.
        val langId = lang.ordinal + 1
        val buffer = ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN)
        buffer.put(0.toByte()).put(2.toByte()).putShort(langId.toShort())
        return LeCommand(16, buffer.array())
    }

    override fun parsePayload(plaintextPayload: ByteArray): Result<Unit> {
        // 首字节为状态码，缺失时按 UNKNOWN 处理
        val status = plaintextPayload.getOrNull(0) ?: ErrorCode.UNKNOWN.value.toByte()
        return when (val err = ErrorCode.fromValue(status.toUInt8())) {
            ErrorCode.SUCCESS, ErrorCode.RECEIVED -> {
                LeManager.data.updateLanguage(lang)
                Result.success(Unit)
            }
            else -> Result.failure(IllegalStateException(err.meaning))
        }
    }
}
