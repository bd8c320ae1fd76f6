/*
 * Holds the display fields for one plan entry. The bottom price repeats the main price unless it
 * is given, and the badge is optional.
 */
package com.mivetec.hub.screen.user

data class MemberPlanUiModel(
    val productId: Int,
    val name: String,
    val priceText: String,
    val originPriceText: String,
    val bottomPriceText: String = priceText,
    val badgeText: String? = null,
    val isRecommended: Boolean = false,
    val isContinuousMonthly: Boolean = false
)
