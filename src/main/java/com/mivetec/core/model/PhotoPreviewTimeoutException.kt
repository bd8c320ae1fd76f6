/*
 * Signals a timed-out photo preview operation, with a default message and an optional cause.
 */
package com.mivetec.core.model

class PhotoPreviewTimeoutException(
    message: String = "photo preview operation timed out",
    cause: Throwable? = null
) : PhotoPreviewException(message, cause)
