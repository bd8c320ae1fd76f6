/*
 * Suspending step that asks LeManager to rotate the lens with the held action.
 */
package com.ixreno.core

internal class RotateLensContinuation(private val action: com.mivetec.core.model.PhotoPreviewLensAction) {
  suspend fun invokeSuspend() {
    LeManager.rotateLens(action)
  }
}
