package com.mivetec.hub.screen.dashboard

import com.mivetec.core.model.PhotoPreviewDelegate

/**
 * Overrides nothing, so this compiles only while PhotoPreviewDelegate has no abstract members.
 */
private class RemoteCameraPhotoPreviewDelegate : PhotoPreviewDelegate
