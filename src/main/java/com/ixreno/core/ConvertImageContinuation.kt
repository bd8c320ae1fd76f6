package com.ixreno.core

class ConvertImageContinuation {
    suspend fun run(isDynamic: Boolean): Result<ByteArray> {
        // Only isDynamic is passed; the first three arguments are always null here.
        return LeManager.convertWallpaperImageToRawPar(null, null, null, isDynamic)
    }
}
