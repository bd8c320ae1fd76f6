/*
 * Reassembles one framed package from BLE fragments. A first fragment must start with the 3-byte
 * LeCommand.QYS marker, a 2-byte code and a 2-byte payload length, all little-endian, and its code
 * must equal the expected one. A payload that fits is returned whole; otherwise it goes into a
 * buffer that later fragments fill. That buffer is the only state kept between calls and is
 * cleared when a package completes.
 */
package com.mivetec.core.message

import com.ixreno.core.ByteSegment
import com.ixreno.core.CompletePackage
import com.ixreno.core.ErrorMessage
import com.ixreno.core.MergePending
import com.ixreno.core.MergeResult
import com.mivetec.core.model.LeCommand
import com.mivetec.core.model.LePackageMerge
import java.nio.ByteBuffer
import java.nio.ByteOrder
import timber.log.Timber

class LinkPackageMerge(
    private val targetCode: Short,
    private val isResponse: Boolean = true,
) : LePackageMerge {
    /**
     * Non-null only while a package is partly received; its capacity is the declared payload
     * length.
     */
    private var buffer: ByteBuffer? = null
    override fun collectAndMerge(bytes: ByteArray): MergeResult {
        try {
            // Responses carry the command code with the top bit set, so code 0x21 is matched as
            // 0x8021.
            val targetCode = if (isResponse) (targetCode.toInt() or 0x8000).toShort() else targetCode
            val data: ByteBuffer? = this.buffer
            // A continuation fragment carries no header, so it is taken before any header is read.
            if (data == null) {
                val buffer = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN)
                // A fragment under 7 bytes makes these reads throw, which the catch turns into an
                // ErrorMessage.
                val qysRequest = ByteArray(3).also { buffer.get(it) }
                val code: Short = buffer.short
                val payloadSize: Short = buffer.short
                if (LeCommand.QYS.contentEquals(qysRequest) && code == targetCode) {
                    //  当前数据可以组装出完成包
                    val remaining = buffer.remaining()
                    // E.g. a declared length of 10 with 10 or more bytes after the header
                    // completes at once; bytes after the payload are not read.
                    if (remaining >= payloadSize) {
                        val payload = ByteArray(payloadSize.toInt()).also { buffer.get(it) }
                        val completePackage = CompletePackage(code, payload)
                        return if ((code.toInt() and 0xFFFF) >= 0x8000) {// 响应包
                            Timber.d("设备响应 -> $completePackage")
                            completePackage
                        } else {// 请求包
                            Timber.w("设备请求 -> $completePackage")
                            completePackage
                        }
                    }
                    // 表明该包是第一次收到
                    val data =
                        ByteBuffer.allocate(payloadSize.toInt()).order(ByteOrder.LITTLE_ENDIAN)
                            .also { this.buffer = it }
                    val payload = ByteArray(buffer.remaining()).also { buffer.get(it) }
                    data.put(payload)
                    return ByteSegment(payload)
                } else {
                    // Fragments without the marker or with another code are ignored and leave no
                    // state.
                    return MergePending.instance
                }
            } else {
                // Example: length 20 with 13 bytes in the first fragment leaves 7; a 10-byte
                // fragment then supplies 7 and completes, and its last 3 bytes are not stored.
                val remaining = data.remaining()
                if (remaining > bytes.size) {
                    data.put(bytes)
                    return ByteSegment(bytes)
                }
                val payload = bytes.sliceArray(0 until remaining)
                data.put(payload)
                // Uses the adjusted code, since only a fragment whose header matched it could have
                // started the buffer.
                val completePackage = CompletePackage(targetCode, data.array())
                this.buffer = null
                // 告诉APP完成
                return completePackage
            }
        } catch (e: Exception) {
            return ErrorMessage(e.message ?: "Unknow")
        }
    }

}
