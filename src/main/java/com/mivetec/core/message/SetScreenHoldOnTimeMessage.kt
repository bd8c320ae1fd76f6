/*
 * Sets how long the screen stays on, where -1 means always on, and sends the seconds as a
 * little-endian int. The reply is first read as the duration the device reports. Only when no
 * value in range can be read is its first byte treated as a status code, and then the requested
 * seconds are stored on success.
 */
package com.mivetec.core.message

import com.ixreno.core.LeManager
import com.mivetec.core.model.ErrorCode
import com.mivetec.core.model.LeCommand
import java.nio.ByteBuffer
import java.nio.ByteOrder

class SetScreenHoldOnTimeMessage(val seconds: Int): BaseMessage<Unit>() {
    companion object {
        const val ALWAYS_ON = -1
    }

    override fun parsePayload(plaintextPayload: ByteArray): Result<Unit> {
        // 设备可能回传实际生效的时长：带 0x0E 0x04 头的 6 字节，或裸的 4 字节小端整数；
        // 仅接受 ALWAYS_ON 或 3..300 秒
        val valueFromDevice: Int? = when {
            plaintextPayload.size >= 6 && plaintextPayload[0] == 14.toByte() && plaintextPayload[1] == 4.toByte() ->
                ByteBuffer.wrap(plaintextPayload, 2, 4).order(ByteOrder.LITTLE_ENDIAN).int
                    .takeIf { it == ALWAYS_ON || it in 3..300 }
            // A bare 4-byte reply of 3C 00 00 00 stores 60. A reply of 00 00 00 00 decodes to 0,
            // fails the range check and falls through to the status path.
            plaintextPayload.size == 4 ->
                ByteBuffer.wrap(plaintextPayload).order(ByteOrder.LITTLE_ENDIAN).int
                    .takeIf { it == ALWAYS_ON || it in 3..300 }
            else -> null
        }
        if (valueFromDevice != null) {
            LeManager.data.updateScreenHoldOnTime(valueFromDevice)
            return Result.success(Unit)
        }
        // 否则首字节为状态码，缺失时按 UNKNOWN 处理
        val status = plaintextPayload.getOrNull(0) ?: ErrorCode.UNKNOWN.value.toByte()
        return when (val err = ErrorCode.fromValue(status.toUInt8())) {
            ErrorCode.SUCCESS, ErrorCode.RECEIVED -> {
                LeManager.data.updateScreenHoldOnTime(seconds)
                Result.success(Unit)
            }
            else -> Result.failure(IllegalStateException(err.meaning))
        }
    }

    override fun initCommand(): LeCommand {
        val buffer = ByteBuffer.allocate(6).order(ByteOrder.LITTLE_ENDIAN)
        // A value of 30 seconds gives 0E 04 1E 00 00 00, and ALWAYS_ON gives 0E 04 FF FF FF FF.
        buffer.put(14.toByte()).put(4.toByte()).putInt(seconds)
        return LeCommand(16, buffer.array())
    }
}
