/*
 * A flow collector that stores each install progress value in shared Compose state.
 */
package com.mivetec.hub.screen.dial

import androidx.compose.runtime.MutableState

import kotlinx.coroutines.flow.FlowCollector

internal class InstallProgressCollector(
    private val installProgress: MutableState<Float?>
) : FlowCollector<Float> {
    override suspend fun emit(value: Float) {
        // The value is clamped to 0..1, so 1.2 is stored as 1.0 and -0.1 as 0.0.
        installProgress.value = value.coerceIn(0f, 1f)
    }
}
