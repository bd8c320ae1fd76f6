/*
 * Declares the app's font resources and text styles. Each Harmony font file is registered with its
 * weight in one family, so a style's fontWeight picks the matching face. The Smiley font forms its
 * own family with a single face. The shared Typography gives the title and label slots
 * FontFamily.Default and the body slots the Harmony family. Dialogs use three separate styles that
 * all use the Harmony family.
 */
package com.mivetec.hub.ui.theme

import androidx.compose.material3.Typography
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

import com.mivetec.hub.R

/**
 * Pairing each file with its FontWeight lets the family choose this face when a style asks for
 * Normal, as bodyLarge, bodySmall and appDialogMessageTextStyle do.
 */
val hmRegular = Font(R.font.harmonyos_sans_sc_regular, FontWeight.Normal)
val hmBold = Font(R.font.harmonyos_sans_sc_bold, FontWeight.Bold)
val hmLight = Font(R.font.harmonyos_sans_sc_light, FontWeight.Light)
/**
 * The face used by every Medium style in this file that uses the Harmony family: bodyMedium,
 * appDialogTitleTextStyle and appDialogButtonTextStyle.
 */
val hmMedium = Font(R.font.harmonyos_sans_sc_medium, FontWeight.Medium)
val hmBlack = Font(R.font.harmonyos_sans_sc_black, FontWeight.Black)
val hmThin = Font(R.font.harmonyos_sans_sc_thin, FontWeight.Thin)


/**
 * No weight is passed, so Compose's Font default weight (Normal) applies to this face.
 */
val smileySansOblique = Font(R.font.smiley_sans_oblique)
/**
 * The family holds only this one face, so every weight requested from it resolves to the oblique
 * file.
 */
val smileyScans = FontFamily(listOf(smileySansOblique))
/**
 * The order of this list does not matter, because faces are matched by the requested weight and
 * style. A weight that is not listed, such as SemiBold, resolves to the nearest one through
 * Compose's font matching.
 */
val harmonyFontFamily = FontFamily(listOf(hmRegular, hmBold, hmLight, hmMedium, hmBlack, hmThin))

/**
 * A static local recomposes everything beneath a provider when its value changes; with no
 * provider, readers get harmonyFontFamily.
 */
val LocalHarmonyFontFamily = staticCompositionLocalOf { harmonyFontFamily }


/**
 * Title and label styles keep FontFamily.Default while body styles use harmonyFontFamily; slots
 * not set here keep the Material3 defaults.
 */
val Typography = Typography(
    // 使用默认字体
    titleLarge = TextStyle(
        fontWeight = FontWeight.Normal,
        fontSize = 22.sp,
        lineHeight = 28.sp,
        letterSpacing = 0.sp,
        fontFamily = FontFamily.Default
    ),
    // 使用默认字体
    titleSmall = TextStyle(
        fontWeight = FontWeight.Normal,
        fontSize = 16.sp,
        lineHeight = 20.sp,
        letterSpacing = 0.sp,
        fontFamily = FontFamily.Default
    ),
    bodyLarge = TextStyle(
        fontWeight = FontWeight.Normal,
        fontSize = 18.sp,
        lineHeight = 24.sp,
        letterSpacing = 0.5.sp,
        fontFamily = harmonyFontFamily
    ),
    // 标准文字样式
    bodyMedium = TextStyle(
        fontWeight = FontWeight.Medium,
        fontSize = 14.sp,
        lineHeight = 16.sp,
        letterSpacing = 0.5.sp,
        fontFamily = harmonyFontFamily
    ),
    bodySmall = TextStyle(
        fontWeight = FontWeight.Normal,
        fontSize = 14.sp,
        lineHeight = 16.sp,
        letterSpacing = 0.5.sp,
        fontFamily = harmonyFontFamily
    ),
    // 使用默认字体
    labelLarge = TextStyle(
        fontWeight = FontWeight.Medium,
        fontSize = 20.sp,
        lineHeight = 32.sp,
        letterSpacing = 0.5.sp,
        fontFamily = FontFamily.Default
    ),
    // 使用默认字体
    labelMedium = TextStyle(
        fontWeight = FontWeight.Medium,
        fontSize = 14.sp,
        lineHeight = 28.sp,
        letterSpacing = 0.5.sp,
        fontFamily = FontFamily.Default
    ),
    // 使用默认字体
    labelSmall = TextStyle(
        fontWeight = FontWeight.Medium,
        fontSize = 14.sp,
        lineHeight = 16.sp,
        letterSpacing = 0.5.sp,
        fontFamily = FontFamily.Default
    )
)
// 应用统一的Dialog文字样式

val appDialogTitleTextStyle = TextStyle(
    fontSize = 14.sp,
    fontWeight = FontWeight.Medium,
    fontFamily = harmonyFontFamily,
    letterSpacing = 0.sp,
    lineHeight = 28.sp
)

/**
 * This has the same 14sp size as the title style, so a dialog's message differs from its title
 * only by the Normal weight and the 20sp line height instead of 28sp.
 */
val appDialogMessageTextStyle = TextStyle(
    fontSize = 14.sp,
    fontWeight = FontWeight.Normal,
    fontFamily = harmonyFontFamily,
    letterSpacing = 0.sp,
    lineHeight = 20.sp
)

/**
 * At 16sp, button text is larger than both the dialog title and the dialog message.
 */
val appDialogButtonTextStyle = TextStyle(
    fontSize = 16.sp,
    fontWeight = FontWeight.Medium,
    fontFamily = harmonyFontFamily,
    letterSpacing = 0.sp,
    lineHeight = 22.sp
)
