/*
 * Collects frames from the session's current connector on the given characteristic, using the
 * monitor's receive type, into a ReceiveDataCollector. Upstream errors are handed to
 * MonitorCollectExceptionLambda.
 */
package com.ixreno.core

import android.bluetooth.BluetoothGattCharacteristic
import com.mivetec.core.usecase.DataMonitor
import kotlinx.coroutines.flow.catch

/** collectMonitor flow lambda: receive from the characteristic and collect into the monitor. */
internal class MonitorCollectLambda(
    private val peripheral: LeDeviceSession,
    private val characteristic: BluetoothGattCharacteristic?,
    private val monitor: DataMonitor,
) {
    suspend fun invoke() {
        val connector = peripheral.session.value
        // A null characteristic throws here, before any collection starts.
        val upstream = connector.receiveFrames(characteristic!!, monitor.receiveType)
        upstream
            .catch { MonitorCollectExceptionLambda().invoke(it) }
            .collect(ReceiveDataCollector(peripheral, monitor))
    }
}
