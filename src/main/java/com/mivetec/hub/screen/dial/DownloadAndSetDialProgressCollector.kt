/*
 * Forwards each emitted progress value into the view model's set-dial state as Transmitting for
 * this one dial item, so every emission replaces the state.
 */
package com.mivetec.hub.screen.dial

import com.mivetec.hub.model.cloud.DialData
import kotlinx.coroutines.flow.FlowCollector

internal class DownloadAndSetDialProgressCollector(
    private val model: DialStoreViewModel,
    private val item: DialData,
) : FlowCollector<Float> {
    override suspend fun emit(value: Float) {
        model._setDialState.value = SetDialState.Transmitting(item, value)
    }
}
