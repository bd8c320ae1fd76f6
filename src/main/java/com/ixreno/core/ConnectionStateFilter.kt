/*
 * Wraps a FlowCollector so that only LeDisconnected and LeIdle states reach the downstream
 * collector. Every other LeConnectionState is dropped without any signal.
 */
package com.ixreno.core

import com.mivetec.core.model.LeConnectionState
import com.mivetec.core.model.LeDisconnected
import com.mivetec.core.model.LeIdle
import kotlinx.coroutines.flow.FlowCollector

/**
 * Connection state filter, only emits Disconnected and Idle
 */
internal class ConnectionStateFilter(
    private val downstream: FlowCollector<LeConnectionState>
) : FlowCollector<LeConnectionState> {
    override suspend fun emit(value: LeConnectionState) {
        if (value is LeDisconnected || value is LeIdle) {
            downstream.emit(value)
        }
    }
}
