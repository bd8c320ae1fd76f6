/*
 * Stores the device's address under LeManager.boundAddressKey in the given mutable DataStore
 * preferences, replacing any earlier value.
 */
package com.ixreno.core

import android.bluetooth.BluetoothDevice
import androidx.datastore.preferences.core.MutablePreferences

internal class SaveDeviceAddressAction(private val device: BluetoothDevice) {
    suspend operator fun invoke(preferences: MutablePreferences) {
        preferences[LeManager.boundAddressKey] = device.address
    }
}
