/*
 * Sends the play mode under command 0x10, sub-command 4, and copies it into LeManager.data once
 * the device replies with SUCCESS or RECEIVED. Other status codes give a failure and no update.
 */
package com.mivetec.core.message

import com.ixreno.core.LeManager
import com.mivetec.core.model.ErrorCode
import com.mivetec.core.model.LeCommand
import com.mivetec.core.model.PlayMode

/** 命令 0x10，子命令 0x04：设置播放模式。*/
class SetHeadphonesPlayModeMessage(
    val mode: PlayMode
) : BaseMessage<Unit>() {

    override fun initCommand(): LeCommand {
        // The wire value is the enum position, so reordering or inserting PlayMode entries changes
        // what the device receives.
        return LeCommand(16, byteArrayOf(4, 1, mode.ordinal.toByte()))
    }

    override fun parsePayload(plaintextPayload: ByteArray): Result<Unit> {
        // 首字节为状态码，缺失时按 UNKNOWN 处理
        val status = plaintextPayload.getOrNull(0) ?: ErrorCode.UNKNOWN.value.toByte()
        return when (val err = ErrorCode.fromValue(status.toUInt8())) {
            ErrorCode.SUCCESS, ErrorCode.RECEIVED -> {
                LeManager.data.updateHeadphonesPlayMode(mode)
                Result.success(Unit)
            }
            else -> Result.failure(IllegalStateException(err.meaning))
        }
    }
}
