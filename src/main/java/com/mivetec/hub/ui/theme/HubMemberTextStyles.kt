/*
 * Fixed Compose text styles for the membership purchase pages and payment dialogs, all sharing
 * harmonyFontFamily. Each style is an immutable val on a singleton object, created when the object
 * is first accessed and read directly by composables. Only labelEmphasisOnPrimary is built from
 * another style. Every other style leaves colour unset, so callers supply it or inherit it.
 */
package com.mivetec.hub.ui.theme

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.unit.sp

/** 会员开通弹窗、开通页等页专用字号/字重 */
object HubMemberTextStyles {
    /**
     * An 18sp line height on 15sp text adds 3sp of leading per line, so multi-line titles keep
     * even spacing.
     */
    val sectionTitle = TextStyle(
        fontSize = 15.sp,
        fontWeight = FontWeight.Bold,
        fontFamily = harmonyFontFamily,
        lineHeight = 18.sp,
    )

    /**
     * caption and captionBold differ only in weight. If one changes size or line height without
     * the other, mixed runs in one row will sit at different heights.
     */
    val caption = TextStyle(
        fontSize = 12.sp,
        fontWeight = FontWeight.Normal,
        fontFamily = harmonyFontFamily,
        lineHeight = 14.sp,
    )

    val captionBold = TextStyle(
        fontSize = 12.sp,
        fontWeight = FontWeight.Bold,
        fontFamily = harmonyFontFamily,
        lineHeight = 14.sp,
    )

    val planName = TextStyle(
        fontSize = 18.sp,
        fontWeight = FontWeight.Bold,
        fontFamily = harmonyFontFamily,
        lineHeight = 22.sp,
    )

    /**
     * No lineHeight is set here, so line height comes from the font's own metrics and scales with
     * size.
     */
    val planPriceCurrency = TextStyle(
        fontSize = 24.sp,
        fontWeight = FontWeight.Bold,
        fontFamily = harmonyFontFamily,
    )

    /**
     * At 42sp against the 24sp currency symbol, the two runs need baseline alignment in the layout
     * to line up.
     */
    val planPriceAmount = TextStyle(
        fontSize = 42.sp,
        fontWeight = FontWeight.ExtraBold,
        fontFamily = harmonyFontFamily,
    )

    /**
     * The strike-through comes from textDecoration, so it stays attached to any string passed in.
     */
    val planOriginStrikethrough = TextStyle(
        fontSize = 14.sp,
        fontWeight = FontWeight.Medium,
        fontFamily = harmonyFontFamily,
        textDecoration = TextDecoration.LineThrough,
    )

    val bottomBarPrice = TextStyle(
        fontSize = 32.sp,
        fontWeight = FontWeight.Normal,
        fontFamily = harmonyFontFamily,
    )

    val bottomBarCta = TextStyle(
        fontSize = 15.sp,
        fontWeight = FontWeight.Bold,
        fontFamily = harmonyFontFamily,
    )

    val openHeaderName = TextStyle(
        fontSize = 16.sp,
        fontWeight = FontWeight.Bold,
        fontFamily = harmonyFontFamily,
    )

    val openHeaderHint = TextStyle(
        fontSize = 12.sp,
        fontWeight = FontWeight.Normal,
        fontFamily = harmonyFontFamily,
    )

    val openHeaderBottomPromo = TextStyle(
        fontSize = 14.sp,
        fontWeight = FontWeight.Bold,
        fontFamily = harmonyFontFamily,
    )

    /**
     * TextAlign.Center only has an effect when the Text is wider than its content, for example
     * with fillMaxWidth.
     */
    val payDialogTitle = TextStyle(
        fontSize = 18.sp,
        fontWeight = FontWeight.Bold,
        fontFamily = harmonyFontFamily,
        textAlign = TextAlign.Center,
        lineHeight = 22.sp,
    )

    val payDialogVipSubtitle = TextStyle(
        fontSize = 14.sp,
        fontWeight = FontWeight.Normal,
        fontFamily = harmonyFontFamily,
    )

    /**
     * A line height equal to the 32sp font size adds no leading, so the amount takes up only its
     * glyph height.
     */
    val payAmountLarge32 = TextStyle(
        fontSize = 32.sp,
        fontWeight = FontWeight.Normal,
        fontFamily = harmonyFontFamily,
        textAlign = TextAlign.Center,
        lineHeight = 32.sp,
    )

    val payAmountSheet30 = TextStyle(
        fontSize = 30.sp,
        fontWeight = FontWeight.ExtraBold,
        fontFamily = harmonyFontFamily,
        textAlign = TextAlign.Center,
    )

    /**
     * labelEmphasisOnPrimary copies this style, so any change here also changes that style.
     */
    val labelBold14 = TextStyle(
        fontSize = 14.sp,
        fontWeight = FontWeight.Bold,
        fontFamily = harmonyFontFamily,
    )

    /** Bold 14sp label in white, for text on a primary-coloured button. */
    val labelEmphasisOnPrimary = labelBold14.copy(color = Color.White)

    val bodyMuted14 = TextStyle(
        fontSize = 14.sp,
        fontWeight = FontWeight.Normal,
        fontFamily = harmonyFontFamily,
    )

    val sheetPlanName12 = TextStyle(
        fontSize = 12.sp,
        fontWeight = FontWeight.Normal,
        fontFamily = harmonyFontFamily,
        textAlign = TextAlign.Center,
    )

    /**
     * Centring applies to each line, and the strike-through follows the centred text.
     */
    val sheetOrigin15Strikethrough = TextStyle(
        fontSize = 15.sp,
        fontWeight = FontWeight.Normal,
        fontFamily = harmonyFontFamily,
        textDecoration = TextDecoration.LineThrough,
        textAlign = TextAlign.Center,
    )

    val primaryButton16 = TextStyle(
        fontSize = 16.sp,
        fontWeight = FontWeight.Bold,
        fontFamily = harmonyFontFamily,
    )

    val dialogPayButton18 = TextStyle(
        fontSize = 18.sp,
        fontWeight = FontWeight.Bold,
        fontFamily = harmonyFontFamily,
    )
}
