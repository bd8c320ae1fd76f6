package com.ixreno.core

/** Resumes the peripheral connect. */
private class PeripheralContinuation(
    private val peripheral: LeDeviceSession,
    private val device: android.bluetooth.BluetoothDevice,
) {
    /**
     * Connects to the device.
     */
    suspend fun resume() = peripheral.connect(device)
}
