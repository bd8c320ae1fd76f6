/*
 * Five optional project image strings, each null when omitted; ScreenInfo.preview_images holds a
 * list of these.
 */
package com.mivetec.hub.screen

data class PublicProjectImage(
    val logo: String? = null,       // logo
    val banner: String? = null,
    val left_img: String? = null,
    val main_img: String? = null,       // 主图
    val right_img: String? = null
)
