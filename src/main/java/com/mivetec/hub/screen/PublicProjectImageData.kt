/*
 * Wraps one optional PublicProjectImage under images, null when not supplied.
 */
package com.mivetec.hub.screen

data class PublicProjectImageData(
    val images: PublicProjectImage? = null,
)
