/*
 * Logs each preview frame's byte size, then hands the bytes to updateFrame to refresh the preview
 * bitmap state.
 */
package com.mivetec.hub.screen.dashboard

import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.ImageBitmap
import com.mivetec.hub.log.AppLogUtils

internal fun updatePreviewFrame(frame: ByteArray, previewBitmap: MutableState<ImageBitmap?>) {
    AppLogUtils.d("REMOTE_CAMERA", "preview frame size=${frame.size}")
    updateFrame(previewBitmap, frame)
}
