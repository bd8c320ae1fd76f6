/*
 * Width and height pair with value equality; the constructor does no range checks.
 */
package com.mivetec.core.model

data class WallpaperScreenSize(
    val width: Int,
    val height: Int
)
