/*
 * Wallpaper error with a fixed message, no cause and no extra fields.
 */
package com.mivetec.core.model

class WallpaperParConverterUnavailableException : WallpaperException(
    message = "wallpaper PAR converter is unavailable"
)
