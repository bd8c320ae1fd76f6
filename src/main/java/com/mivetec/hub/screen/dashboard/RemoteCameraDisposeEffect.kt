/*
 * Tears down the remote camera screen when Compose disposes it. It clears the shared flags,
 * cancels frame sending, installs a no-op preview delegate, unbinds the camera use cases and shuts
 * the executor. It then stops the preview from a new main-thread coroutine.
 */
package com.mivetec.hub.screen.dashboard

import android.content.Context

import androidx.compose.runtime.DisposableEffectResult

import com.ixreno.core.LeManager
import com.mivetec.hub.log.AppLogUtils

import java.util.concurrent.ExecutorService
import java.util.concurrent.atomic.AtomicBoolean

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

internal class RemoteCameraDisposeEffect(
    private val screenAlive: AtomicBoolean,
    private val onLeave: () -> Unit,
    private val frameSendingEnabled: AtomicBoolean,
    private val frameSendScope: CoroutineScope,
    private val context: Context,
    private val cameraExecutor: ExecutorService
) : DisposableEffectResult {
    override fun dispose() {
        AppLogUtils.d(
            "REMOTE_CAMERA",
            "dispose: stop preview and unbind camera stack=${Throwable().stackTraceToString()}"
        )
        // Clearing these flags makes any later sendPreviewFrame call return before sending, even
        // if a frame is already queued.
        screenAlive.set(false)
        onLeave()
        frameSendingEnabled.set(false)
        frameSendScope.cancel()
        LeManager.setPhotoPreviewDelegate(RemoteCameraNoopPhotoPreviewDelegate())
        unbindRemoteCameraUseCases(context)
        cameraExecutor.shutdown()
        // A fresh scope is needed because frameSendScope was cancelled above, and it is passed to
        // stopPreviewAndCancel. Main.immediate starts the stop without a dispatch when dispose
        // already runs on the main thread.
        val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
        scope.launch {
            stopPreviewAndCancel(scope)
        }
    }
}
