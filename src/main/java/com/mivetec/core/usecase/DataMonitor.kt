package com.mivetec.core.usecase

import com.ixreno.core.ReceiveType
import java.util.UUID

/**
 * Subscribe upstream data.
 */
interface DataMonitor {

    /**
     * Receive mode.
     */
    val receiveType: ReceiveType

    /**
     * The serviceUUID of notification.
     */
    val serviceUUID: UUID

    /**
     * The characteristicUUID of notification.
     */
    val receiveUUID: UUID

    /**
     * Received raw data.
     */
    fun onReceived(bytes: ByteArray)

}
