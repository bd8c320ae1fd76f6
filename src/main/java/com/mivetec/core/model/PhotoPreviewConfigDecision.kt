/*
 * Accept or reject answer for a preview config; a rejection's reason may be null.
 */
package com.mivetec.core.model

sealed class PhotoPreviewConfigDecision {
    data object Accept : PhotoPreviewConfigDecision()

    data class Reject(
        val reason: String? = null,
    ) : PhotoPreviewConfigDecision()
}
