/*
 * Exposes preview state as a current snapshot and as an observable StateFlow.
 */
package com.mivetec.core.model

import kotlinx.coroutines.flow.StateFlow

interface PhotoPreviewReadable {
    val photoPreviewState: PhotoPreviewState
    val photoPreviewStateFlow: StateFlow<PhotoPreviewState>
}
