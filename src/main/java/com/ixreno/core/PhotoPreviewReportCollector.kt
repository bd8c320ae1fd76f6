package com.ixreno.core

import kotlinx.coroutines.flow.FlowCollector

/** Hands each preview-enabled report of the device to the session. */
internal class PhotoPreviewReportCollector(private val session: PhotoPreviewSession) : FlowCollector<Boolean> {
    override suspend fun emit(value: Boolean) {
        session.onDeviceEnabledChanged(value)
    }
}
