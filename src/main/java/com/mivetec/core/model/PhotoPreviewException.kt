/*
 * Sealed base for preview errors, letting handlers match each subtype exhaustively.
 */
package com.mivetec.core.model

sealed class PhotoPreviewException(
    message: String,
    cause: Throwable? = null
) : Exception(message, cause)
