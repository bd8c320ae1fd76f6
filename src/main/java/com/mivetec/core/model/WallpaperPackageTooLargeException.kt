/*
 * Keeps both sizes as fields; 5000 and 4096 give a message ending "5000 > 4096".
 */
package com.mivetec.core.model

class WallpaperPackageTooLargeException(
    val packageSize: Int,
    val maxSize: Long
) : WallpaperException(
    message = "wallpaper package is too large: $packageSize > $maxSize"
)
