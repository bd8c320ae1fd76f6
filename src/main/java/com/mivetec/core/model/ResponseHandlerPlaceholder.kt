/*
 * Ignores the decision and always returns a failed Result carrying UnsupportedOperationException,
 * so no session is produced.
 */
package com.mivetec.core.model

import com.ixreno.core.PhotoPreviewSession

internal suspend fun ResponseHandlerPlaceholder(
    decision: PhotoPreviewConfigDecision
): Result<PhotoPreviewSession> {
    return Result.failure(
        UnsupportedOperationException("response handler is not attached")
    )
}
