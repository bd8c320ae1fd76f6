/*
 * Connection state variant that carries the device it reports as connected.
 */
package com.mivetec.core.model

import android.bluetooth.BluetoothDevice

class LeConnected(val device: BluetoothDevice) : LeConnectionState()
