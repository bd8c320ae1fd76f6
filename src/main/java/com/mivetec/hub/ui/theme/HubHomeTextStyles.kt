/*
 * Defines home-screen text styles for the scan status and the primary button, both at Medium
 * weight on harmonyFontFamily.
 */
package com.mivetec.hub.ui.theme

import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

object HubHomeTextStyles {
    /**
     * Uses the same values as metaTitle16 in HubDialTextStyles.
     */
    val scanStatus16 =
        TextStyle(
            fontSize = 16.sp,
            fontWeight = FontWeight.Medium,
            fontFamily = harmonyFontFamily,
            lineHeight = 20.sp
        )

    /**
     * Same as previewNote14, but at Medium weight.
     */
    val primaryButtonLabel14 =
        TextStyle(
            fontSize = 14.sp,
            fontWeight = FontWeight.Medium,
            fontFamily = harmonyFontFamily,
            letterSpacing = 0.5.sp,
            lineHeight = 16.sp
        )
}
