package com.ixreno.core

/** Resumes sending a photo preview frame. */
private class PhotoPreviewFrameContinuation(private val frame: ByteArray) {
    /**
     * Sends the frame with a zero inter-packet delay.
     */
    suspend fun resume(): Result<Unit> =
        LeManager.sendPhotoPreviewFrame(frame, 0L)
}
