/*
 * Immutable set of preview settings; as a data class it compares and copies field by field.
 */
package com.mivetec.core.model

data class PhotoPreviewConfig(
    val packetIntervalMs: Int,
    val width: Int,
    val height: Int,
    val cornerRadius: Int,
    val rotationAngleTenths: Int,
    val dataFormat: PhotoPreviewDataFormat,
    val maxCompressedSize: Long,
)
