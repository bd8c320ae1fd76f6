/*
 * Pairs the loaded preview model with whether any layout source succeeded.
 */
package com.mivetec.hub.screen

data class PreviewLoadResult(
    val model: PreviewModel,
    val layoutReady: Boolean,
)
