package com.ixreno.core

import kotlinx.coroutines.flow.FlowCollector
import no.nordicsemi.android.support.v18.scanner.ScanResult

/** Stores each filtered scan batch and emits all results collected so far. */
internal object ScanResultCollector : FlowCollector<List<ScanResult>> {
    override suspend fun emit(value: List<ScanResult>) {
        LeScanner.appendResults(value)
    }
}
