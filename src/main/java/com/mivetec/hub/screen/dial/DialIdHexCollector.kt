/*
 * Converts each DeviceStateModel into its dialId as eight-digit uppercase hex and emits that
 * string to the wrapped collector.
 */
package com.mivetec.hub.screen.dial

import com.mivetec.core.usecase.DeviceStateModel
import kotlinx.coroutines.flow.FlowCollector
import okhttp3.internal.toHexString

internal class DialIdHexCollector(private val collector: FlowCollector<String>) :
    FlowCollector<DeviceStateModel> {
    override suspend fun emit(value: DeviceStateModel) {
        // For example, a dialId of 255 becomes ff, then 000000FF.
        val uppercase = value.dialId
            .toHexString()
            .padStart(8, '0')
            .uppercase()
        collector.emit(uppercase)
    }
}
