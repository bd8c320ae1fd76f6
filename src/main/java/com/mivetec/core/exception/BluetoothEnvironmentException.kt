/*
 * Bluetooth failure whose message is the environment's data-class string, which shows each flag's
 * value.
 */
package com.mivetec.core.exception

class BluetoothEnvironmentException(
        environment: BluetoothEnvironment
) : BluetoothException() {
    override val message: String = environment.toString()
}
