/*
 * Sends one JPEG preview frame through LeManager, but only while the shared screen and sending
 * flags allow it. The first success is logged with its delay since the page opened, and the
 * frameSending busy flag is cleared on every exit.
 */
package com.mivetec.hub.screen.dashboard

import com.ixreno.core.LeManager
import com.mivetec.hub.log.AppLogUtils

import java.util.concurrent.atomic.AtomicBoolean

internal suspend fun sendPreviewFrame(
    screenAlive: AtomicBoolean,
    frameSendingEnabled: AtomicBoolean,
    frameSending: AtomicBoolean,
    jpegBytes: ByteArray,
    firstFrameSent: AtomicBoolean,
    pageOpenedAt: Long
) {
    try {
        // Skips the send once the screen is disposed or sending is switched off; the finally block
        // still clears frameSending.
        if (!screenAlive.get() || !frameSendingEnabled.get()) return
        // There are two failure layers. runCatching catches a thrown exception, while the returned
        // Result reports a send that completed but failed. Each is logged differently.
        runCatching { LeManager.sendPhotoPreviewFrame(jpegBytes) }
            .onSuccess { result ->
                result
                    .onSuccess {
                        // Only the first successful send wins the compareAndSet and logs the
                        // timeline entry. For example, a page opened at 1000 ms with its first
                        // send at 1450 ms logs +450ms.
                        if (firstFrameSent.compareAndSet(false, true)) {
                            AppLogUtils.d(
                                "REMOTE_CAMERA",
                                "timeline first frame sent size=${jpegBytes.size} +${System.currentTimeMillis() - pageOpenedAt}ms"
                            )
                        }
                        AppLogUtils.d("REMOTE_CAMERA", "send preview frame success size=${jpegBytes.size}")
                    }
                    .onFailure { throwable ->
                        AppLogUtils.e("REMOTE_CAMERA", "send preview frame failed", throwable)
                    }
            }
            .onFailure { throwable ->
                AppLogUtils.e("REMOTE_CAMERA", "send preview frame exception", throwable)
            }
    } finally {
        // Runs after an early return, a success or a failure, so the busy flag never stays set
        // after this call.
        frameSending.set(false)
    }
}
