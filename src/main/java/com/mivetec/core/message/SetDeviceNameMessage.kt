/*
 * Checks a device name when the object is built, sends it as UTF-8 under command 3, and on an
 * accepted status byte stores the original string in LeManager.data. Empty or over-long names
 * throw IllegalArgumentException on construction, so no request is ever built for them.
 */
package com.mivetec.core.message

import com.ixreno.core.LeManager
import com.mivetec.core.model.ErrorCode
import com.mivetec.core.model.LeCommand

/**
 * 设置蓝牙广播名称。
 * 命令码 0x0003，参数格式：
 * [0] 子命令=0x02, [1] name_len, [2..] name
 */
class SetDeviceNameMessage(val name: String) : BaseMessage<Unit>() {
    companion object {
        const val MAX_DEVICE_NAME_BYTES = 28
    }

    /**
     * The limits count UTF-8 bytes, not characters: a ten-character Chinese name encodes to 30
     * bytes and is rejected.
     */
    private val nameBytes: ByteArray = name.encodeToByteArray()

    init {
        require(nameBytes.isNotEmpty()) { "device name must not be empty" }
        require(nameBytes.size <= MAX_DEVICE_NAME_BYTES) {
            "device name must be at most $MAX_DEVICE_NAME_BYTES bytes"
        }
    }

    override fun initCommand(): LeCommand {
        // 0x02 = 设备名子命令
        val subCmd = 0x02
        // For "Buds" the body is 02 04 42 75 64 73, and the 28-byte cap keeps the length within
        // one byte.
        return LeCommand(3, byteArrayOf(subCmd.toByte(), nameBytes.size.toByte()) + nameBytes)
    }

    override fun parsePayload(plaintextPayload: ByteArray): Result<Unit> {
        // 首字节为状态码，缺失时按 UNKNOWN 处理
        val status = plaintextPayload.getOrNull(0) ?: ErrorCode.UNKNOWN.value.toByte()
        return when (val err = ErrorCode.fromValue(status.toUInt8())) {
            ErrorCode.SUCCESS, ErrorCode.RECEIVED -> {
                LeManager.data.updateDeviceName(name)
                Result.success(Unit)
            }
            else -> Result.failure(IllegalStateException(err.meaning))
        }
    }
}
