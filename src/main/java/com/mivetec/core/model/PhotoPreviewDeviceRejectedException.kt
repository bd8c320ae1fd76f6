/*
 * Preview failure for a device rejection, optionally wrapping the underlying cause.
 */
package com.mivetec.core.model

class PhotoPreviewDeviceRejectedException(
    cause: Throwable? = null,
) : PhotoPreviewException(
    message = "photo preview command was rejected by device",
    cause = cause,
)
