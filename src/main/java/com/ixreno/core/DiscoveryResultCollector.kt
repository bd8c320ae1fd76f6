/*
 * Turns discovery callbacks into a Boolean outcome by completing the caller's deferred value.
 */
package com.ixreno.core

import android.bluetooth.BluetoothDevice
import kotlinx.coroutines.CompletableDeferred

class DiscoveryResultCollector {
    companion object {
        fun onDeviceFound(deferred: CompletableDeferred<Boolean>, device: BluetoothDevice) {
            // A deferred completes only once, so whichever callback fires first decides the
            // result.
            deferred.complete(true)
        }
        fun onDiscoveryFailed(
            deferred: CompletableDeferred<Boolean>,
            device: BluetoothDevice,
            errorCode: Int
        ) {
            deferred.complete(false)
        }
    }


}
