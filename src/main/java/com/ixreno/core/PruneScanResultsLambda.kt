/*
 * While holding the scanner mutex, emits a batch of scan results and stores each one by device
 * address, replacing older entries. It then evicts entries whose timestamp is more than 30 seconds
 * behind current elapsed realtime.
 */
package com.ixreno.core

import android.os.SystemClock
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.sync.withLock
import no.nordicsemi.android.support.v18.scanner.ScanResult

internal class PruneScanResultsLambda(private val results: List<ScanResult>) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        LeScanner.mutex.withLock {
            LeScanner.mutableDeviceFound.emit(results)
            results.forEach { result ->
                LeScanner.scanResultMap[result.device.address] = result
            }
            // Drop results that have not been seen for more than 30 seconds.
            LeScanner.scanResultMap.entries.map { it.key to it.value }.forEach { (address, result) ->
                if (SystemClock.elapsedRealtimeNanos() - result.timestampNanos > 30_000_000_000L) {
                    // The loop runs over a copied list of pairs, so removing entries does not
                    // change the collection being iterated.
                    LeScanner.scanResultMap.remove(address)
                }
            }
        }
    }
}
