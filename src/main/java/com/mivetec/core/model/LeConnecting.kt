/*
 * Connection state variant that carries the device being connected.
 */
package com.mivetec.core.model

import android.bluetooth.BluetoothDevice

class LeConnecting(val device: BluetoothDevice) : LeConnectionState()
