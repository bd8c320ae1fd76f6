/*
 * Stops the remote preview and logs rather than rethrows a failure. It then clears the preview
 * cache and cancels cleanupScope whatever the stop result was.
 */
package com.mivetec.hub.screen.dashboard

import com.ixreno.core.LeManager
import com.mivetec.hub.log.AppLogUtils
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.cancel

internal suspend fun stopPreviewAndCancel(cleanupScope: CoroutineScope) {
    LeManager.stopPhotoPreview()
        .onSuccess {
            AppLogUtils.d("REMOTE_CAMERA", "stopPhotoPreview success")
        }
        .onFailure { error ->
            AppLogUtils.e("REMOTE_CAMERA", "stopPhotoPreview failed", error)
        }
    LeManager.clearPhotoPreviewCache()
    cleanupScope.cancel()
}
