/*
 * Validates the inputs, then fills one exactly sized buffer with the header followed by the
 * payload. Bad input becomes a failed Result rather than an exception, and no state is kept
 * between calls.
 */
package com.mivetec.core.usecase

import com.mivetec.core.model.WallpaperInvalidParDataException
import com.mivetec.core.model.WallpaperScreenSize
import java.nio.ByteBuffer
import java.nio.ByteOrder

/**
 * Builds the wallpaper package sent to the watch: a 72-byte header
 * followed by the raw .par data.
 *
 * All multi-byte integer fields are little-endian.
 */
object WallpaperPackageBuilder {
    fun build(
        rawParData: ByteArray,
        screenSize: WallpaperScreenSize,
    ): Result<ByteArray> {
        if (rawParData.isEmpty()) {
            return Result.failure(WallpaperInvalidParDataException("raw PAR data is empty"))
        }
        // Each dimension goes into a 16-bit field, so this range keeps it within unsigned 16 bits;
        // 65535 is written as the bytes FF FF.
        if (screenSize.width !in 1..65535 || screenSize.height !in 1..65535) {
            return Result.failure(
                WallpaperInvalidParDataException(
                    "invalid wallpaper screen size: ${screenSize.width}x${screenSize.height}",
                ),
            )
        }

        // A 1000-byte payload gives 1072, which is both the allocation size and the total-size
        // field written below.
        val packageSize = rawParData.size + FAT16_HEADER_SIZE

        val headerBytes = ByteArray(32)
        headerBytes[0] = 0x01

        // The header fields below must total exactly 72 bytes (2+2+4+32+2+2+2+2+4+4 = 56, then
        // 4+2+2+4+4 = 16). Adding a field without raising FAT16_HEADER_SIZE overflows the buffer.
        val buffer = ByteBuffer.allocate(packageSize).order(ByteOrder.LITTLE_ENDIAN)

        buffer.putShort(0x4657.toShort())
        buffer.putShort(REQUIRED_FAT16_FILE_ID.toShort())
        buffer.putInt(0x12345678)
        buffer.put(headerBytes)
        buffer.putShort(0.toShort())
        // Height is written before width, here and in the halved pair.
        buffer.putShort(screenSize.height.toShort())
        buffer.putShort(screenSize.width.toShort())
        buffer.putShort(1.toShort())
        buffer.putInt(packageSize)
        buffer.putInt(FAT16_HEADER_SIZE)

        buffer.put(0x02.toByte())
        buffer.put(0x80.toByte())
        buffer.put(0x01.toByte())
        buffer.put(0x01.toByte())
        // Half of the screen size
        buffer.putShort((screenSize.height / 2).toShort())
        // Integer division truncates, so a width of 467 is written as 233.
        buffer.putShort((screenSize.width / 2).toShort())
        buffer.putInt(0)
        buffer.putInt(0)
        buffer.put(rawParData)

        // array() returns the whole backing array, which is fully written because the buffer was
        // sized exactly.
        return Result.success(buffer.array())
    }

    private const val FAT16_HEADER_SIZE = 72
    private const val REQUIRED_FAT16_FILE_ID = 1047
}
