/*
 * Converts a preview bitmap to JPEG bytes on Dispatchers.IO, keeping the encoding off the caller's
 * thread.
 */
package com.mivetec.hub.screen.dashboard

import android.graphics.Bitmap

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun encodePreviewJpeg(previewSnapshot: Bitmap): ByteArray {
    return withContext(Dispatchers.IO) {
        previewSnapshot.toJpegBytes()
    }
}
