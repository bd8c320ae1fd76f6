/*
 * Relays preview device callbacks into a session. Every callback emits an event with tryEmit, and
 * several of them also update the session's flags and state. A config notification starts an
 * approval round. The application answers that round through a request that carries a decision
 * handler, and a timer acts as a fallback.
 */
package com.ixreno.core

import com.mivetec.core.model.PhotoPreviewConfig
import com.mivetec.core.model.PhotoPreviewDelegate
import com.mivetec.core.model.PhotoPreviewEvent
import com.mivetec.core.model.PhotoPreviewLensActionRequest
import com.mivetec.core.model.PhotoPreviewRequest
import com.mivetec.core.model.PhotoPreviewSessionState
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import timber.log.Timber
import java.util.concurrent.atomic.AtomicBoolean

internal class PhotoPreviewEventRelay(private val session: PhotoPreviewSession) : PhotoPreviewDelegate {
    override fun onPhotoPreviewConfigApplied(config: PhotoPreviewConfig) {
        // Sets the acknowledgement flag, then lets the session re-evaluate its state.
        session.configAcknowledged = true
        session.events.tryEmit(PhotoPreviewEvent.ConfigApplied(config))
        session.advanceState()
    }

    override fun onPhotoPreviewConfigNotified(config: PhotoPreviewConfig) {
        session.events.tryEmit(PhotoPreviewEvent.ConfigNotified(config))
        // The event is still emitted after disposal; only the approval round is skipped.
        if (session.disposed) {
            return
        }
        // Cancels any earlier timeout so that only the newest config's round can auto-reject.
        session.previewJob?.cancel()
        // The decision handler shares this flag. The timeout rejects only if it flips the flag
        // from false itself.
        val handled = AtomicBoolean(false)
        session.configAcknowledged = false
        session.setState(PhotoPreviewSessionState.WaitingForConfigApproval)
        session.previewJob = session.scope.launch {
            // 等待业务处理配置，超时后自动拒绝预览
            delay(8_000)
            if (handled.compareAndSet(false, true)) {
                Timber.w("[拍照预览] 业务处理0x0104配置超时，自动拒绝预览")
                session.rejectConfig(reason = "config approval timeout")
            }
        }
        session.manager.notifyPhotoPreviewConfigApprovalRequested(
            request = PhotoPreviewRequest.ConfigApprovalRequested(
                config = config,
                initiator = session.initiator,
                respond = PhotoPreviewDecisionHandler(handled, session, config)::invoke,
            )
        )
    }

    override fun onPhotoPreviewFrameReceived(frame: ByteArray) {
        // 收到预览帧时切到 Streaming
        if (!session.disposed) {
            session.setState(PhotoPreviewSessionState.Streaming)
        }
        session.events.tryEmit(PhotoPreviewEvent.FrameReceived(frame))
    }

    override fun onPhotoPreviewLensActionRequested(request: PhotoPreviewLensActionRequest) {
        session.events.tryEmit(PhotoPreviewEvent.DeviceActionRequested(request))
    }

    override fun onPhotoPreviewPacketReceived(packet: ByteArray, complete: Boolean) {
        session.events.tryEmit(PhotoPreviewEvent.PacketReceived(packet, complete))
    }

    override fun onPhotoPreviewStreamPermissionChanged(permitted: Boolean) {
        session.streamPermitted = permitted
        session.events.tryEmit(PhotoPreviewEvent.StreamPermissionChanged(permitted))
        if (!permitted) {
            if (session.disposed) {
                return
            }
            // When permission is revoked, a ready deferred that has already finished is replaced,
            // so later awaiters get a fresh pending one instead of the old outcome.
            if (session.readyDeferred.isCompleted || session.readyDeferred.isCancelled) {
                session.readyDeferred = CompletableDeferred()
            }
        }
        // This runs for grants, and for revokes unless the session is disposed.
        session.advanceState()
    }
}
