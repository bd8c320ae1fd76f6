/*
 * Asks for a lens action, with an optional countdown that defaults to null.
 */
package com.mivetec.core.model

data class PhotoPreviewLensActionRequest(
    val action: PhotoPreviewLensAction,
    val countdownSeconds: Int? = null
)
