/*
 * Sealed base for wallpaper errors, so handlers can match every subclass exhaustively.
 */
package com.mivetec.core.model

sealed class WallpaperException(
    message: String,
    cause: Throwable? = null
) : Exception(message, cause)
