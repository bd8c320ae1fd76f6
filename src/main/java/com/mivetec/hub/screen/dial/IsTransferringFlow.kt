/*
 * Presents a SetDialState flow as a Boolean "transfer in progress" flow by collecting it through
 * IsTransferringCollector.
 */
package com.mivetec.hub.screen.dial

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class IsTransferringFlow(val source: Flow<SetDialState>) : Flow<Boolean> {
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        source.collect(IsTransferringCollector(collector))
    }
}
