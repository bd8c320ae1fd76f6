/*
 * Streams the raw firmware data of a StartOtaMessage to the connected peripheral in MTU-sized
 * chunks and emits the fraction sent to the collector. It resets the shared otaMonitor state, then
 * sends the start request with encrypting and decrypting callbacks. While otaMonitor reports an
 * update, it writes only up to the limit the device has granted, reading that limit under the
 * monitor's mutex. A recorded monitor error, a stall or a short transfer ends the flow with an
 * exception.
 */
package com.ixreno.core

import com.mivetec.core.message.StartOtaMessage
import com.mivetec.core.model.LeCommand
import com.mivetec.core.model.OtaTransferIncompleteException
import com.mivetec.core.model.OtaTransferTimeoutException
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.sync.withLock
import timber.log.Timber

internal class OtaTransferFlow(
  private val message: StartOtaMessage,
) {
  suspend operator fun invoke(collector: FlowCollector<Float>) {
    val connected = requireNotNull(LeManager.connectedChannel)
    val notifyCharacteristic = requireNotNull(LeManager.notifyCharacteristic)
    // Reset before the start request: the device may ask for the first window right after its reply.
    LeManager.otaMonitor.resetTransferState()
    val r = message.execute(LeManager.peripheral, connected, ::buildCommandBytes, ::decrypt2).getOrThrow()
    // a missing or zeroed address is tolerated
    if (r == null || r == "00:00:00:00:00:00") {
    }
    var start = 0
    val data = message.rawData
    LeManager.peripheral.setEnabled(true)
    val tempLength = LeManager.peripheral.mtu()
    // Despite its name, this holds the time of the last successful write, and the stall check
    // measures from it.
    var deadline = System.currentTimeMillis()

    try {
      while (LeManager.otaMonitor.updating) {
        LeManager.otaMonitor.transferError?.let { throw it }
        // Waiting for the device to raise its limit also counts toward these 5000 ms.
        if (System.currentTimeMillis() - deadline > 5000) {
          throw OtaTransferTimeoutException(start, data.size)
        }
        val limitedEnd = LeManager.otaMonitor.mutex.withLock {
          // Yields no window while the limit is not positive or already reached, or all data is
          // sent, so the loop retries until the device raises it or the deadline passes.
          if (LeManager.otaMonitor.currentLimit <= 0 || start >= LeManager.otaMonitor.currentLimit || start >= data.size) return@withLock null
          if (start == 0) {
            // The first window begins at the device's mStartPosition rather than at byte 0.
            start = LeManager.otaMonitor.mStartPosition
          }
          (start + tempLength).coerceAtMost(LeManager.otaMonitor.currentLimit)
        } ?: continue
        // With an MTU of 20, start 40, a limit of 50 and 45 bytes of data, limitedEnd is 50 and
        // this yields 45.
        val pendingEndPosition = limitedEnd.coerceAtMost(data.size)
        Timber.d("pendingEndPosition: $pendingEndPosition")
        val sendData = data.copyOfRange(start, pendingEndPosition)
        LeManager.peripheral.sendRequest(notifyCharacteristic, sendData, WriteType.NoResponse).getOrThrow()
        deadline = System.currentTimeMillis()
        delay(LeManager.otaMonitor.sendDataIntervals)
        // For example, 45 of 90 bytes sent emits 0.5.
        collector.emit(pendingEndPosition.toFloat() / data.size.toFloat())
        start = pendingEndPosition
      }
    } finally {
      // This runs on timeout, failed writes and cancellation as well.
      LeManager.peripheral.setEnabled(false)
    }
    LeManager.otaMonitor.transferError?.let { throw it }
    // The loop can end because updating was cleared before every byte was sent.
    if (start < data.size) {
      throw OtaTransferIncompleteException(start, data.size)
    }
    collector.emit(1f)
  }

  private fun buildCommandBytes(command: LeCommand): ByteArray {
    return command.buildCommand { data -> encrypt2(data) }
  }

  private fun encrypt2(data: ByteArray): ByteArray {
    return LeManager.algorithm.encrypt(data)
  }

  private fun decrypt2(data: ByteArray): ByteArray {
    return LeManager.algorithm.decrypt(data)
  }
}
