/*
 * Bundles one image's file name, MIME type and raw bytes as a value.
 */
package com.mivetec.hub.screen.feedback

internal data class FeedbackImageBinaryPayload(
    val fileName: String,
    val mimeType: String,
    val bytes: ByteArray
)
