/*
 * Streams a characteristic's notifications or indications into a producer channel: it reads the
 * client config descriptor, awaits the connector's matching waiter unless that mode is already
 * enabled, registers a channel-backed callback, and removes it when the producer closes.
 */
package com.ixreno.core

import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor

import kotlinx.coroutines.channels.ProducerScope
import kotlinx.coroutines.channels.awaitClose

class CharacteristicNotifyFlow(
    private val characteristic: BluetoothGattCharacteristic,
    private val receiveType: ReceiveType,
    private val connector: BleConnector
) {
    suspend operator fun invoke(scope: ProducerScope<ByteArray>) {
        val cccd = characteristic.getDescriptor(BleConnector.clientConfigUuid)
        if (cccd == null) {
            scope.close(IllegalStateException("CLIENT CHARACTERISTIC CONFIG DESCRIPTOR not found"))
        } else if (receiveType == ReceiveType.Indication) {
            val result = connector.readDescriptorSuspend(cccd)
            if (!result.contentEquals(BluetoothGattDescriptor.ENABLE_INDICATION_VALUE)) {
                connector.indicationWaiter(characteristic).await()
            }
        } else {
            val result = connector.readDescriptorSuspend(cccd)
            if (!result.contentEquals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE)) {
                connector.notificationWaiter(characteristic).await()
            }
        }
        val callback = ReceiveCallbackChannel(scope)
        connector.registerReceiveCallback(characteristic, receiveType, callback)
        // Suspends until the channel closes or the collector cancels, and the removal keeps bytes
        // from reaching a finished channel.
        scope.awaitClose {
            // 取消监听
            connector.receiveCallbacks[characteristic]?.remove(callback)
        }
    }
}
