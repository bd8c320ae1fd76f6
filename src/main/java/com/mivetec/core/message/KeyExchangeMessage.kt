/*
 * Runs the opening key exchange under command code 0x00. It sends a random nonce together with
 * that nonce added to the device's MAC address. It then checks that the reply's second six bytes
 * equal its first six plus the same MAC, and reads which encryption the device chose. The MAC
 * bytes, parsed once at construction, tie both the request and the check to one device.
 */
package com.mivetec.core.message

import android.bluetooth.BluetoothDevice
import com.mivetec.core.model.EncryptionAlgorithm
import com.mivetec.core.model.EncryptionModel
import com.mivetec.core.model.LeCommand
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.Date
import java.util.TimeZone
import kotlin.random.Random

class KeyExchangeMessage(device: BluetoothDevice) :
    BaseMessage<EncryptionModel>() {

    /**
     * Parses each colon-separated hex pair into a byte; a part that is not hex throws
     * NumberFormatException at construction.
     */
    private val macAddress: ByteArray = device.address.split(":")
        .map { it.toInt(16).toByte() }
        .toByteArray()

    override fun initCommand(): LeCommand {
        val random = Random.nextBytes(6)
        // Adds byte by byte modulo 256, e.g. random 0xF0 plus MAC 0x20 gives 0x10.
        val iv = random.zip(macAddress) { randomByte, macByte ->
            (macByte.toUInt8() + randomByte.toUInt8()).toByte()
        }.toByteArray()
        val timestampSeconds = (System.currentTimeMillis() / 1000).toInt()
        // Offset in 15-minute units, so UTC+8 gives 28800000 / 900000 = 32.
        val timezoneOffset = (TimeZone.getDefault().getOffset(Date().time) / (15 * 60 * 1000)).toByte()
        // 18 bytes: 6 random, 6 derived, a 0x01 byte, a 4-byte little-endian Unix time in seconds
        // and the 1-byte offset.
        val payload = ByteBuffer.allocate(18).apply {
            order(ByteOrder.LITTLE_ENDIAN)
            put(random)
            put(iv)
            put(0b00000001.toByte())
            putInt(timestampSeconds)
            put(timezoneOffset)
        }.array()
        return LeCommand(0x00, payload)
    }

    override fun parsePayload(plaintextPayload: ByteArray): Result<EncryptionModel> {
        val buffer = ByteBuffer.wrap(plaintextPayload).order(ByteOrder.LITTLE_ENDIAN)
        // A reply shorter than 12 bytes throws BufferUnderflowException here rather than returning
        // a failure.
        val iv = ByteArray(6).also { buffer.get(it) }
        val platformIv = ByteArray(6).also { buffer.get(it) }
        val checkMacAddress = iv.zip(macAddress) { ivByte, macByte ->
            (macByte.toUInt8() + ivByte.toUInt8()).toByte()
        }.toByteArray()

        if (!checkMacAddress.contentEquals(platformIv)) {
            return Result.failure(IllegalStateException("校验失败"))
        }
        var type = EncryptionAlgorithm.PLAINTEXT
        val plaintextModel = EncryptionModel(type, null)
        // A missing or unknown algorithm byte, or an XOR reply without its key byte, leaves the
        // result as PLAINTEXT with no key.
        val model = runCatching {
            var byte = buffer.get()
            EncryptionAlgorithm.fromValue(byte)?.let { type = it }
            if (type == EncryptionAlgorithm.XOR) {
                EncryptionModel(type, buffer.get())
            } else {
                plaintextModel
            }
        }.getOrDefault(plaintextModel)
        return Result.success(model)
    }

}
