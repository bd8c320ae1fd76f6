/*
 * Bundles extra theme colors into one value, which composables read through LocalExtendedColors.
 */
package com.mivetec.hub.ui.theme

import androidx.compose.ui.graphics.Color

/**
 * Every color must be supplied except red, which falls back to error when the caller omits it.
 */
data class ExtendedColors(
    val secondaryText: Color,
    val tertiaryText: Color,
    val cardBackground: Color,
    val myCardBackground: Color,
    val cardArrowIconColor: Color,
    val accentTeal: Color,
    val gradientPink: Color,
    val gradientBlue: Color,
    val gradientPinkAlpha: Color,
    val gradientBlueAlpha: Color,
    val success: Color,
    val cardButtonDefault: Color,
    val red: Color = error
)
