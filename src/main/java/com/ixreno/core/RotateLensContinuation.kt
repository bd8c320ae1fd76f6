package com.ixreno.core

internal class RotateLensContinuation {
  suspend fun invokeSuspend() {
    // Passes null and does nothing else.
    LeManager.rotateLens(null)
  }
}
