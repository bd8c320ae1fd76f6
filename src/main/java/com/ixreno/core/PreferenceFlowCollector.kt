/*
 * Maps each preferences snapshot to its bound address value, or null when it is unset, and emits
 * it downstream.
 */
package com.ixreno.core

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

internal class PreferenceFlowCollector(
    private val collector: FlowCollector<String?>,
) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        collector.emit(value[LeManager.boundAddressKey])
    }
}
