/*
 * Shows a modal bottom sheet for buying a membership. It holds a title, then either a horizontal
 * row of plan cards or a single product name and amount, then an agreement checkbox row and a pay
 * button. The popup keeps no state of its own: the caller passes in the plan list, the selected
 * index and the checkbox state, gets taps, toggles, dismiss and pay through callbacks, and
 * recomposes with new values. Colours come from the theme background's luminance, and the
 * resulting light or dark flag is passed down to the card and agreement helpers.
 */
package com.mivetec.hub.screen.user

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.luminance
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.mivetec.hub.R
import com.mivetec.hub.ui.theme.HubMemberTextStyles
import com.mivetec.hub.utils.buildMemberPayAgreementAnnotatedString

/** 开通会员：底部弹框 + 套餐卡片 + 协议 + 支付按钮 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun MemberProductOrderPopup(
    visible: Boolean,
    amountText: String,
    productName: String,
    plans: List<MemberPlanUiModel> = emptyList(),
    selectedPlanIndex: Int = 0,
    agreementChecked: Boolean = false,
    onOpenMembershipAgreement: (String) -> Unit = {},
    onOpenAutoRenewalAgreement: (String) -> Unit = {},
    onPlanSelected: (Int, MemberPlanUiModel) -> Unit = { _, _ -> },
    onAgreementCheckedChange: (Boolean) -> Unit = {},
    onDismiss: () -> Unit,
    onPay: () -> Unit,
) {
    // Returning early removes the whole sheet from composition, so the caller hides it by passing
    // visible = false, normally from inside onDismiss. The sheet only calls onDismiss and cannot
    // hide itself.
    if (!visible) return
    // A luminance above 0.5 selects the light palette. A white background has luminance 1.0 and
    // gets the light colours, while a near-black background is close to 0 and gets the dark ones.
    val isLight = MaterialTheme.colorScheme.background.luminance() > 0.5f
    val sheetBg = if (isLight) Color(0xFFF6F7FA) else Color(0xFF2E3238)
    val sheetContentColor = if (isLight) Color(0xFF111418) else Color.White
    val sheetSecondaryTextColor = if (isLight) Color(0xFF5E6675) else Color(0xFFB6BAC4)
    val agreementBtnBg = if (isLight) Color(0xFFCBD2DC) else Color(0xFF4A5A74)
    // skipPartiallyExpanded = true makes the sheet open straight to full height instead of
    // stopping at a half-expanded state first.
    val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)
    val cornerShape = RoundedCornerShape(topStart = 24.dp, topEnd = 24.dp)
    // The sheet's container is transparent and has no drag handle, so the visible rounded panel is
    // the inner Surface. The 45% black scrim dims the screen behind it.
    ModalBottomSheet(
        onDismissRequest = onDismiss,
        sheetState = sheetState,
        shape = cornerShape,
        containerColor = Color.Transparent,
        scrimColor = Color.Black.copy(alpha = 0.45f),
        dragHandle = null,
    ) {
        // The 10dp top padding leaves a gap above the panel. navigationBarsPadding keeps the pay
        // button clear of the system navigation bar.
        Surface(
            modifier =
                Modifier
                    .fillMaxWidth()
                    .padding(top = 10.dp)
                    .navigationBarsPadding(),
            shape = RoundedCornerShape(24.dp),
            color = sheetBg,
        ) {
            Column(
                modifier =
                    Modifier
                        .fillMaxWidth()
                        .padding(horizontal = 16.dp, vertical = 18.dp),
            ) {
                Text(
                    text = stringResource(R.string.member_pay_dialog_title),
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(horizontal = 2.dp),
                    color = sheetContentColor,
                    style = HubMemberTextStyles.payDialogTitle,
                )
                Spacer(modifier = Modifier.height(14.dp))
                Text(
                    text = stringResource(R.string.vip_title),
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(start = 22.dp),
                    color = sheetContentColor,
                    style = HubMemberTextStyles.payDialogVipSubtitle,
                )
                Spacer(modifier = Modifier.height(14.dp))
                // When plans exist, the cards replace the plain product display. productName and
                // amountText are used only in the else branch below, when the list is empty.
                if (plans.isNotEmpty()) {
                    LazyRow(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.spacedBy(12.dp),
                        contentPadding = PaddingValues(horizontal = 0.dp),
                    ) {
                        // A card is highlighted only when its index equals selectedPlanIndex, so
                        // an index outside the list highlights nothing. A click passes both the
                        // index and the plan, so the caller can store the new selection and
                        // recompose.
                        itemsIndexed(plans) { index, plan ->
                            MemberProductPlanCard(
                                model = plan,
                                selected = index == selectedPlanIndex,
                                isLightMode = isLight,
                                modifier =
                                    Modifier
                                        .size(106.dp, 110.dp)
                                        .clickable { onPlanSelected(index, plan) },
                            )
                        }
                    }
                } else {
                    Text(productName, color = sheetSecondaryTextColor, style = HubMemberTextStyles.bodyMuted14)
                    Spacer(modifier = Modifier.height(8.dp))
                    Text(
                        amountText,
                        color = sheetContentColor,
                        style = HubMemberTextStyles.payAmountLarge32,
                    )
                }
                Spacer(modifier = Modifier.height(14.dp))
                // The auto-renewal link appears only when plans exist and the selected plan is
                // continuous monthly. The index is clamped first: with 3 plans, index 5 checks
                // plans[2] and index -1 checks plans[0]. The isNotEmpty test must come first,
                // because on an empty list lastIndex is -1 and coerceIn(0, -1) would throw.
                MemberAgreementRow(
                    checked = agreementChecked,
                    onCheckedChange = onAgreementCheckedChange,
                    isLightMode = isLight,
                    includeAutoRenewalAgreement = plans.isNotEmpty() && plans[selectedPlanIndex.coerceIn(0, plans.lastIndex)].isContinuousMonthly,
                    onOpenMembershipAgreement = onOpenMembershipAgreement,
                    onOpenAutoRenewalAgreement = onOpenAutoRenewalAgreement,
                )
                Spacer(modifier = Modifier.height(14.dp))
                // The button turns blue and accepts taps only while agreementChecked is true;
                // otherwise it shows agreementBtnBg and ignores clicks. clip comes before
                // background so the fill is rounded, and padding comes after clickable so the
                // padded area is also tappable.
                Box(
                    modifier =
                        Modifier
                            .fillMaxWidth()
                            .clip(RoundedCornerShape(14.dp))
                            .background(if (agreementChecked) Color(0xFF1479FF) else agreementBtnBg)
                            .clickable(enabled = agreementChecked, onClick = onPay)
                            .padding(vertical = 12.dp),
                    contentAlignment = Alignment.Center,
                ) {
                    Text(
                        text = stringResource(R.string.member_pay_dialog_pay_button),
                        color = Color.White,
                        style = HubMemberTextStyles.dialogPayButton18,
                    )
                }
            }
        }
    }
}

/** 底部弹框套餐小卡片：选中为蓝底；未选中按明暗模式取底色、描边与文字颜色 */
@Composable
private fun MemberProductPlanCard(
    model: MemberPlanUiModel,
    selected: Boolean,
    isLightMode: Boolean,
    modifier: Modifier = Modifier,
) {
    // A selected card gets the blue fill whatever the mode; an unselected card gets a pale fill in
    // light mode and a dark fill otherwise.
    val bgStart = if (selected) {
        Color(0xFF1479FF)
    } else {
        if (isLightMode) Color(0xFFE8EBF0) else Color(0xFF232A33)
    }
    val borderColor = if (selected) {
        Color(0xFF5CA9FF)
    } else {
        if (isLightMode) Color(0xFFCCD4E0) else Color(0xFF2D3744)
    }
    // The text is white on the blue or dark fills and near-black only on an unselected light-mode
    // card.
    val primaryText = if (selected || !isLightMode) Color.White else Color(0xFF111418)
    // The original price stays light blue except on an unselected light-mode card, where it is
    // grey so it still shows against the pale fill.
    val originColor = if (selected) {
        Color(0xFF9EC9FF)
    } else {
        if (isLightMode) Color(0xFF5E6675) else Color(0xFF9EC9FF)
    }
    // The caller's modifier (fixed size and click handler) goes first, then clip, background and
    // border share one 18dp shape. fillMaxSize fills the fixed size from the caller, and the
    // horizontal padding applies inside the border.
    Column(
        modifier =
            modifier
                .clip(RoundedCornerShape(18.dp))
                .background(bgStart)
                .border(1.dp, borderColor, RoundedCornerShape(18.dp))
                .fillMaxSize()
                .padding(horizontal = 8.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Spacer(modifier = Modifier.height(8.dp))
        Text(
            text = model.name,
            modifier = Modifier.fillMaxWidth(),
            color = primaryText,
            style = HubMemberTextStyles.sheetPlanName12,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
        Spacer(modifier = Modifier.height(14.dp))
        Text(
            text = model.priceText,
            modifier = Modifier.fillMaxWidth(),
            color = primaryText,
            style = HubMemberTextStyles.payAmountLarge32,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
        // The weighted spacer pushes the original price to the bottom of the card. This works
        // because the caller gives the Column a fixed height.
        Spacer(modifier = Modifier.weight(1f))
        Text(
            text = model.originPriceText,
            modifier = Modifier
                .fillMaxWidth()
                .padding(bottom = 5.dp),
            color = originColor,
            style = HubMemberTextStyles.sheetOrigin15Strikethrough,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
    }
}

/**
 * Draws a round checkbox next to the agreement text. A tap reports the inverted value through
 * onCheckedChange and stores nothing, so the circle changes only when the caller passes a new
 * checked value back in.
 */
@Composable
private fun MemberAgreementRow(
    checked: Boolean,
    onCheckedChange: (Boolean) -> Unit,
    isLightMode: Boolean,
    includeAutoRenewalAgreement: Boolean,
    onOpenMembershipAgreement: (String) -> Unit,
    onOpenAutoRenewalAgreement: (String) -> Unit,
) {
    // The current Context is read here only to pass it to buildMemberPayAgreementAnnotatedString
    // below.
    val context = LocalContext.current
    val agreementCheckColor = if (isLightMode) Color(0xFF9CA6B4) else Color(0xFF7F8A9C)
    val agreementTextColor = if (isLightMode) Color(0xFF141414) else Color(0xFFADB3C0)
    val agreementLinkColor = Color(0xFF007BFF)
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box(
            modifier =
                Modifier
                    .size(20.dp)
                    .clip(CircleShape)
                    .border(1.dp, agreementCheckColor, CircleShape)
                    .background(if (checked) Color(0xFF1479FF) else Color.Transparent)
                    .clickable { onCheckedChange(!checked) },
            contentAlignment = Alignment.Center,
        ) {
            // When checked, a white 8dp dot is drawn centred on the blue fill, marking it like a
            // radio button. When unchecked, only the outline ring shows.
            if (checked) {
                Box(
                    modifier =
                        Modifier
                            .size(8.dp)
                            .clip(CircleShape)
                            .background(Color.White),
                )
            }
        }
        Spacer(modifier = Modifier.width(8.dp))
        // The annotated text is rebuilt on every recomposition, so switching to or from a
        // continuous monthly plan adds or drops the auto-renewal link right away. The link colour
        // is the same in both modes.
        val agreementText =
            buildMemberPayAgreementAnnotatedString(
                context = context,
                linkColor = agreementLinkColor,
                includeAutoRenewalAgreement = includeAutoRenewalAgreement,
                onOpenMembershipAgreement = onOpenMembershipAgreement,
                onOpenAutoRenewalAgreement = onOpenAutoRenewalAgreement,
            )
        // The text is limited to two lines and ends with an ellipsis, so wording that runs longer,
        // such as when the auto-renewal link is added, gets cut off rather than growing the row.
        Text(
            text = agreementText,
            color = agreementTextColor,
            style = HubMemberTextStyles.caption,
            maxLines = 2,
            overflow = TextOverflow.Ellipsis,
        )
    }
}
