/*
 * Draws a plan picker: a titled card holding a horizontally scrolling row of plan cards, with an
 * auto-renew hint below it when the selected plan is continuous monthly. MemberPlanCarouselSection
 * sizes the cards from the width it is given and keeps the selected index. It passes each plan,
 * its selected flag and the light or dark choice to PlanCard, which only draws. Selection starts
 * at the first plan and returns there when the plan list changes. A tap updates the local index
 * before reporting the plan to the caller.
 */
package com.mivetec.hub.screen.user

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.luminance
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.zIndex

import com.mivetec.hub.R
import com.mivetec.hub.ui.conpenont.MyCard
import com.mivetec.hub.ui.theme.HubMemberTextStyles

@Composable
fun MemberPlanCarouselSection(
    title: String, plans: List<MemberPlanUiModel>, modifier: Modifier = Modifier,
    onPlanSelected: (Int, MemberPlanUiModel) -> Unit = { _, _ -> },
    onAutoRenewGuideClick: () -> Unit = {}
) {
    // With no plans nothing is drawn at all, not even the title.
    if (plans.isEmpty()) return
    // The list is the remember key, so a list that is not equal to the previous one resets the
    // selection to index 0.
    val selectedIndex = remember(plans) { mutableIntStateOf(0) }
    // Light or dark is judged from the theme's background brightness rather than a system setting,
    // so custom themes are classified by their actual colour.
    val isLightMode = MaterialTheme.colorScheme.background.luminance() > 0.5f
    val textColor = if (isLightMode) Color(0xFF111418) else Color.White
    val subTextColor = if (isLightMode) Color(0xFF5E6675) else Color(0xFFB7BCC8)
    BoxWithConstraints(modifier = modifier.fillMaxWidth()) {
        val horizontalPadding = 12.dp
        val spacing = 12.dp
        val minVisibleCards = 2.5f
        val minCardWidth = 125.dp
        // Fit about two and a half cards across, but never go below the minimum width.
        val availableWidth = maxWidth - (horizontalPadding * 2) - spacing
        // Example: a 360dp width gives 360 - 24 - 12 = 324dp available, and 324 / 2.5 = 129.6dp,
        // which is above the 125dp minimum.
        val fittedWidth = availableWidth / minVisibleCards
        // On a 320dp width the fitted value is 284 / 2.5 = 113.6dp, so 125dp is used and fewer
        // cards show, with scrolling reaching the rest.
        val cardWidth = if (fittedWidth < minCardWidth) minCardWidth else fittedWidth
        // Cards keep a fixed aspect ratio, for example 129.6dp wide gives about 147.2dp tall and
        // 125dp gives 142dp.
        val cardHeight = cardWidth * 1.136f
        // The outer card's tap does nothing; selection comes only from each plan card's own
        // clickable.
        MyCard(onTap = {}, modifier = Modifier.fillMaxWidth()) {
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(top = 10.dp, bottom = 12.dp),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                Text(
                    text = title,
                    modifier = Modifier.padding(horizontal = horizontalPadding),
                    style = HubMemberTextStyles.sectionTitle,
                    color = textColor,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                    softWrap = false
                )
                Spacer(modifier = Modifier.height(16.dp))
                // Padding goes in contentPadding rather than a modifier, so the first and last
                // cards line up with the title while scrolled cards can still reach the row's
                // edges.
                LazyRow(
                    modifier = Modifier.fillMaxWidth(),
                    contentPadding = PaddingValues(horizontal = horizontalPadding),
                    horizontalArrangement = Arrangement.spacedBy(spacing)
                ) {
                    itemsIndexed(plans) { index, item ->
                        val interactionSource = remember { MutableInteractionSource() }
                        // The click lambda is reused across recompositions until the state holder,
                        // index, callback or plan changes.
                        val onClick = remember(selectedIndex, index, onPlanSelected, item) {
                            {
                                // The local index is set first, so the highlight moves even when
                                // the caller keeps the default no-op callback.
                                selectedIndex.intValue = index
                                onPlanSelected(index, item)
                            }
                        }
                        // No indication is passed to clickable, so there is no ripple and the
                        // card's selected styling is the only feedback.
                        PlanCard(
                            item = item,
                            selected = index == selectedIndex.intValue,
                            isLightMode = isLightMode,
                            modifier = Modifier
                                .width(cardWidth)
                                .height(cardHeight)
                                .clickable(
                                    interactionSource = interactionSource,
                                    indication = null,
                                    onClick = onClick
                                )
                        )
                    }
                }
                // getOrNull turns an out-of-range index into null, which the check below treats as
                // "no hint".
                val selectedPlan = plans.getOrNull(selectedIndex.intValue)
                Spacer(modifier = Modifier.height(12.dp))
                // Comparing with true covers both a null plan and a plan that is not continuous
                // monthly.
                if (selectedPlan?.isContinuousMonthly == true) {
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(horizontal = horizontalPadding)
                            .clickable(onClick = onAutoRenewGuideClick),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        // The plan's price text is the format argument of the hint string.
                        Text(
                            text = stringResource(
                                R.string.member_plan_auto_renew_hint,
                                selectedPlan.priceText
                            ),
                            modifier = Modifier.weight(1f, fill = false),
                            style = HubMemberTextStyles.caption,
                            color = subTextColor,
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis,
                            softWrap = false
                        )
                        Spacer(modifier = Modifier.width(10.dp))
                        // A 9dp corner radius on an 18dp box makes a circle outlined at 85% of the
                        // hint colour.
                        Box(
                            modifier = Modifier
                                .size(18.dp)
                                .clip(RoundedCornerShape(9.dp))
                                .border(
                                    width = 1.dp,
                                    color = subTextColor.copy(alpha = 0.85f),
                                    shape = RoundedCornerShape(9.dp)
                                ),
                            contentAlignment = Alignment.Center
                        ) {
                            Text(
                                text = "!",
                                style = HubMemberTextStyles.captionBold,
                                color = subTextColor,
                                textAlign = TextAlign.Center
                            )
                        }
                    }
                } else {
                    // An 18dp spacer matches the icon's height, roughly keeping the section's
                    // height steady when the selection moves between plans with and without the
                    // hint.
                    Spacer(
                        modifier = Modifier
                            .fillMaxWidth()
                            .height(18.dp)
                    )
                }
            }
        }
    }
}

/**
 * Draws one plan card from the name, the price split into symbol and amount, and the original
 * price, plus an optional badge; every colour is picked by the selected flag first and the theme
 * second.
 */
@Composable
private fun PlanCard(
    item: MemberPlanUiModel, selected: Boolean, isLightMode: Boolean, modifier: Modifier = Modifier
) {
    // Selected cards use the same blue gradient in both themes; only unselected cards depend on
    // the theme.
    val cardBrush = if (selected) {
        Brush.linearGradient(
            listOf(
                Color(0xFF53A8FF),
                Color(0xFF0C84FF),
                Color(0xFF0D73F2)
            )
        )
    } else {
        if (isLightMode) {
            Brush.linearGradient(
                listOf(
                    Color(0xFFF0F4FB),
                    Color(0xFFE2EAF5)
                )
            )
        } else {
            Brush.linearGradient(
                listOf(
                    Color(0xFF050A45),
                    Color(0xFF060A2F)
                )
            )
        }
    }
    // In the dark theme, unselected title and price colours match the selected ones, so there the
    // gradient and border carry the difference.
    val titleTextColor = if (selected) Color.White else if (isLightMode) Color(0xFF111418) else Color.White
    val priceTextColor = if (selected) Color(0xFFFAFCFF) else if (isLightMode) Color(0xFF111418) else Color(0xFFFAFCFF)
    val originPriceTextColor = if (selected) Color(0xFFFAFCFF) else if (isLightMode) Color(0xFF5E6675) else Color(0xFFFAFCFF)
    // Border colours are inverted against the fill: a pale border on the blue selected card and a
    // blue-toned border on unselected ones.
    val borderColor = if (selected) {
        if (isLightMode) {
            Color(0xFFFFFFFF)
        } else {
            Color(0xFFEAF4FF)
        }
    } else {
        if (isLightMode) {
            Color(0xFF007BFF)
        } else {
            Color(0xFFB9C9FF)
        }
    }
    // The outer box is not clipped, which lets the badge sit over the card's top edge while the
    // inner box holds the rounded shape.
    Box(modifier = modifier, contentAlignment = Alignment.TopStart) {
        // Clip comes before background so the gradient follows the 20dp corners, and padding comes
        // last so the content sits 8dp and 10dp inside the border.
        Box(
            modifier = Modifier
                .clip(RoundedCornerShape(20.dp))
                .background(cardBrush)
                .border(
                    width = 2.dp, color = borderColor, shape = RoundedCornerShape(20.dp)
                )
                .fillMaxSize()
                .padding(horizontal = 8.dp, vertical = 10.dp), contentAlignment = Alignment.TopStart
        ) {
            // SpaceBetween pins the name to the top and the original price to the bottom, leaving
            // the current price centred between them.
            Column(
                modifier = Modifier.fillMaxSize(),
                verticalArrangement = Arrangement.SpaceBetween,
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                Text(
                    text = item.name,
                    style = HubMemberTextStyles.planName,
                    color = titleTextColor,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                    softWrap = false
                )
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.Center
                ) {
                    val originalPrice = item.priceText.trim()
                    // Only a leading "$" is kept as the symbol and any other text gets "¥"; for
                    // example "$ 9.99" becomes "$" and "9.99", "¥12" becomes "¥" and "12", and
                    // "12" also shows as "¥" and "12".
                    val currencySymbol = when {
                        originalPrice.startsWith("$") -> "$"
                        else -> "¥"
                    }
                    // removePrefix changes nothing when the symbol is absent, and the second trim
                    // removes any space between the symbol and the number.
                    val amount = originalPrice.removePrefix(currencySymbol).trim()
                    Text(
                        text = currencySymbol,
                        style = HubMemberTextStyles.planPriceCurrency,
                        color = priceTextColor,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                        softWrap = false
                    )
                    Text(
                        text = amount,
                        style = HubMemberTextStyles.planPriceAmount,
                        color = priceTextColor,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                        softWrap = false
                    )
                }
                Text(
                    text = item.originPriceText,
                    style = HubMemberTextStyles.planOriginStrikethrough,
                    color = originPriceTextColor,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                    softWrap = false
                )
            }
        }
        // The badge is drawn only for recommended plans, above the card by zIndex.
        if (item.isRecommended) {
            Box(
                modifier = Modifier
                    .align(Alignment.TopCenter)
                    .zIndex(1f)
                    .offset { IntOffset(0, (-7).dp.roundToPx()) }
                    .width(94.dp)
                    .height(22.dp)
                    .clip(RoundedCornerShape(8.dp))
                    .background(Color(0xFFFF1100)),
                contentAlignment = Alignment.Center
            ) {
                Text(
                    text = item.badgeText ?: "",
                    style = HubMemberTextStyles.captionBold,
                    color = Color.White,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                    softWrap = false
                )
            }
        }
    }
}
