/*
 * Resolution carried by ScreenInfo.resolution; nullable width and height default to 0, name to
 * empty.
 */
package com.mivetec.hub.screen

data class ResolutionData(
    val width: Int? = 0,
    val height: Int? = 0,
    val name: String? = "" // 分辨率名称
)
