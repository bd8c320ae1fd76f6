/*
 * Holds image bytes, screen size and config, and passes them with the dynamic flag to LeManager's
 * raw-par conversion.
 */
package com.ixreno.core

class ConvertImageContinuation(
    private val imageData: ByteArray,
    private val screenSize: com.mivetec.core.model.WallpaperScreenSize,
    private val config: com.mivetec.core.model.WallpaperParConfig,
) {
    suspend fun run(isDynamic: Boolean): Result<ByteArray> {
        return LeManager.convertWallpaperImageToRawPar(imageData, screenSize, config, isDynamic)
    }
}
