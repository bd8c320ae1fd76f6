package com.ixreno.core

class PhotoPreviewContinuation2(private val config: com.mivetec.core.model.PhotoPreviewConfig) {
    /**
     * Sends the config and returns the Result without unwrapping it.
     */
    suspend fun run(): Result<Unit> {
        return LeManager.configurePhotoPreview(config)
    }
}
