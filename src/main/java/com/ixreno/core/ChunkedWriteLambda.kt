/*
 * Writes a byte payload to a GATT characteristic through the connector, holding its write mutex
 * throughout and returning any failure as a Result. A payload that fits the payload MTU goes out
 * as one write; a larger one is split into chunks that are written in order.
 */
package com.ixreno.core

import android.bluetooth.BluetoothGattCharacteristic
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.sync.withLock
import timber.log.Timber

@OptIn(ExperimentalStdlibApi::class)
internal class ChunkedWriteLambda(
    private val connector: BleConnector,
    private val bytes: ByteArray,
    private val characteristic: BluetoothGattCharacteristic,
    private val type: WriteType
) : suspend (CoroutineScope) -> Result<Unit> {

    override suspend fun invoke(scope: CoroutineScope): Result<Unit> = runCatching {
        // Holding writeMutex for the whole payload keeps the chunks of concurrent writes from
        // interleaving.
        connector.writeMutex.withLock {
            val max = connector.getPayloadMtu()
            if (bytes.size <= max) {
                Timber.d("${connector.logTag} send single, char=${characteristic.uuid}, writeType=${type.name}, len=${bytes.size}, hex=${bytes.toHexString()}")
                connector.writeRequest(characteristic, bytes, type.writeType).await()
            } else {
                // Payload exceeds the maximum write size, so it is sent in consecutive chunks.
                val chunks = bytes.toList().chunked(max)
                // For example, 50 bytes with a max of 20 give chunks of 20, 20 and 10 bytes.
                Timber.d("${connector.logTag} send start, char=${characteristic.uuid}, writeType=${type.name}, total=${bytes.size}, chunkSize=$max, chunks=${chunks.size}")
                chunks.forEachIndexed { index, chunk ->
                    val chunkBytes = chunk.toByteArray()
                    Timber.d("${connector.logTag} send chunk, char=${characteristic.uuid}, index=${index + 1}/${chunks.size}, len=${chunkBytes.size}, hex=${chunkBytes.toHexString()}")
                    // Each write is awaited before the next one starts. An exception ends the loop
                    // and becomes a failed Result, and chunks already written stay sent.
                    connector.writeRequest(characteristic, chunkBytes, type.writeType).await()
                }
            }
        }
    }
}
