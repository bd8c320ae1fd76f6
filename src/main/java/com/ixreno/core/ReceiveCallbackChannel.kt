/*
 * Adapts LeReceiveCallback to a producer channel, offering each received byte array with
 * non-suspending trySend.
 */
package com.ixreno.core

import com.mivetec.core.model.LeReceiveCallback

import kotlinx.coroutines.channels.ProducerScope

class ReceiveCallbackChannel(val scope: ProducerScope<ByteArray>) : LeReceiveCallback {
    override fun onReceived(bytes: ByteArray) {
        scope.trySend(bytes)
    }
}
