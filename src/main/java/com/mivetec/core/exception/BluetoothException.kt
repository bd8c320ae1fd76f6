/*
 * Open base exception for the Bluetooth failures shown here; it sets no message or cause.
 */
package com.mivetec.core.exception

open class BluetoothException : Exception()
