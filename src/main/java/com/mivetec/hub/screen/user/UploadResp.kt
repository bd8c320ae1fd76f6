/*
 * Carries a URL, a MIME type and the raw bytes together.
 */
package com.mivetec.hub.screen.user

data class UploadResp(
    val url: String, val mimeType: String, val bytes: ByteArray
)
