package com.ixreno.core

class PhotoPreviewContinuation2 {
    /**
     * Forwards enabled unchanged, null included, and returns the Result without unwrapping it.
     */
    suspend fun run(enabled: Boolean?): Result<PhotoPreviewStatus> {
        return LeManager.configurePhotoPreview(enabled)
    }
}
