/*
 * Decodes a scan result's manufacturer data for id 22865 into AdvData. It returns null when there
 * is no scan record, no such data, or too few bytes. Two leading bytes are read first, and every
 * remaining byte is XORed with the second of them. The result is then read little-endian as a
 * 6-byte id, a type, three battery bytes and a 4-byte image id.
 */
@file:JvmName("AdvDataKt")

package com.mivetec.core.model

import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlin.experimental.xor
import no.nordicsemi.android.support.v18.scanner.ScanResult

fun ScanResult.toAdvData(): AdvData? {
    val recordData = this.scanRecord ?: return null
    
    return recordData.getManufacturerSpecificData(22865)?.let {
        runCatching {
            val byteBuffer = ByteBuffer.wrap(it)
                .order(ByteOrder.LITTLE_ENDIAN)
            byteBuffer.rewind()
            val csidLow = byteBuffer.get()
            val sequence = byteBuffer.get()
            
            // 其余数据与 sequence 异或还原
            val encodedData = ByteArray(byteBuffer.remaining())
                .also { buffer -> byteBuffer.get(buffer) }
                .map {
                    it xor sequence
                }

            val byteBuffer2 = ByteBuffer.wrap(encodedData.toByteArray()).order(ByteOrder.LITTLE_ENDIAN)
            val gateId = ByteArray(6).also { buffer -> byteBuffer2.get(buffer) }
            // The type's width depends on what is left: 11 or more bytes means a 4-byte type
            // (4+3+4), otherwise a 2-byte one (2+3+4 = 9).
            val gateType = if (byteBuffer2.remaining() >= 11) byteBuffer2.int else byteBuffer2.short.toInt()
            val boxBattery = byteBuffer2.get()
            val leftBattery = byteBuffer2.get()
            val rightBattery = byteBuffer2.get()
            val imageId = byteBuffer2.int

            AdvData(gateType, boxBattery, leftBattery, rightBattery, imageId)
        }.getOrNull()
    }
}
