/*
 * Sealed set of events a preview session can emit, so a when over PhotoPreviewEvent can be
 * exhaustive without an else branch.
 */
package com.mivetec.core.model

sealed class PhotoPreviewEvent {
    data class StateChanged(val state: PhotoPreviewSessionState) : PhotoPreviewEvent()
    data class ConfigApplied(val config: PhotoPreviewConfig) : PhotoPreviewEvent()

    data class ConfigNotified(val config: PhotoPreviewConfig) : PhotoPreviewEvent()
    data class ReadyToStream(val initiator: PhotoPreviewInitiator) : PhotoPreviewEvent()
    data class StreamPermissionChanged(val enabled: Boolean) : PhotoPreviewEvent()
    /**
     * Data-class equality on a ByteArray compares references, so two events holding equal bytes
     * are still unequal.
     */
    data class FrameReceived(val frame: ByteArray) : PhotoPreviewEvent()
    data class PacketReceived(val packet: ByteArray, val isLastPacket: Boolean) : PhotoPreviewEvent()
    data class DeviceActionRequested(val request: PhotoPreviewLensActionRequest) : PhotoPreviewEvent()
    data class Error(val throwable: Throwable) : PhotoPreviewEvent()
}
