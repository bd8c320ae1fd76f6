package com.mivetec.hub.screen

/**
 * 屏幕信息
 */
data class ScreenInfo(
    val crc_id: String? = "",
    val thumbnail: String? = "",
    val preview_images: List<PublicProjectImage>? = null,
    val name: String? = "",
    val project_code: String? = "",
    val main_img: String? = "",
    val left_img: String? = "",
    val right_img: String? = "",
    val background_image: String? = "",
    val left_ear_image: String? = "",
    val right_ear_image: String? = "",
    val resolution: ResolutionData? = null, // 分辨率
    val wallpaper_scale: WallpaperScale? = null,
    val wallpaper_center: WallpaperCenter? = null,
    val screen_type: ScreenType? = null,
    val product_screen: ProductScreen? = null

)
