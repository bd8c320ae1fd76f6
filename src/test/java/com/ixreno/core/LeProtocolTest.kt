/*
 * Checks the SDK's wire format with no device: building a command frame through an XOR model,
 * reassembling a reply split over two writes, parsing the key-exchange payload, and decoding
 * status bytes and the feature bitmap.
 */
package com.ixreno.core

import android.app.Application
import android.bluetooth.BluetoothAdapter
import com.mivetec.core.message.KeyExchangeMessage
import com.mivetec.core.message.LinkPackageMerge
import com.mivetec.core.model.DeviceFeature
import com.mivetec.core.model.EncryptionAlgorithm
import com.mivetec.core.model.EncryptionModel
import com.mivetec.core.model.ErrorCode
import com.mivetec.core.model.LeCommand
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** Framing, reassembly, key exchange and status codes as the SDK codes them. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class LeProtocolTest {
    /**
     * An XOR model with key 0x5A, used to encrypt the payload in the framing test.
     */
    private val xor = EncryptionModel(EncryptionAlgorithm.XOR, 0x5A)

    @Test
    fun frameIsQysCodeLengthThenEncryptedPayload() {
        val frame = LeCommand(0x0102, byteArrayOf(1, 2)).buildCommand(xor::encrypt)
        // Three header bytes come first. Then come code 0x0102 low byte first (0x02, 0x01) and
        // length 2 as two bytes (2, 0), and last payload 1, 2 XORed with 0x5A, which gives 0x5B,
        // 0x58.
        assertArrayEquals(byteArrayOf(0x51, 0x59, 0x53, 0x02, 0x01, 2, 0, 0x5B, 0x58), frame)
    }

    @Test
    fun replyIsReassembledFromFragmentsAndOtherCodesAreNotTaken() {
        val merge = LinkPackageMerge(0x0022)
        val payload = ByteArray(20) { it.toByte() }
        // A 7-byte header with reply code 0x8022 (bytes 0x22, 0x80) and length 20, so 27 bytes in
        // all. The first 24 leave the payload short and yield only a segment.
        val frame = byteArrayOf(0x51, 0x59, 0x53, 0x22, 0x80.toByte(), 20, 0) + payload
        assertTrue(merge.collectAndMerge(frame.copyOf(24)) is ByteSegment)
        val done = merge.collectAndMerge(frame.copyOfRange(24, frame.size)) as CompletePackage // 3-byte tail
        assertArrayEquals(payload, done.bytes)
        assertEquals(0x8022.toShort(), done.code)
        val other = byteArrayOf(0x51, 0x59, 0x53, 0x10, 0x80.toByte(), 1, 0, 0)
        // A reply with code 0x8010 does not match the awaited 0x0022 and is left pending.
        assertEquals(MergePending, LinkPackageMerge(0x0022).collectAndMerge(other))
    }

    @Test
    fun keyExchangeChecksTheDeviceIvAndTakesTheXorKey() {
        val mac = byteArrayOf(0xC0.toByte(), 0xFF.toByte(), 0xEE.toByte(), 0, 0x11, 0x22)
        val device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("C0:FF:EE:00:11:22")
        val iv = ByteArray(6) { (it + 1).toByte() }
        // The device's second 6 bytes must be the MAC plus the IV, byte by byte. After them, the
        // trailing bytes 1, 0x33 yield XOR with key 0x33.
        val platformIv = ByteArray(6) { (mac[it] + iv[it]).toByte() }
        val model = KeyExchangeMessage(device).parsePayload(iv + platformIv + byteArrayOf(1, 0x33)).getOrThrow()
        assertEquals(EncryptionModel(EncryptionAlgorithm.XOR, 0x33), model)
        // Zeroing the last byte breaks the sum (0x22 + 6 = 0x28). This payload also lacks the
        // trailing bytes, and parsing fails with the check message.
        platformIv[5] = 0
        assertEquals("校验失败", KeyExchangeMessage(device).parsePayload(iv + platformIv).exceptionOrNull()?.message)
    }

    @Test
    fun statusBytesAndFeatureBitsDecode() {
        assertEquals(ErrorCode.UNKNOWN, ErrorCode.fromValue(0x77))
        assertEquals(ErrorCode.PARAM_ERR, ErrorCode.fromValue(2))
        assertEquals(setOf(DeviceFeature.NOISE_CONTROL, DeviceFeature.CAMERA_PREVIEW),
            DeviceFeature.parseBitmap(byteArrayOf(1, 0x10)))
    }
}
