/*
 * Connects to a device and suspends until the connection request finishes, returning the outcome
 * as a Result. The state flow shows connecting first, and the request's callbacks complete a
 * deferred that carries the outcome back to the coroutine.
 */
package com.ixreno.core

import android.bluetooth.BluetoothDevice
import com.mivetec.core.model.LeConnecting
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.withTimeout
import no.nordicsemi.android.ble.exception.ConnectionException
import timber.log.Timber

/**
 * 连接指定设备。
 * [device] 不得为空；连接前会更新状态为 Connecting。
 */
internal suspend fun BleConnector.connectDeviceLambda(device: BluetoothDevice): Result<Unit> {
  val stateFlow = connectionState
  val previousState = stateFlow.value
  stateFlow.update { LeConnecting(device) }
  val deferred = CompletableDeferred<Unit>()
  var needConnect = true
  if (isConnected()) {
    // If this same device is already connected, the previous state is restored and the call
    // completes at once without sending a connect request.
    if (bluetoothDevice == device) {
      needConnect =
          false
              .also {
                stateFlow.value = previousState
                deferred.complete(Unit)
              }
    } else {
      disconnect().await()
    }
  }
  if (needConnect) {
    Timber.d("$tag connectDevice start, mac=${device.address}")
    connect(device)
        .timeout(15_000L)
        .retry(3, 500)
        .done {
          // 此处仅完成 deferred
          deferred.complete(Unit)
        }
        .fail { _, reason ->
          Timber.w("$tag connectDevice fail, mac=${device.address}, reason=$reason")
          deferred.completeExceptionally(ConnectionException())
        }
        .enqueue()
  }

  return runCatching {
    // Allows 62,500 ms in total: four 15 s attempts (the first plus three retries), three 500 ms
    // gaps and 1 s of slack.
    withTimeout(15_000L * 4 + 500L * 3 + 1_000L) {
      awaitDeferred(deferred)
    }
  }
}
