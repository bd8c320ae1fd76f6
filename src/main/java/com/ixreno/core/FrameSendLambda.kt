/*
 * Sends one photo-preview frame to the device as a series of no-response writes on the notify
 * characteristic, returning a Result. It refuses when the connection is not LeConnected, when
 * preview state is not STREAMING, or when the characteristic is missing. Each packet carries frame
 * bytes plus one trailing flag byte: 1 while more packets follow, 0 on the last. The first failed
 * write stops the loop, and its error is returned.
 */
package com.ixreno.core

import com.mivetec.core.exception.LostConnectionException
import com.mivetec.core.model.LeConnected
import com.mivetec.core.model.PhotoPreviewState
import kotlinx.coroutines.delay
import timber.log.Timber

/** Photo-preview frame send: chunk a frame into packets with a trailing
 *  continuation byte (all packets except last = 1) and an optional delay between packets. */
internal class FrameSendLambda(
    private val frameData: ByteArray,
    private val interPacketDelayMs: Long,
) {
    suspend fun invoke(): Result<Unit> {
        if (LeManager.connectionFlow.value !is LeConnected) {
            return Result.failure(LostConnectionException())
        }

        // Frames are only sent while the device has authorized streaming.
        if (LeManager.data.photoPreviewState != PhotoPreviewState.STREAMING) {
            Timber.w("[拍照预览] 设备未授权传输，拒绝发送帧 state=${LeManager.data.photoPreviewState}")
            return Result.failure(IllegalStateException("photo preview stream is not ready"))
        }
        val characteristic =
            LeManager.notifyCharacteristic
                ?: return Result.failure(IllegalStateException("data characteristic unavailable"))

        // Payload per packet = ceiling - 1 byte reserved for the continuation flag.
        val chunkSize = (LeManager.peripheral.payloadLimit() - 1).coerceAtLeast(1)

        // An empty frame still goes out as one packet that holds only the final flag 0, so the
        // receiver sees a frame end.
        if (frameData.isEmpty()) {
            Timber.d("[拍照预览] 发送空帧")
            return LeManager.peripheral.sendRequest(
                characteristic,
                byteArrayOf(0x00),
                WriteType.NoResponse,
            )
        }

        var offset = 0
        var failedResult: Result<Unit>? = null
        var packetIndex = 0
        while (offset < frameData.size) {
            // For example, with payloadLimit 20 the chunkSize is 19, so a 40-byte frame becomes
            // payloads of 19, 19 and 2 bytes with flags 1, 1, 0. The coerceAtLeast(1) keeps the
            // loop advancing even when the limit is 1 or less.
            val end = minOf(offset + chunkSize, frameData.size)
            // Non-last packet carries a trailing continuation byte of 1.
            val continuation = if (end < frameData.size) 1 else 0
            val payload = frameData.copyOfRange(offset, end)
            val pkt = ByteArray(payload.size + 1)
            payload.copyInto(pkt, 0)
            pkt[pkt.size - 1] = continuation.toByte()
            // Each packet adds one byte to its payload, so a packet never exceeds payloadLimit
            // when that limit is at least 2.
            val result = LeManager.peripheral.sendRequest(characteristic, pkt, WriteType.NoResponse)
            if (result.isFailure) {
                failedResult = result
                break
            }
            // The delay also follows the last packet. It is skipped when the value is zero or
            // negative.
            if (interPacketDelayMs > 0) delay(interPacketDelayMs)
            offset = end
            packetIndex++
        }
        // On failure, packetIndex is the zero-based index of the packet that failed. On success it
        // equals the number of packets sent.
        if (failedResult != null) {
            val error = failedResult.exceptionOrNull()
            Timber.w("[拍照预览] 发送帧失败 大小=${frameData.size} 包序号=$packetIndex 错误=${error?.message}")
            return Result.failure(error ?: IllegalStateException("send frame failed"))
        }
        Timber.d("[拍照预览] 发送帧完成 大小=${frameData.size} 分包数=$packetIndex 每包载荷=$chunkSize")
        return Result.success(Unit)
    }
}
