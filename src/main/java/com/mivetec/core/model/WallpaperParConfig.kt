/*
 * Options for PAR conversion; all three flags default to true when omitted.
 */
package com.mivetec.core.model

data class WallpaperParConfig(
    val runAlpha: Boolean = true,
    val useFilter: Boolean = true,
    val supportRotate: Boolean = true
)
