package com.ixreno.core

/** Resumes a send to the peripheral. */
private class PeripheralSendContinuation(private val peripheral: LeDeviceSession) {
    /**
     * Always sends with null arguments and a false flag.
     */
    suspend fun resume(): Result<Unit> = peripheral.sendMessage(null, null, false)
}
