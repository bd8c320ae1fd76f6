/*
 * Turns the callback-based descriptor read on BleConnector into a suspending call. read() enqueues
 * the request, the companion handlers complete a CompletableDeferred with the bytes or an
 * exception, and read() awaits it.
 */
package com.ixreno.core

import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGattDescriptor
import kotlinx.coroutines.CompletableDeferred
import no.nordicsemi.android.ble.data.Data
import timber.log.Timber

class DescriptorReadCoroutine(private val connector: BleConnector, private val descriptor: BluetoothGattDescriptor) {
    // Reads the descriptor value; any failure yields null
    suspend fun read(): ByteArray? = runCatching {
        val def = CompletableDeferred<ByteArray>()
        connector.readRequest(descriptor)
            .with { device, data ->
                onDescriptorReceived(connector, descriptor, def, device, data)
            }
            .fail { device, status ->
                onDescriptorFailed(def, device, status)
            }
            .enqueue()

        // Suspends until one of the handlers completes the deferred; an exceptional completion is
        // thrown here and turned into null by runCatching.
        val bytes = def.await()
        bytes
    }.getOrNull()

    companion object {
        fun onDescriptorReceived(connector: BleConnector,descriptor: BluetoothGattDescriptor ,deferred: CompletableDeferred<ByteArray>, device: BluetoothDevice, data: Data) {
            val bytes = data.value
            if (bytes != null){
                Timber.d("${connector.logTag} receive desc, uuid=${descriptor.uuid}, len=${bytes.size}, hex=${bytes.toHexString()}")
                deferred.complete(bytes)
            }else{
                // A response without a value counts as a failure, so read() returns null rather
                // than an empty array.
                deferred.completeExceptionally(IllegalStateException())
            }
        }

        fun onDescriptorFailed(deferred: CompletableDeferred<ByteArray>, device: BluetoothDevice, status: Int) {
            deferred.completeExceptionally(IllegalStateException())
        }
    }

}
