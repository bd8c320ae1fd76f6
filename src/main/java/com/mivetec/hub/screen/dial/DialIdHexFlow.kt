/*
 * Wraps a DeviceStateModel flow so that collecting it collects the source through
 * DialIdHexCollector and yields hex dial id strings.
 */
package com.mivetec.hub.screen.dial

import com.mivetec.core.usecase.DeviceStateModel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class DialIdHexFlow(private val source: Flow<DeviceStateModel>) : Flow<String> {
    override suspend fun collect(collector: FlowCollector<String>) {
        source.collect(DialIdHexCollector(collector))
    }
}
