package com.mivetec.hub.ui.theme

import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.sp

/**
 * 个人中心与登录里「大标题、行文案、按钮」等页面级排版。
 */
object HubProfileTextStyles {
    /** 登录页提示文案等 */
    val loginPrompt = TextStyle(
        fontSize = 22.sp,
        fontWeight = FontWeight.Normal,
        fontFamily = harmonyFontFamily,
        lineHeight = 28.sp,
    )

    /** 未登录：权益横幅主文案 */
    val benefitBannerTitle16 = TextStyle(
        fontSize = 16.sp,
        fontWeight = FontWeight.Normal,
        fontFamily = harmonyFontFamily,
        lineHeight = 20.sp,
    )

    /** 未登录：横幅「去开通」 */
    val benefitBannerCta14 = TextStyle(
        fontSize = 14.sp,
        fontWeight = FontWeight.Medium,
        fontFamily = harmonyFontFamily,
        letterSpacing = 0.5.sp,
        lineHeight = 16.sp,
    )

    /** 个人页标签 / 入口条文字 */
    val benefitChip14 = TextStyle(
        fontSize = 14.sp,
        fontWeight = FontWeight.Medium,
        fontFamily = harmonyFontFamily,
        letterSpacing = 0.5.sp,
        textAlign = TextAlign.Center,
        lineHeight = 16.sp,
    )

    /** 已登录：功能行主标题 */
    val formRowTitle16 = TextStyle(
        fontSize = 16.sp,
        fontWeight = FontWeight.Medium,
        fontFamily = harmonyFontFamily,
        lineHeight = 22.sp,
    )

    /** 已登录：功能行半角号码等 */
    val formRowValue14 = TextStyle(
        fontSize = 14.sp,
        fontWeight = FontWeight.Medium,
        fontFamily = harmonyFontFamily,
        letterSpacing = 0.5.sp,
        lineHeight = 28.sp,
    )

    /** 已登录：退出等 */
    val formButtonLabel16 = TextStyle(
        fontSize = 16.sp,
        fontWeight = FontWeight.Medium,
        fontFamily = harmonyFontFamily,
        lineHeight = 22.sp,
    )
}
