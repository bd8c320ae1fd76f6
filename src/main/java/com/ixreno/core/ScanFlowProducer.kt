/*
 * Builds a cold flow of BLE scan result lists from the Nordic scanner library. Each collection
 * registers its own ScanResultCallback, which feeds this channel. Closing or cancelling the flow
 * stops that scan and clears LeScanner's scanning flag.
 */
package com.ixreno.core

import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.callbackFlow
import no.nordicsemi.android.support.v18.scanner.ScanFilter
import no.nordicsemi.android.support.v18.scanner.ScanResult
import no.nordicsemi.android.support.v18.scanner.ScanSettings

// 扫描结果流：按 MAC 地址或厂商数据过滤，关闭时停止扫描
internal fun scanResultFlow(macAddress: String?): Flow<List<ScanResult>> = callbackFlow {
    val callback = ScanResultCallback(this, macAddress)
    val settings = ScanSettings.Builder()
        .setLegacy(true)
        .setCallbackType(ScanSettings.CALLBACK_TYPE_ALL_MATCHES)
        .setMatchMode(ScanSettings.MATCH_MODE_AGGRESSIVE)
        .setScanMode(ScanSettings.SCAN_MODE_BALANCED)
        .build()
    val filters = ArrayList<ScanFilter>()
    // Exactly one filter is used. It is the given address when macAddress is set. Otherwise it
    // accepts any advertisement with manufacturer data under the fixed ID, since null data matches
    // any bytes.
    filters.add(
        (if (macAddress != null) {
            ScanFilter.Builder().setDeviceAddress(macAddress)
        } else {
            // 按厂商 ID 过滤
            ScanFilter.Builder().setManufacturerData(22865, null)
        }).build()
    )
    LeScanner.scanner.startScan(filters, settings, callback)
    awaitClose { stopScanAndReset(callback) }
}

// 停止扫描并重置扫描状态
private fun stopScanAndReset(callback: ScanResultCallback) {
    LeScanner.mutableScanning.value = false
    LeScanner.scanner.stopScan(callback)
}
