/*
 * Defines fixed dashboard text styles for the connection link and battery readout, both at Medium
 * weight on harmonyFontFamily.
 */
package com.mivetec.hub.ui.theme

import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.unit.sp

/** Dashboard / connection / battery. */
object HubDashboardTextStyles {
    /**
     * The underline marks this 14sp text as a link; its line height is left unspecified.
     */
    val connectionLink14 =
        TextStyle(
            fontSize = 14.sp,
            fontWeight = FontWeight.Medium,
            fontFamily = harmonyFontFamily,
            textDecoration = TextDecoration.Underline
        )

    /**
     * A 14sp line height over 12sp text keeps the percentage line tight.
     */
    val batteryPercent12 =
        TextStyle(
            fontSize = 12.sp,
            fontWeight = FontWeight.Medium,
            fontFamily = harmonyFontFamily,
            lineHeight = 14.sp
        )
}
