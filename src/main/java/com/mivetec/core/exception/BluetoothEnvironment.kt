/*
 * Holds three Bluetooth preconditions that all default to true; ready() is true only when every
 * flag is true.
 */
package com.mivetec.core.exception

data class BluetoothEnvironment(
        val permission: Boolean = true,
        val bluetooth: Boolean = true,
        val location: Boolean = true
) {
    fun ready(): Boolean = permission && bluetooth && location
}
