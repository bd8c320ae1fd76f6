/*
 * Callback contract that is invoked with each received byte array.
 */
package com.mivetec.core.model

interface LeReceiveCallback {
    fun onReceived(bytes: ByteArray);
}
