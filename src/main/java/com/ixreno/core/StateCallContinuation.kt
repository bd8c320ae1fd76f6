/*
 * Suspending step that reads the connector's current connection state and discards the value.
 */
package com.ixreno.core

internal class StateCallContinuation(private val connector: BleConnector) {
  suspend fun invokeSuspend() {
    connector.connectionState.value
  }
}
