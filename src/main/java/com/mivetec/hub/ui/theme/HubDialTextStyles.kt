/*
 * Defines immutable text styles for the dial screens, all on harmonyFontFamily; each name ends
 * with its font size in sp, and callers pick a style by its role.
 */
package com.mivetec.hub.ui.theme

import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

/** Dial text styles. */
object HubDialTextStyles {
    /**
     * The largest style here is 20sp Medium, with 24sp lines and 0.5sp letter spacing.
     */
    val navBarTitle20 =
        TextStyle(
            fontSize = 20.sp,
            fontWeight = FontWeight.Medium,
            fontFamily = harmonyFontFamily,
            letterSpacing = 0.5.sp,
            lineHeight = 24.sp
        )

    /**
     * Identical to cardCaption14, so change both if the two roles should stay matched.
     */
    val previewNote14 =
        TextStyle(
            fontSize = 14.sp,
            fontWeight = FontWeight.Normal,
            fontFamily = harmonyFontFamily,
            letterSpacing = 0.5.sp,
            lineHeight = 16.sp
        )

    /**
     * Has the same 24sp line height as navBarTitle20, but at Normal weight and a smaller size.
     */
    val detailTitle18 =
        TextStyle(
            fontSize = 18.sp,
            fontWeight = FontWeight.Normal,
            fontFamily = harmonyFontFamily,
            letterSpacing = 0.5.sp,
            lineHeight = 24.sp
        )

    /**
     * Unlike the 14sp styles, this one sets no letter spacing.
     */
    val metaTitle16 =
        TextStyle(
            fontSize = 16.sp,
            fontWeight = FontWeight.Medium,
            fontFamily = harmonyFontFamily,
            lineHeight = 20.sp
        )

    /**
     * Differs from metaTitle16 only in its Bold weight.
     */
    val sectionTitle16Bold =
        TextStyle(
            fontSize = 16.sp,
            fontWeight = FontWeight.Bold,
            fontFamily = harmonyFontFamily,
            lineHeight = 20.sp
        )

    val cardCaption14 =
        TextStyle(
            fontSize = 14.sp,
            fontWeight = FontWeight.Normal,
            fontFamily = harmonyFontFamily,
            letterSpacing = 0.5.sp,
            lineHeight = 16.sp
        )

    /**
     * Matches cardCaption14 except for a 22sp line height, which spaces multi-line body text more
     * loosely.
     */
    val detailBody14 =
        TextStyle(
            fontSize = 14.sp,
            fontWeight = FontWeight.Normal,
            fontFamily = harmonyFontFamily,
            letterSpacing = 0.5.sp,
            lineHeight = 22.sp
        )
}
