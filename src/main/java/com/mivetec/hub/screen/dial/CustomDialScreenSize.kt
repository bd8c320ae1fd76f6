/*
 * Holds a dial's pixel size and derives its two ratios.
 */
package com.mivetec.hub.screen.dial

internal data class CustomDialScreenSize(val width: Int, val height: Int) {
    val aspectRatio: Float get() = width.toFloat() / height
    /**
     * This is the inverse of aspectRatio, so 240x280 gives about 1.167 here and 0.857 above; a
     * zero dimension gives Infinity instead of throwing.
     */
    val cropAspectRatio: Float get() = height.toFloat() / width
}
