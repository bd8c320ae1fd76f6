/*
 * Turns arbitrary image bytes into PAR wallpaper data for a given screen size. convert runs
 * preprocessWallpaper, which decodes the image, resizes it to exactly the screen dimensions and
 * re-encodes it as lossless PNG. It then hands that PNG to ParTool.imageDataToPar with the flags
 * from the config. Any exception is returned as a failed Result instead of propagating, including
 * a bad screen size, an undecodable image or a null PAR result.
 */
package com.mivetec.core.model

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import com.bluetrum.abpartool.ParTool
import java.io.ByteArrayOutputStream
import kotlin.math.max
import timber.log.Timber

object AbParToolWallpaperParConverter : WallpaperParConverter {

    private fun preprocessWallpaper(
        imageData: ByteArray,
        screenSize: WallpaperScreenSize,
        maintainAspectRatio: Boolean,
    ): ByteArray {
        // This check runs before decoding because createScaledBitmap and createBitmap reject
        // non-positive sizes.
        if (screenSize.width <= 0 || screenSize.height <= 0) {
            throw WallpaperInvalidParDataException(
                "invalid wallpaper screen size: ${screenSize.width}x${screenSize.height}"
            )
        }

        val inputBitmap = BitmapFactory.decodeByteArray(imageData, 0, imageData.size)
            ?: throw WallpaperInvalidParDataException("decode wallpaper image failed")

        Timber.d(
            "壁纸原图: bytes=${imageData.size}, size=${inputBitmap.width}x${inputBitmap.height}, target=${screenSize.width}x${screenSize.height}, maintainAspectRatio=$maintainAspectRatio"
        )
        val outputBitmap = if (maintainAspectRatio) {
            val targetWidth = screenSize.width
            val targetHeight = screenSize.height
            // The image is scaled to cover the target, not to fit inside it: the larger ratio
            // makes both sides reach the target. For example, 400x300 into 240x240 gives max(0.6,
            // 0.8) = 0.8, which scales the image to 320x240.
            val scale = max(
                targetWidth.toFloat() / inputBitmap.width,
                targetHeight.toFloat() / inputBitmap.height
            )

            // Float truncation can land one pixel short of the target, which would make the crop
            // below run past the bitmap edge; coerceAtLeast prevents that.
            val scaledWidth = (inputBitmap.width * scale).toInt().coerceAtLeast(targetWidth)
            val scaledHeight = (inputBitmap.height * scale).toInt().coerceAtLeast(targetHeight)

            val scaledBitmap = Bitmap.createScaledBitmap(
                inputBitmap,
                scaledWidth,
                scaledHeight,
                true
            )

            // Centers the crop window; for a 320x240 scaled bitmap the offsets are 40 and 0.
            val cropX = ((scaledWidth - targetWidth) / 2).coerceAtLeast(0)
            val cropY = ((scaledHeight - targetHeight) / 2).coerceAtLeast(0)

            Bitmap.createBitmap(
                scaledBitmap,
                cropX,
                cropY,
                targetWidth,
                targetHeight
            ).also {
                if (scaledBitmap != inputBitmap) {
                    scaledBitmap.recycle()
                }
            }
        } else {
            // Without aspect preservation the image is stretched straight to the screen size.
            Bitmap.createScaledBitmap(
                inputBitmap,
                screenSize.width,
                screenSize.height,
                true
            )
        }

        // The finally block releases the resized and decoded bitmaps even when compression throws.
        // The identity check avoids recycling the input twice when scaling returned the same
        // bitmap.
        return try {
            ByteArrayOutputStream().use { stream ->
                outputBitmap.compress(Bitmap.CompressFormat.PNG, 100, stream)
                stream.toByteArray().also {
                    Timber.d(
                        "壁纸预处理后: size=${outputBitmap.width}x${outputBitmap.height}, pngBytes=${it.size}"
                    )
                }
            }
        } finally {
            if (outputBitmap != inputBitmap) {
                outputBitmap.recycle()
            }
            inputBitmap.recycle()
        }
    }

    override suspend fun convert(
        imageData: ByteArray,
        screenSize: WallpaperScreenSize,
        config: WallpaperParConfig,
        maintainAspectRatio: Boolean,
    ): Result<ByteArray> {
        return runCatching {
            val processedImageData = preprocessWallpaper(
                imageData,
                screenSize,
                maintainAspectRatio
            )
            val parData = ParTool.imageDataToPar(
                processedImageData,
                config.runAlpha,
                config.useFilter,
                config.supportRotate
            ) ?: throw WallpaperInvalidParDataException(
                "ABParTool imageDataToPar returned null"
            )

            Timber.d(
                "壁纸PAR转换完成: processedPngBytes=${processedImageData.size}, rawParBytes=${parData.size}, runAlpha=${config.runAlpha}, useFilter=${config.useFilter}, supportRotate=${config.supportRotate}"
            )
            parData
        }
    }
}
