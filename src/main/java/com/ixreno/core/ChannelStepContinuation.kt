package com.ixreno.core

/** Resumes the channel preparation step. */
private class ChannelStepContinuation(
    private val connector: BleConnector,
    private val characteristic: android.bluetooth.BluetoothGattCharacteristic,
    private val receiveType: ReceiveType,
    private val force: Boolean,
) {
    /**
     * Prepares the channel: turns on the CCCD of its receive characteristic.
     */
    suspend fun resume() = connector.enableCccd(characteristic, receiveType, force)
}
