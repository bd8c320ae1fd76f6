// Stand-in for uCrop's crop screen (see UCrop.kt): no UI, it crops at once and returns the result.
package com.yalantis.ucrop

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Bundle

class UCropActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val result = runCatching { crop(intent) }
        result.onSuccess { setResult(RESULT_OK, Intent().putExtra(UCrop.EXTRA_OUTPUT_URI, it)) }
        result.onFailure { setResult(UCrop.RESULT_ERROR, Intent().putExtra(UCrop.EXTRA_ERROR, it)) }
        finish()
    }

    @Suppress("DEPRECATION")
    private fun crop(intent: Intent): Uri {
        val source = intent.getParcelableExtra<Uri>(UCrop.EXTRA_INPUT_URI) ?: error("no source image")
        val destination = intent.getParcelableExtra<Uri>(UCrop.EXTRA_OUTPUT_URI) ?: error("no destination")
        val bitmap = contentResolver.openInputStream(source)?.use { BitmapFactory.decodeStream(it) }
            ?: error("cannot decode $source")
        // The largest centred rectangle with the requested ratio (the whole image without a ratio).
        val ax = intent.getFloatExtra(UCrop.EXTRA_ASPECT_X, 0f)
        val ay = intent.getFloatExtra(UCrop.EXTRA_ASPECT_Y, 0f)
        var w = bitmap.width
        var h = bitmap.height
        if (ax > 0f && ay > 0f) {
            if (w * ay > h * ax) w = (h * ax / ay).toInt().coerceAtLeast(1) else h = (w * ay / ax).toInt().coerceAtLeast(1)
        }
        var out = Bitmap.createBitmap(bitmap, (bitmap.width - w) / 2, (bitmap.height - h) / 2, w, h)
        val maxW = intent.getIntExtra(UCrop.EXTRA_MAX_WIDTH, 0)
        val maxH = intent.getIntExtra(UCrop.EXTRA_MAX_HEIGHT, 0)
        if (maxW > 0 && maxH > 0 && (w > maxW || h > maxH)) {
            val scale = minOf(maxW.toFloat() / w, maxH.toFloat() / h)
            out = Bitmap.createScaledBitmap(out, (w * scale).toInt().coerceAtLeast(1), (h * scale).toInt().coerceAtLeast(1), true)
        }
        val format = intent.getStringExtra(UCrop.EXTRA_FORMAT)?.let { Bitmap.CompressFormat.valueOf(it) }
            ?: Bitmap.CompressFormat.JPEG
        val quality = intent.getIntExtra(UCrop.EXTRA_QUALITY, 90)
        contentResolver.openOutputStream(destination)?.use { out.compress(format, quality, it) }
            ?: error("cannot write $destination")
        return destination
    }
}
