/*
 * Immutable value holder with a nullable id, a name and a string value; every field has a default,
 * so no-argument construction works.
 */
package com.mivetec.hub.screen

data class WallpaperScale(
    val id: Int? = 0,
    val scale_name: String? = "",
    val scale_value: String? = ""
)
