/*
 * Receiver for photo preview events. Every method has an empty default body, so an implementer
 * overrides only the events it needs and ignores the rest.
 */
package com.mivetec.core.model

interface PhotoPreviewDelegate {
    fun onPhotoPreviewStateChanged(state: PhotoPreviewState) {}

    fun onPhotoPreviewPacketReceived(packet: ByteArray, isLastPacket: Boolean) {}

    fun onPhotoPreviewFrameReceived(frame: ByteArray) {}

    fun onPhotoPreviewConfigNotified(config: PhotoPreviewConfig) {}

    fun onPhotoPreviewConfigApplied(config: PhotoPreviewConfig) {}

    fun onPhotoPreviewLensActionRequested(request: PhotoPreviewLensActionRequest) {}

    fun onPhotoPreviewStreamPermissionChanged(enabled: Boolean) {}
}
