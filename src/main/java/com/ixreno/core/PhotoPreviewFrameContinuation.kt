package com.ixreno.core

/** Resumes sending a photo preview frame. */
private class PhotoPreviewFrameContinuation {
    /**
     * Always sends with a null frame and a zero inter-packet delay.
     */
    suspend fun resume(): Result<Unit> =
        LeManager.sendPhotoPreviewFrame(null, 0L)
}
