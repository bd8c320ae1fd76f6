/*
 * Hands each received byte array to the peripheral's monitors under the current receiveUUID,
 * launching in the peripheral's scope so that emit does not wait for delivery.
 */
package com.ixreno.core

import com.mivetec.core.usecase.DataMonitor
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.launch

internal class ReceiveDataCollector(
  private val peripheral: LeDeviceSession,
  private val dataMonitor: DataMonitor,
) : FlowCollector<ByteArray> {
  override suspend fun emit(value: ByteArray) {
    val receiveUUID = dataMonitor.receiveUUID
    peripheral.scope.launch(Dispatchers.Unconfined) {
      peripheral.notifyMonitors(receiveUUID, value)
    }
  }
}
