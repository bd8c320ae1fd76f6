/*
 * Holds an optional url string for an uploaded image, defaulting to null.
 */
package com.mivetec.hub.screen.feedback

internal data class UploadImageResp(
    val url: String? = null,
)
