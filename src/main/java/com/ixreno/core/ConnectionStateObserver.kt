/*
 * Maps the BLE library's connection callbacks onto the shared LeConnector. Each transition
 * rewrites its mutableState. The connecting, disconnecting, disconnected and failed callbacks
 * first clear its receiveCallbacks, dropping handlers registered for the previous link.
 */
package com.ixreno.core

import android.bluetooth.BluetoothDevice
import com.mivetec.core.model.LeConnected
import com.mivetec.core.model.LeConnecting
import com.mivetec.core.model.LeDisconnected
import kotlinx.coroutines.flow.update
import no.nordicsemi.android.ble.observer.ConnectionObserver
import timber.log.Timber

/**
 * A class used for updating the [session]'s state
 * when the connection state changes.
 */
internal class ConnectionStateObserver(val session: LeConnector) : ConnectionObserver {

    override fun onDeviceConnecting(device: BluetoothDevice) {
        session.receiveCallbacks.clear()
        session.mutableState.update { LeConnecting(device) }
    }

    /**
     * Leaves the state at LeConnecting, so observers see LeConnected only after onDeviceReady.
     */
    override fun onDeviceConnected(device: BluetoothDevice) = Unit

    /**
     * The state is unchanged here until onDeviceDisconnected sets LeDisconnected.
     */
    override fun onDeviceDisconnecting(device: BluetoothDevice) {
        session.receiveCallbacks.clear()
    }

    override fun onDeviceReady(device: BluetoothDevice) {
        session.mutableState.update { LeConnected(device) }
    }

    override fun onDeviceDisconnected(device: BluetoothDevice, reason: Int) {
        Timber.w("${session.tag} onDeviceDisconnected, mac=${device.address}, reason=$reason")

        session.receiveCallbacks.clear()

        // 立即更新状态（同步操作）
        session.mutableState.update {
            LeDisconnected(
                device = device
            )
        }
    }

    /**
     * Ends in the same LeDisconnected state as a normal drop; the reason is only logged.
     */
    override fun onDeviceFailedToConnect(device: BluetoothDevice, reason: Int) {
        Timber.w("${session.tag} onDeviceFailedToConnect, mac=${device.address}, reason=$reason")

        session.receiveCallbacks.clear()

        // 立即更新状态（同步操作）
        session.mutableState.update {
            LeDisconnected(
                device = device
            )
        }
    }
}
