/*
 * Seeds the last-seen flag from the current device state before collecting, so a first disabled
 * emission reports nothing.
 */
package com.ixreno.core

import kotlin.jvm.internal.Ref

internal suspend fun observePhotoPreview(`$viewModel`: PhotoPreviewSession) {
    val `$previewEnabledRef` = Ref.BooleanRef().also {
        it.element = `$viewModel`.manager.data.deviceState.value.photoPreviewEnabled
    }
    `$viewModel`.manager.data
        .deviceState
        .collect(PhotoPreviewCollector(`$viewModel`, `$previewEnabledRef`))
}
