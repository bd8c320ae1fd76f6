/*
 * Forwards a device's photo-preview flag to the session. Every enabled emission reports true, even
 * a repeated one, but false is reported only when the flag drops from enabled. The shared boolean
 * ref keeps the last seen value between emissions.
 */
package com.ixreno.core

import com.mivetec.core.usecase.DeviceStateModel
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.flow.FlowCollector

internal class PhotoPreviewCollector(
    private val `$viewModel`: PhotoPreviewSession,
    `$previewEnabledRef`: Ref.BooleanRef,
) : FlowCollector<DeviceStateModel> {
    private val `$previewEnabledRef`: Ref.BooleanRef = `$previewEnabledRef`

    override suspend fun emit(value: DeviceStateModel) {
        val enabled = value.photoPreviewEnabled

        if (enabled) {
            `$viewModel`.onDeviceEnabledChanged(true)
        }
        if (`$previewEnabledRef`.element && !enabled) {
            `$viewModel`.onDeviceEnabledChanged(false)
        }
        `$previewEnabledRef`.element = enabled
    }
}
