/*
 * Preview frame formats, with JPEG as 0 and RGB565 as 1.
 */
package com.mivetec.core.model

/** 预览帧数据格式。 */
enum class PhotoPreviewDataFormat(val value: Int) {
    JPEG(0),
    RGB565(1);

    companion object {
        /**
         * Returns null for any other value.
         */
        fun fromValue(value: Int): PhotoPreviewDataFormat? = entries.firstOrNull { it.value == value }
    }
}
