/*
 * Suspending contract that converts image bytes into PAR bytes for a screen size and returns a
 * Result.
 */
package com.mivetec.core.model

interface WallpaperParConverter {
    suspend fun convert(
        imageData: ByteArray,
        screenSize: WallpaperScreenSize,
        config: WallpaperParConfig,
        maintainAspectRatio: Boolean
    ): Result<ByteArray>
}
