/*
 * Turns LeManager photo-preview callbacks into Compose state and shared atomic flags for the
 * dashboard. A notified config is always stored, but it is acknowledged only when camera
 * permission is granted and the format is JPEG. State changes and frames are handed to coroutines
 * on the shared scope, while stream-permission changes write the atomic flags directly. Both the
 * state path and the permission path recompute frame sending as streaming AND permission. A lens
 * request either starts a countdown capture or flips the local lens.
 */
package com.mivetec.hub.screen.dashboard

import android.content.Context

import androidx.camera.view.PreviewView
import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.ImageBitmap

import com.ixreno.core.LeManager
import com.mivetec.core.model.PhotoPreviewConfig
import com.mivetec.core.model.PhotoPreviewDataFormat
import com.mivetec.core.model.PhotoPreviewDelegate
import com.mivetec.core.model.PhotoPreviewLensAction
import com.mivetec.core.model.PhotoPreviewLensActionRequest
import com.mivetec.core.model.PhotoPreviewState
import com.mivetec.hub.log.AppLogUtils

import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicReference

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class RemoteCameraPhotoPreviewDelegate(
    private val pageOpenedAt: Long,
    private val activePreviewConfig: MutableState<PhotoPreviewConfig?>,
    private val cameraPermissionGranted: MutableState<Boolean>,
    private val scope: CoroutineScope,
    private val previewStreaming: AtomicBoolean,
    private val frameSendingEnabled: AtomicBoolean,
    private val streamPermissionGranted: AtomicBoolean,
    private val previewState: MutableState<PhotoPreviewState>,
    private val previewBitmap: MutableState<ImageBitmap?>,
    private val countdownButtonSeconds: MutableState<Int>,
    private val countdown: MutableState<Int?>,
    private val captureInFlight: MutableState<Boolean>,
    private val latestPreviewJpeg: AtomicReference<ByteArray?>,
    private val context: Context,
    private val previewView: MutableState<PreviewView?>,
    private val lensFacing: MutableState<Int>
) : PhotoPreviewDelegate {
    override fun onPhotoPreviewConfigNotified(config: PhotoPreviewConfig) {
        AppLogUtils.d(
            "REMOTE_CAMERA",
            "timeline delegate config notified ${formatPhotoPreviewRotation(config)} config=$config +${System.currentTimeMillis() - pageOpenedAt}ms"
        )
        // Stored before the checks, so a config that is rejected below is still recorded as
        // active.
        activePreviewConfig.value = config
        if (!cameraPermissionGranted.value || config.dataFormat != PhotoPreviewDataFormat.JPEG) {
            AppLogUtils.d(
                "REMOTE_CAMERA",
                "delegate config rejected permission=${cameraPermissionGranted.value} format=${config.dataFormat}"
            )
            return
        }
        // The acknowledge method is internal to the SDK module, so it is invoked reflectively.
        runCatching {
            // The name carries the suffix Kotlin adds to internal members. A missing method or a
            // throwing call lands in onFailure and is only logged, and the stored config is kept
            // either way.
            LeManager
                .javaClass
                .getMethod("acknowledgePhotoPreviewConfig\$aosSDK_release")
                .invoke(LeManager)
        }
            .onSuccess {
                AppLogUtils.d(
                    "REMOTE_CAMERA",
                    "timeline delegate config acknowledged +${System.currentTimeMillis() - pageOpenedAt}ms"
                )
            }
            .onFailure { throwable ->
                AppLogUtils.e("REMOTE_CAMERA", "delegate config acknowledge failed", throwable)
            }
    }

    /**
     * Only logs the apply timing and changes no state.
     */
    override fun onPhotoPreviewConfigApplied(config: PhotoPreviewConfig) {
        AppLogUtils.d(
            "REMOTE_CAMERA",
            "timeline delegate config applied ${formatPhotoPreviewRotation(config)} config=$config +${System.currentTimeMillis() - pageOpenedAt}ms"
        )
    }

    override fun onPhotoPreviewStateChanged(state: PhotoPreviewState) {
        // The state update runs in a coroutine on scope, not on the calling thread, so the atomic
        // flags it sets may lag this call.
        scope.launch {
            updatePreviewState(
                state = state,
                pageOpenedAt = pageOpenedAt,
                previewStreaming = previewStreaming,
                frameSendingEnabled = frameSendingEnabled,
                streamPermissionGranted = streamPermissionGranted,
                previewState = previewState
            )
        }
    }

    override fun onPhotoPreviewStreamPermissionChanged(enabled: Boolean) {
        AppLogUtils.d(
            "REMOTE_CAMERA",
            "timeline stream permission changed enabled=$enabled +${System.currentTimeMillis() - pageOpenedAt}ms"
        )
        streamPermissionGranted.set(enabled)
        // Frame sending needs both flags. For example, permission true while the preview is not
        // STREAMING gives false, and a later STREAMING state turns it on.
        frameSendingEnabled.set(enabled && previewStreaming.get())
    }

    override fun onPhotoPreviewFrameReceived(frame: ByteArray) {
        // Decoding is left to updatePreviewFrame, which runs inside a coroutine on scope.
        scope.launch {
            updatePreviewFrame(frame, previewBitmap)
        }
    }

    override fun onPhotoPreviewLensActionRequested(request: PhotoPreviewLensActionRequest) {
        AppLogUtils.d(
            "REMOTE_CAMERA",
            "lens action requested action=${request.action} deviceCountdown=${request.countdownSeconds} buttonCountdown=${countdownButtonSeconds.value}"
        )
        when (request.action) {
            PhotoPreviewLensAction.CAPTURE -> {
                // A negative device value is clamped to 0, and a null value falls back to the
                // button setting. For example, -3 becomes 0, and null with the button at 5 gives
                // 5.
                val targetSeconds = request.countdownSeconds
                    ?.coerceAtLeast(0)
                    ?: countdownButtonSeconds.value
                // Written back so the button shows the countdown actually used, including a value
                // the device chose.
                countdownButtonSeconds.value = targetSeconds
                startCountdownCapture(
                    scope = scope,
                    countdown = countdown,
                    captureInFlight = captureInFlight,
                    latestPreviewJpeg = latestPreviewJpeg,
                    context = context,
                    previewView = previewView,
                    previewBitmap = previewBitmap,
                    seconds = targetSeconds
                )
            }

            // Only the local lens state is flipped here, with no LeManager call. Any other action
            // is ignored.
            PhotoPreviewLensAction.SWITCH_CAMERA -> switchLocalCamera(lensFacing)
            else -> Unit
        }
    }
}
