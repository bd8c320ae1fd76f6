/*
 * Connection state variant that carries the device the disconnection concerns.
 */
package com.mivetec.core.model

import android.bluetooth.BluetoothDevice

class LeDisconnected(val device: BluetoothDevice):LeConnectionState()
