/*
 * Sends the photo countdown length under command 0x21 as a three-byte payload and maps the
 * one-byte status reply to success or failure. The constructor rejects values outside 0 to 255, so
 * the single-byte encoding never wraps.
 */
package com.mivetec.core.message

import com.mivetec.core.model.ControlAction
import com.mivetec.core.model.ErrorCode
import com.mivetec.core.model.LeCommand

/**
 * 下发拍照倒计时秒数 [seconds]。
 *
 * 协议：
 * - Command: 0x21
 * - Payload: ControlAction.PHOTO_COUNTDOWN 动作码, 0x01, 秒数 0-255
 */
class SyncPhotoCountdownMessage(
    val seconds: Int,
) : BaseMessage<Unit>() {

    init {
        require(seconds in MIN_SECONDS until (MAX_SECONDS + 1)) {
            "photo countdown seconds must be in $MIN_SECONDS..$MAX_SECONDS"
        }
    }

    override fun initCommand(): LeCommand {
        val tlv = byteArrayOf(
            ControlAction.PHOTO_COUNTDOWN.code,
            1,
            seconds.toUByte().toByte(),
        )
        return LeCommand(0x21.toShort(), tlv)
    }

    override fun parsePayload(plaintextPayload: ByteArray): Result<Unit> {
        // An empty reply is looked up as the unknown code instead of failing directly.
        val errCode = plaintextPayload.getOrNull(0) ?: ErrorCode.UNKNOWN.value.toByte()
        return when (val code = ErrorCode.fromValue(errCode.toUInt8())) {
            ErrorCode.SUCCESS, ErrorCode.RECEIVED -> Result.success(Unit)
            else -> Result.failure(IllegalStateException(code.meaning))
        }
    }

    companion object {
        const val MIN_SECONDS = 0
        const val MAX_SECONDS = 255
    }
}
