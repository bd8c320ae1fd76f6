/*
 * Wallpaper error for malformed PAR data; it carries a message but no cause.
 */
package com.mivetec.core.model

class WallpaperInvalidParDataException(
    message: String
) : WallpaperException(message)
