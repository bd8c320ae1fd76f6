/*
 * Receives scanner callbacks and sends results that LeScanner.matchesSearchRules accepts, as
 * lists, into the channel of scanResultFlow. Any delivered result marks LeScanner as scanning. A
 * failure either marks it scanning, when the same scan is already running, or clears the flag and
 * closes the channel with an exception, so the collector sees the error.
 */
package com.ixreno.core

import com.mivetec.core.exception.ScanAbuseException
import kotlinx.coroutines.channels.ProducerScope
import no.nordicsemi.android.support.v18.scanner.ScanCallback
import no.nordicsemi.android.support.v18.scanner.ScanResult
import timber.log.Timber

/**
 * Scan result callback
 */
internal class ScanResultCallback(
    private val scope: ProducerScope<List<ScanResult>>,
    private val macFilter: String?
) : ScanCallback() {

    /**
     * Accepted results from one batch are sent as a single list. A batch where every result is
     * rejected sends nothing, so downstream never receives an empty list.
     */
    override fun onBatchScanResults(results: MutableList<ScanResult>) {
        LeScanner.mutableScanning.compareAndSet(false, true)
        val filteredResults = ArrayList<ScanResult>()
        for (result in results) {
            if (LeScanner.matchesSearchRules(result)) {
                filteredResults.add(result)
            }
        }
        if (filteredResults.isNotEmpty()) {
            // trySend does not suspend. If the channel is full or closed, the batch is dropped and
            // the failed result is ignored.
            scope.trySend(filteredResults)
        }
    }

    override fun onScanFailed(errorCode: Int) {
        val errStr = when (errorCode) {
            SCAN_FAILED_ALREADY_STARTED -> "Fails to start scan as BLE scan with the same settings is already started by the app."
            SCAN_FAILED_APPLICATION_REGISTRATION_FAILED -> "Fails to start scan as app cannot be registered."
            SCAN_FAILED_INTERNAL_ERROR -> "Fails to start scan due an internal error."
            SCAN_FAILED_FEATURE_UNSUPPORTED -> "Fails to start power optimized scan as this feature is not supported."
            // out of hardware resources
            5 -> "SCAN_FAILED_OUT_OF_HARDWARE_RESOURCES"
            // scanning too frequently
            6 -> "SCAN_FAILED_SCANNING_TOO_FREQUENTLY"
            else -> "Unknown error"
        }
        Timber.w("[PERF-SCAN] onScanFailed code=$errorCode, msg=$errStr, macFilter=$macFilter")
        if (errorCode == SCAN_FAILED_ALREADY_STARTED) {
            LeScanner.mutableScanning.compareAndSet(false, true)
        } else {
            LeScanner.mutableScanning.compareAndSet(true, false)
            // Code 6 closes the flow with ScanAbuseException. Every other non-duplicate failure
            // closes it with an IllegalStateException that carries errStr.
            if (errorCode == 6) {
                scope.close(ScanAbuseException())
            } else {
                scope.close(IllegalStateException(errStr))
            }
        }
    }

    override fun onScanResult(callbackType: Int, result: ScanResult) {
        LeScanner.mutableScanning.compareAndSet(false, true)
        if (LeScanner.matchesSearchRules(result)) {
            scope.trySend(listOf(result))
        }
    }
}
