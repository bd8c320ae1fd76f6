package com.ixreno.core

/** Resumes the channel preparation step. */
private class ChannelStepContinuation(private val connector: BleConnector) {
    /**
     * Always prepares the channel with all three arguments null.
     */
    suspend fun resume() = connector.prepareChannel(null, null, null)
}
