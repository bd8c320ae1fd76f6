/*
 * Builds the command that starts a firmware upgrade and reads the device's reply to it.
 * initCommand packs five little-endian type-length-value records describing rawData into a 26-byte
 * body under command 0x100: version, file type ordinal, CRC32, byte length and flash offset.
 * parsePayload reads the first reply byte as a status code and, on success, returns an optional
 * colon-separated hex signature.
 */
package com.mivetec.core.message

import com.mivetec.core.model.ErrorCode
import com.mivetec.core.model.LeCommand
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.zip.CRC32
import kotlin.collections.joinToString
import kotlin.text.padStart
import kotlin.text.toHexString

class StartOtaMessage(
    val verCode: Short,
    val type: UpgradeFileType,
    val rawData: ByteArray,
    val flashOffset: Int = 0,
) : BaseMessage<String?>() {
    /**
     * The records add up to 4+4+6+6+6 = 26 bytes, so adding a record means growing the allocation
     * too, or put throws BufferOverflowException.
     */
    override fun initCommand(): LeCommand {
        // 预分配精确的字节缓冲区（类型+长度+值，所有字段总共26字节）
        val buffer = ByteBuffer.allocate(26).order(ByteOrder.LITTLE_ENDIAN) // 小端序
        // ver_code (T=1, L=2, V=ver_code)
        buffer.put(1.toByte()) // T
            .put(2.toByte()) // L
            .putShort(verCode)
        // file_type (T=2, L=2, V=upgrade_file_type)
        buffer.put(2.toByte()) // T
            .put(2.toByte()) // L
            .putShort(type.ordinal.toShort())
        // CRC32 (T=3, L=4, V=crc32)
        val crc = CRC32().apply { update(rawData) }
        buffer.put(3.toByte()) // T
            .put(4.toByte()) // L
            .putInt(crc.value.toInt()) // 取CRC32的低32位
        // all_len (T=4, L=4, V=file_size)
        buffer.put(4.toByte()) // T
            .put(4.toByte()) // L
            .putInt(rawData.size)
        // start_address (T=5, L=4, V=flash_addr)
        buffer.put(5.toByte()) // T
            .put(4.toByte()) // L
            .putInt(flashOffset)

        return LeCommand(code = 0x100.toShort(), value = buffer.array())
    }

    override fun parsePayload(plaintextPayload: ByteArray): Result<String?> {
        val errCode = plaintextPayload.getOrNull(0)
            ?: return Result.failure(IllegalStateException("无效响应包"))
        return when (val code = ErrorCode.fromValue(errCode.toUInt8())) {
            ErrorCode.SUCCESS, ErrorCode.RECEIVED -> {
                // With at least 7 bytes, bytes 1 to 6 become a string such as "0A:1B:2C:3D:4E:5F";
                // a shorter successful reply yields null, not a failure.
                val dataSign = if (plaintextPayload.size >= 7) plaintextPayload.copyOfRange(1, 7)
                    .joinToString(":") { it.toHexString().padStart(2, '0') }
                    .uppercase() else null
                return Result.success(dataSign)
            }

            else -> Result.failure(IllegalStateException(code.meaning))
        }
    }
}
