/*
 * Maps each SetDialState to true while a dial is pending, downloading or transmitting, and to
 * false for any other state.
 */
package com.mivetec.hub.screen.dial

import kotlinx.coroutines.flow.FlowCollector

internal class IsTransferringCollector(private val collector: FlowCollector<Boolean>) : FlowCollector<SetDialState> {
    override suspend fun emit(value: SetDialState) {
        val transferring = value is SetDialState.Transmitting ||
                value is SetDialState.Pending ||
                value is SetDialState.Downloading
        collector.emit(transferring)
    }
}
