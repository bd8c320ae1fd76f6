/*
 * Publishes a new preview state with its elapsed time since the page opened. It marks streaming
 * only for STREAMING and recomputes frame sending from streaming and stream permission.
 */
package com.mivetec.hub.screen.dashboard

import androidx.compose.runtime.MutableState
import com.mivetec.core.model.PhotoPreviewState
import com.mivetec.hub.log.AppLogUtils
import java.util.concurrent.atomic.AtomicBoolean

internal fun updatePreviewState(
    state: PhotoPreviewState,
    pageOpenedAt: Long,
    previewStreaming: AtomicBoolean,
    frameSendingEnabled: AtomicBoolean,
    streamPermissionGranted: AtomicBoolean,
    previewState: MutableState<PhotoPreviewState>
) {
    val elapsed = System.currentTimeMillis() - pageOpenedAt
    AppLogUtils.d("REMOTE_CAMERA", "timeline preview state=$state +${elapsed}ms")
    previewState.value = state
    previewStreaming.set(state == PhotoPreviewState.STREAMING)
    // Reads the flag just set, so with permission off a STREAMING state still leaves frame sending
    // false until the permission callback enables it.
    frameSendingEnabled.set(previewStreaming.get() && streamPermissionGranted.get())
}
