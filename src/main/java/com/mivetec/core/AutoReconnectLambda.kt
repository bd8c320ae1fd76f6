/*
 * Keeps a bound BLE device reconnected: it checks the stored address once, then loops while the
 * calling scope is active. Each cycle waits for a disconnect, scans for that address and, on a
 * hit, refreshes stored device info and opens a GATT connection. State is shared through LeManager
 * (data store, connection flow, peripheral, connected channel) and LeScanner (scan flag and
 * results). Every cycle ends with a one-second pause.
 */
package com.mivetec.core

import android.annotation.SuppressLint
import android.bluetooth.BluetoothAdapter
import androidx.datastore.preferences.core.edit
import com.ixreno.core.LeManager
import com.ixreno.core.LeScanner
import com.mivetec.core.model.DeviceWrapper
import com.mivetec.core.model.LeDisconnected
import com.mivetec.core.model.LeConnectionState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.isActive
import timber.log.Timber

internal object AutoReconnectLambda {

    @SuppressLint("MissingPermission")
    internal suspend fun CoroutineScope.autoReconnect() {
        // Only the first value of the bound-address flow is read, so this loop never sees a later
        // change of bound device.
        val boundAddress = LeManager.boundAddressFlow.first()
        // A null or malformed address fails this check, which wipes the stored device info and
        // ends the function; passing it also makes the later non-null assertion hold.
        if (!BluetoothAdapter.checkBluetoothAddress(boundAddress)) {
            LeManager.dataStore.edit { it.removeDeviceInfo() }
            Timber.w("[PERF-CONN] autoReconnect abort: invalid boundAddress=$boundAddress")
            return
        }
        while (isActive) {
            //不断检测到设备连接断开，就开始
            LeManager.connectionFlow.filter { it is LeDisconnected }.first()
            val reconnectStartAt = System.currentTimeMillis()
            Timber.d("[PERF-CONN] autoReconnect cycle start, mac=$boundAddress")
            val env = LeScanner.checkEnv(LeManager.appContext)
            // When the Bluetooth environment is not ready, the cycle only logs, pauses and goes
            // back to waiting for a disconnect.
            if (env.ready()) {
                Timber.d("[PERF-CONN] autoReconnect env ready: $env")
                LeScanner.startScan(boundAddress!!)
                var scanRounds = 0
                var deviceWrapper: DeviceWrapper? = null
                // Polls results once per second while the scanner reports scanning; the loop
                // relies on that flag turning false, which the hit path asks for through stopScan.
                while (LeScanner.scanning.value) {
                    scanRounds++
                    if (scanRounds == 1 || scanRounds % 5 == 0) {
                        Timber.d(
                            "[PERF-CONN] autoReconnect scanning..., " +
                                "rounds=$scanRounds, elapsed=${System.currentTimeMillis() - reconnectStartAt}ms"
                        )
                    }
                    delay(1_000)
                    // Reassigned every round, so only the latest lookup decides the outcome, and a
                    // miss leaves it null.
                    deviceWrapper = LeScanner.getResults()
                        .firstOrNull { it.device.address == boundAddress }
                        ?.let {
                            DeviceWrapper(it)
                        }?.also {
                            Timber.d(
                                "[PERF-CONN] autoReconnect scan hit, rounds=$scanRounds, " +
                                    "elapsed=${System.currentTimeMillis() - reconnectStartAt}ms"
                            )
                            LeScanner.stopScan()
                        }
                }
                if (deviceWrapper != null) {
                    // The old device info is cleared before the type and dial id from the new scan
                    // record are stored.
                    LeManager.data.clearDeviceInfo()
                    LeManager.data.updateDeviceType(deviceWrapper.deviceType)
                    LeManager.data.updateDialId(deviceWrapper.imageId)
                    val device = deviceWrapper.scanResult.device
                    val gattConnectStartAt = System.currentTimeMillis()
                    LeManager.peripheral.connect(device)
                        .onSuccess {
                            Timber.d(
                                "[PERF-CONN] autoReconnect gatt connect ok, " +
                                    "cost=${System.currentTimeMillis() - gattConnectStartAt}ms"
                            )
                            val setupStartAt = System.currentTimeMillis()
                            // A null channel means setup failed, and in that case the GATT link is
                            // closed rather than left open.
                            LeManager.connectedChannel = LeManager.setupDevice(device)
                            Timber.d(
                                "[PERF-CONN] autoReconnect setupDevice end, " +
                                    "ok=${LeManager.connectedChannel != null}, " +
                                    "cost=${System.currentTimeMillis() - setupStartAt}ms"
                            )
                            if (LeManager.connectedChannel == null) {
                                LeManager.peripheral.close()
                            }
                        }.onFailure {
                            Timber.w(
                                "[PERF-CONN] autoReconnect gatt connect fail, " +
                                    "cost=${System.currentTimeMillis() - gattConnectStartAt}ms, err=${it.message}"
                            )
                        }
                } else {
                    Timber.w(
                        "[PERF-CONN] autoReconnect scan miss, " +
                            "elapsed=${System.currentTimeMillis() - reconnectStartAt}ms"
                    )
                }
            } else {
                Timber.w("[PERF-CONN] autoReconnect env not ready: $env")
            }
            // This pause keeps cycles at least a second apart, including after a missed or failed
            // attempt.
            delay(1000)
        }
    }
}
