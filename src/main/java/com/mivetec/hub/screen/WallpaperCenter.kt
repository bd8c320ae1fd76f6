/*
 * Immutable value holder with a nullable id, a name and x, y integers, each defaulting to zero or
 * empty.
 */
package com.mivetec.hub.screen

data class WallpaperCenter(
    val id: Int? = 0,
    val center_name: String? = "",
    val x: Int? = 0,
    val y: Int? = 0
)
