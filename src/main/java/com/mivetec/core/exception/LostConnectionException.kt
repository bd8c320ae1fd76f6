/*
 * Bluetooth failure for a lost connection; it carries no message or cause.
 */
package com.mivetec.core.exception

class LostConnectionException : BluetoothException()
