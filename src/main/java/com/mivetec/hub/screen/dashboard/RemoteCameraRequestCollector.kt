/*
 * Routes photo preview requests arriving from a flow. Config approval requests go to
 * handleConfigApprovalRequest along with the screen's shared Compose state and a source tag.
 * Device stop requests are only logged with their reason and the time since the page opened.
 */
package com.mivetec.hub.screen.dashboard

import androidx.compose.runtime.MutableState

import com.mivetec.core.model.PhotoPreviewConfig
import com.mivetec.core.model.PhotoPreviewRequest
import com.mivetec.hub.log.AppLogUtils

import kotlinx.coroutines.flow.FlowCollector

internal class RemoteCameraRequestCollector(
    private val pageOpenedAt: Long,
    private val handledConfigRequestAtMs: MutableState<Long>,
    private val previewStartHandled: MutableState<Boolean>,
    private val cameraPermissionGranted: MutableState<Boolean>,
    private val activePreviewConfig: MutableState<PhotoPreviewConfig?>
) : FlowCollector<PhotoPreviewRequest> {
    override suspend fun emit(value: PhotoPreviewRequest) {
        when (value) {
            is PhotoPreviewRequest.ConfigApprovalRequested -> {
                // The MutableState holders are passed as references, so the handler reads and
                // writes the same state the screen observes. The source string marks this call
                // path.
                handleConfigApprovalRequest(
                    pageOpenedAt = pageOpenedAt,
                    handledConfigRequestAtMs = handledConfigRequestAtMs,
                    previewStartHandled = previewStartHandled,
                    cameraPermissionGranted = cameraPermissionGranted,
                    activePreviewConfig = activePreviewConfig,
                    request = value,
                    source = "screen-collector"
                )
            }

            is PhotoPreviewRequest.DeviceStopRequested -> {
                // Stop requests change no state here. For example, one received 2300 ms after the
                // page opened logs +2300ms.
                AppLogUtils.d(
                    "REMOTE_CAMERA",
                    "screen collector device stop reason=${value.reason} +${System.currentTimeMillis() - pageOpenedAt}ms"
                )
            }
        }
    }
}
