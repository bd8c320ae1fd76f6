package com.mivetec.core.model

/** 镜头动作，value 为 0x0021 的动作字节。 */
enum class PhotoPreviewLensAction(val value: Int) {
    SWITCH_CAMERA(0x09),
    CAPTURE(0x0A),
}
