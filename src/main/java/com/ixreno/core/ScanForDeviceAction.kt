/*
 * Flags LeScanner as scanning and collects its scan for one address into ScanResultCollector. An
 * upstream error is logged and clears the flag.
 */
package com.ixreno.core

import kotlinx.coroutines.flow.catch
import timber.log.Timber

internal class ScanForDeviceAction(private val macAddress: String) {
    suspend operator fun invoke() {
        // 使用 CAS 设置扫描状态
        LeScanner.mutableScanning.compareAndSet(false, true)
        LeScanner.scanFlow(macAddress).catch { e ->
            Timber.e("[PERF-SCAN] startScan catch: $e")
            LeScanner.mutableScanning.compareAndSet(true, false)
        }.collect(ScanResultCollector)
    }
}
