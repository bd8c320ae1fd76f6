package com.ixreno.core

/** Resumes a send to the peripheral. */
private class PeripheralSendContinuation(
    private val peripheral: LeDeviceSession,
    private val characteristic: android.bluetooth.BluetoothGattCharacteristic,
    private val data: ByteArray,
) {
    /**
     * Sends the data with a write that the device acknowledges.
     */
    suspend fun resume(): Result<Unit> = peripheral.sendRequest(characteristic, data, WriteType.WithResponse)
}
