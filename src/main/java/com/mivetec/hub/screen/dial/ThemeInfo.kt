package com.mivetec.hub.screen.dial

import java.util.Locale
import kotlinx.coroutines.delay

// Top-level helpers that pick a region's price from a dial market offer, format that price
// for display, yield a theme payment loading frame, and parse and de-duplicate tag names
// from raw data.

private const val OTHER_WALLPAPER_IO_TAG = "OtherWallpaperIO"

/**
 * Region 2 prefers the USD price and others the CNY price, each falling back to the other
 * currency.
 */
internal fun DialMarketOffer.priceByRegion(region: Int): Double? =
    if (region == 2) usdPrice ?: cnyPrice else cnyPrice ?: usdPrice

internal fun formatOfferPriceText(offer: DialMarketOffer, region: Int): String {
    // With neither price set, this shows 0.00 rather than an empty string.
    val value = offer.priceByRegion(region) ?: 0.0
    return if (region == 2) String.format(Locale.US, "$%.2f", value) else String.format(Locale.CHINA, "¥%.2f", value)
}

@Suppress("UNCHECKED_CAST")
internal fun parseTagNames(rawTags: Any?): List<String> {
    val list = rawTags as? List<*> ?: return emptyList()
    // Map items use the first string among name, tag_name and label; blank names are dropped and
    // only the first of any duplicate is kept.
    return list
        .mapNotNull { item ->
            when (item) {
                is String -> item
                is Map<*, *> -> (item["name"] as? String) ?: (item["tag_name"] as? String) ?: (item["label"] as? String)
                else -> null
            }
        }
        .mapNotNull { it.trim().takeIf(String::isNotEmpty) }
        .distinct()
}

private const val THEME_PAY_UI_TAG = "ThemeInfoPay"

/** 短暂让出，使支付/占位 UI 能先绘制。 */
internal suspend fun yieldThemePayLoadingFrame() {
    delay(1)
}
