/*
 * Image-set record; preview_images defaults to null and the other fields to empty strings.
 */
package com.mivetec.hub.screen

data class PublicCrcImageData(
    val crc_id: String? = "",
    val thumbnail: String? = "",
    val preview_images: List<PublicProjectImage>? = null,
    val name: String? = ""
)
