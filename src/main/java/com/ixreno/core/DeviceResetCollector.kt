/*
 * For each emitted list, cancels and clears the session's jobs, then restarts every monitor only
 * if the list is non-empty.
 */
package com.ixreno.core

import kotlinx.coroutines.flow.FlowCollector

internal class DeviceResetCollector(private val owner: LeDeviceSession) : FlowCollector<List<*>> {
    override suspend fun emit(value: List<*>) {
        owner.jobs.values.forEach { if (it.isActive) it.cancel() }
        owner.jobs.clear()
        if (value.isNotEmpty()) {
            owner.monitors.forEach { owner.startMonitor(it) }
        }
    }
}
