/*
 * Describes one banner as an image and a jump type, with optional web, native or watch face
 * targets.
 */
package com.mivetec.hub.screen.dial

data class ThemeMarketBanner(
    val id: Int = 0,
    val imageUrl: String = "",
    val jumpType: String = "",
    val webUrl: String? = null,
    val nativeType: String? = null,
    val watchFaceId: String? = null
)
