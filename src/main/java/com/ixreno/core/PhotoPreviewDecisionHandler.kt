/*
 * Applies a single accept or reject decision to a photo preview config, guarded by a shared flag.
 */
package com.ixreno.core

import com.mivetec.core.model.PhotoPreviewConfig
import com.mivetec.core.model.PhotoPreviewConfigDecision
import java.util.concurrent.atomic.AtomicBoolean

internal class PhotoPreviewDecisionHandler(
    private val approvalHandled: AtomicBoolean,
    private val session: PhotoPreviewSession,
    private val config: PhotoPreviewConfig
) {
    suspend operator fun invoke(decision: PhotoPreviewConfigDecision): Result<PhotoPreviewSession> {
        // The first caller wins the flag; every later call fails, even if the first decision's
        // result was a failure.
        if (!approvalHandled.compareAndSet(false, true)) {
            return Result.failure(IllegalStateException("photo preview config approval already handled"))
        }

        // The preview job is stopped before the config is acknowledged or rejected.
        session.previewJob?.cancel()
        return when (decision) {
            PhotoPreviewConfigDecision.Accept -> session.acknowledgeConfig(config)
            is PhotoPreviewConfigDecision.Reject -> session.rejectConfig(decision.reason ?: "rejected").map { session }
        }
    }
}
