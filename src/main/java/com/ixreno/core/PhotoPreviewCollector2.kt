/*
 * Collects the manager's photo-preview-enabled reports, passing each to a
 * PhotoPreviewReportCollector.
 */
package com.ixreno.core

class PhotoPreviewCollector2(
    private val session: PhotoPreviewSession
) {
    suspend fun run() {
        session.manager.data.photoPreviewEnabledReports.collect(
            PhotoPreviewReportCollector(session)
        )
    }
}
