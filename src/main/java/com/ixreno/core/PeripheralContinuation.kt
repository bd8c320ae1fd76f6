package com.ixreno.core

/** Resumes the peripheral connect. */
private class PeripheralContinuation(private val peripheral: LeDeviceSession) {
    /**
     * Always connects with a null argument.
     */
    suspend fun resume() = peripheral.connect(null)
}
