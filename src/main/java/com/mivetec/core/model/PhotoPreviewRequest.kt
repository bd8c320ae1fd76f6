/*
 * Two request kinds: config approval, which carries its own reply callback, and device stop, which
 * has an optional reason.
 */
package com.mivetec.core.model

import com.ixreno.core.PhotoPreviewSession

sealed class PhotoPreviewRequest {
    /**
     * If no respond callback is supplied, answering yields a PhotoPreviewNotConnectedException
     * failure instead of a session.
     */
    data class ConfigApprovalRequested(
        val config: PhotoPreviewConfig,
        val initiator: PhotoPreviewInitiator,
        val requestedAtMs: Long = System.currentTimeMillis(),
        val respond: suspend (PhotoPreviewConfigDecision) -> Result<PhotoPreviewSession> = {
            Result.failure(PhotoPreviewNotConnectedException())
        }
    ) : PhotoPreviewRequest()

    data class DeviceStopRequested(
        val reason: String? = null,
        val requestedAtMs: Long = System.currentTimeMillis()
    ) : PhotoPreviewRequest()
}
