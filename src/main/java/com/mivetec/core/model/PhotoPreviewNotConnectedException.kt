/*
 * Error for a disconnected preview device, optionally wrapping an underlying cause.
 */
package com.mivetec.core.model

class PhotoPreviewNotConnectedException(
    cause: Throwable? = null
) : PhotoPreviewException("photo preview device is not connected", cause)
