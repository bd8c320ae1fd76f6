package com.ixreno.core

/** Resumes the connect step. */
private class ConnectStepContinuation(private val connector: BleConnector) {
    /**
     * Always resumes with the fixed arguments false and 0.
     */
    suspend fun resume() = connector.configureLink(false, 0)
}
