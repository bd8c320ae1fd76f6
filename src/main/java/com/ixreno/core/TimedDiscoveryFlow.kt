/*
 * Runs the connector's request and emits true or false to a flow collector, depending on whether
 * its done or fail callback fires first within five seconds.
 */
package com.ixreno.core

import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.withTimeout
import kotlin.time.Duration.Companion.seconds

class TimedDiscoveryFlow(private val bleConnector: BleConnector) {
    suspend fun discover(collector: FlowCollector<Boolean>) {
        // On timeout, withTimeout throws TimeoutCancellationException and nothing is emitted.
        withTimeout(5.seconds) { // тайм-аут 5 с
            val deferred = CompletableDeferred<Boolean>()
            bleConnector.request
                .done { device ->
                    DiscoveryResultCollector.onDeviceFound(
                        deferred,
                        device
                    )
                }
                .fail { device, errorCode ->
                    DiscoveryResultCollector.onDiscoveryFailed(
                        deferred,
                        device,
                        errorCode
                    )
                }
                .enqueue()

            // Suspends until either callback completes the deferred.
            collector.emit(deferred.await())
        }
    }
}
