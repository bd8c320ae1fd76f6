/*
 * Error reporting the oversized frame's length and the limit it exceeded.
 */
package com.mivetec.core.model

class PhotoPreviewFrameTooLargeException(
    val frameSize: Int,
    val maxFrameSize: Long
) : PhotoPreviewException(
    "photo preview frame is too large: $frameSize > $maxFrameSize"
)
