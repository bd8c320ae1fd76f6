/*
 * Builds the header card of the membership-purchase screen. The entry composable first normalizes
 * its inputs: a blank nickname falls back to a resource string and a null avatar URL becomes
 * empty. It then branches on isVip to one of two variants. The VIP variant resolves its texts and
 * hands them, together with fixed sizes, to VipHeaderCard. The non-VIP variant draws its own card.
 * Both variants take the saved-amount text from MembershipSavedAmountFormat.displayWithSymbol and
 * use a region-specific resource string when that returns null.
 */
package com.mivetec.hub.screen.user

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.luminance
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import coil3.compose.AsyncImage
import com.mivetec.hub.R
import com.mivetec.hub.log.AppLogUtils
import com.mivetec.hub.model.MembershipSavedAmountFormat
import com.mivetec.hub.ui.conpenont.MyCard
import com.mivetec.hub.ui.theme.HubMemberTextStyles

/**
 * Log tag used only by the debug log in MemberOpenHeaderSection.
 */
private const val MEMBER_OPEN_HEADER_TAG = "MemberOpenHeader"

/**
 * 开通会员页头部：根据昵称、头像、服务端下发的会员到期时间，按是否为会员分支展示。
 */
@Composable
fun MemberOpenHeaderSection(
    nickname: String?,
    avatarUrl: String?,
    vipExpireAtRaw: String?,
    isVip: Boolean,
    region: Int = 1,
    membershipSavedAmount: Double? = null,
    onVipActionTap: () -> Unit = {},
) {
    // Keyed on isVip and vipExpireAtRaw, so the log runs on first composition and again only when
    // either key changes, not on every recomposition. The "<unknown_date>" fallback appears only
    // in the log; the visible date falls back to R.string.vip_date_unknown inside the VIP variant.
    LaunchedEffect(isVip, vipExpireAtRaw) {
        val formattedForUi = formatVipExpireDate(vipExpireAtRaw, "<unknown_date>")
        AppLogUtils.d(
            MEMBER_OPEN_HEADER_TAG,
            "header display inputs: isVip=$isVip vipExpireAtRaw=$vipExpireAtRaw formattedForUi=$formattedForUi",
        )
    }
    // takeIf rejects null, "" and whitespace-only names, so " " falls through to the demo nickname
    // resource. That resource is read only when the fallback is taken.
    val displayNickname = nickname?.takeIf { it.isNotBlank() } ?: stringResource(R.string.member_demo_nickname)
    // An empty URL is what the non-VIP variant's isBlank check turns into the default avatar
    // drawable.
    val displayAvatar = avatarUrl.orEmpty()

    // onVipActionTap reaches only the VIP branch; the non-VIP variant has no action and never
    // receives it.
    if (isVip) {
        VipMemberOpenHeaderSection(
            nickname = displayNickname,
            avatarUrl = displayAvatar,
            vipExpireAtRaw = vipExpireAtRaw,
            region = region,
            membershipSavedAmount = membershipSavedAmount,
            onActionTap = onVipActionTap,
        )
    } else {
        NonVipMemberOpenHeaderSection(
            nickname = displayNickname,
            avatarUrl = displayAvatar,
            region = region,
            membershipSavedAmount = membershipSavedAmount,
        )
    }
}

/**
 * VIP 会员头部：展示会员有效期、已省金额等信息。
 */
@Composable
fun VipMemberOpenHeaderSection(
    nickname: String,
    avatarUrl: String,
    vipExpireAtRaw: String?,
    region: Int = 1,
    membershipSavedAmount: Double? = null,
    onActionTap: () -> Unit = {},
) {
    val dateUnknown = stringResource(R.string.vip_date_unknown)
    // When displayWithSymbol returns null, region 2 selects the international default and every
    // other region value, including the default 1, selects the other default.
    val savedDisplay = MembershipSavedAmountFormat.displayWithSymbol(region, membershipSavedAmount)
        ?: if (region == 2) {
            stringResource(R.string.member_saved_amount_default_intl)
        } else {
            stringResource(R.string.member_saved_amount_default)
        }
    // The chosen amount is inserted into a format string, so savedAmount is the full sentence
    // rather than the bare amount.
    val savedAmount = stringResource(R.string.member_saved_amount_format, savedDisplay)
    // Unlike the log in MemberOpenHeaderSection, a date that cannot be formatted shows the
    // localized "unknown" resource string.
    val validDateLine = stringResource(
        R.string.vip_valid_until,
        formatVipExpireDate(vipExpireAtRaw, dateUnknown),
    )
    val actionLabel = stringResource(R.string.vip_renew_now)
    val cardActionButtonWidth: Dp = 82.dp
    val cardActionButtonHeight: Dp = 26.dp
    // The amount and date-line sizes are taken from the shared member text styles, so they follow
    // any change to those styles.
    val cardAmountFontSize: TextUnit = HubMemberTextStyles.openHeaderName.fontSize
    val cardDateLineHeight: TextUnit = HubMemberTextStyles.openHeaderHint.fontSize
    val cardDateTopSpacing: Dp = 2.dp
    val cardInfoTitleColor: Color = Color(0xFF8FFFDF)

    // Most arguments are positional, so they bind purely by their order in VipHeaderCard's
    // parameter list. Reordering or inserting a parameter there would silently shift these Dp and
    // TextUnit values. The fourth argument is passed as a no-op lambda.
    VipHeaderCard(
        nickname,
        avatarUrl,
        validDateLine,
        {},
        savedAmount,
        actionLabel,
        onActionTap,
        42.dp,
        42.dp,
        18.dp,
        18.dp,
        72.dp,
        18.dp,
        cardAmountFontSize,
        14.dp,
        18.dp,
        0.dp,
        cardInfoTitleColor,
        cardDateLineHeight,
        topSubtitleTopGap = cardDateTopSpacing,
        actionButtonWidth = cardActionButtonWidth,
        actionButtonHeight = cardActionButtonHeight,
        actionEndPadding = 19.dp,
        actionBottomPadding = 17.dp,
        cardHeight = 128.dp,
    )
}

/**
 * 非 VIP 会员头部：展示头像、昵称与已省金额提示文案。
 */
@Composable
fun NonVipMemberOpenHeaderSection(
    nickname: String,
    avatarUrl: String,
    region: Int = 1,
    membershipSavedAmount: Double? = null,
) {
    // Chooses the palette from the theme background rather than a dark-mode flag. A white
    // background has luminance 1.0 and selects the light colors, and a near-black one selects the
    // dark colors.
    val isLight = MaterialTheme.colorScheme.background.luminance() > 0.5f
    val nonVipHeaderBgColor = if (isLight) Color(0xFFF6F7FA) else Color(0xFF131820)
    // The border uses the same color as the fill, so the 2.dp outer ring blends into the card
    // instead of showing as an outline.
    val nonVipHeaderBorderColor = nonVipHeaderBgColor
    val nonVipHeaderTextColor = if (isLight) Color(0xFF111418) else Color.White
    val nonVipHeaderDescColor = if (isLight) Color(0xFF141414) else Color.White

    // These fallback resources differ from the ones the VIP variant uses, so the two variants can
    // show different defaults for the same null amount.
    val savedDisplay = MembershipSavedAmountFormat.displayWithSymbol(region, membershipSavedAmount)
        ?: if (region == 2) {
            stringResource(R.string.membership_saved_display_fallback_intl)
        } else {
            stringResource(R.string.membership_saved_display_fallback_cn)
        }

    // The transparent color and empty onTap leave the visible background to the inner boxes, and
    // tapping the card does nothing.
    MyCard(modifier = Modifier.fillMaxWidth(), onTap = {}, color = Color.Transparent) {
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(128.dp)
                .clip(RoundedCornerShape(18.dp))
                .background(nonVipHeaderBorderColor)
                .padding(2.dp),
        ) {
            // The outer corner radius of 18.dp minus the 2.dp padding gives this 16.dp radius,
            // which keeps the inner and outer corners concentric.
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .clip(RoundedCornerShape(16.dp))
                    .background(nonVipHeaderBgColor),
            ) {
                Column(
                    modifier = Modifier
                        .fillMaxSize()
                        .padding(start = 18.dp, top = 18.dp, end = 18.dp, bottom = 14.dp),
                ) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        // The 40.dp image inside a 42.dp white circle leaves a 1.dp white ring
                        // around the avatar.
                        Box(
                            modifier = Modifier
                                .size(42.dp)
                                .clip(CircleShape)
                                .background(Color.White),
                            contentAlignment = Alignment.Center,
                        ) {
                            // isBlank also catches the empty string produced by orEmpty when the
                            // caller passed a null URL.
                            if (avatarUrl.isBlank()) {
                                Image(
                                    painter = painterResource(id = R.drawable.tool_img_boy_big_def),
                                    contentDescription = null,
                                    modifier = Modifier.size(40.dp).clip(CircleShape),
                                    contentScale = ContentScale.Crop,
                                )
                            } else {
                                AsyncImage(
                                    model = avatarUrl,
                                    contentDescription = null,
                                    modifier = Modifier.size(40.dp).clip(CircleShape),
                                    contentScale = ContentScale.Crop,
                                )
                            }
                        }
                        Spacer(modifier = Modifier.width(12.dp))
                        Column {
                            Text(
                                text = nickname,
                                style = HubMemberTextStyles.openHeaderName,
                                color = nonVipHeaderTextColor,
                                maxLines = 1,
                                overflow = TextOverflow.Ellipsis,
                            )
                            Spacer(modifier = Modifier.height(2.dp))
                            val descText = nonVipHintText(savedDisplay)
                            Text(
                                text = descText,
                                color = nonVipHeaderDescColor,
                                maxLines = 1,
                                overflow = TextOverflow.Ellipsis,
                                style = HubMemberTextStyles.openHeaderHint,
                            )
                        }
                    }
                    // The weighted spacer takes the height left in the 128.dp card, pinning the
                    // promo line to the bottom padding.
                    Spacer(modifier = Modifier.weight(1f))
                    Text(
                        text = stringResource(R.string.member_open_non_vip_bottom_hint_format, savedDisplay),
                        color = nonVipHeaderTextColor,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                        style = HubMemberTextStyles.openHeaderBottomPromo,
                    )
                }
            }
        }
    }
}

/**
 * Builds the one-line hint as two optional styled segments: a green lead text and the formatted
 * saved amount. Each segment is skipped when its resource resolves to empty, and " | " is inserted
 * only when both are present. If both are empty, the result is an empty string. This function is
 * composable because it reads string resources, so it must be called from composition.
 */
@Composable
private fun nonVipHintText(savedDisplay: String): AnnotatedString = buildAnnotatedString {
    val prefix = stringResource(R.string.non_vip_valid_hint_lead)
    val valueText = stringResource(R.string.non_vip_valid_hint_saved_format, savedDisplay)
    val prefixColor = Color(0xFF38BD97)
    if (prefix.isNotEmpty()) {
        pushStyle(SpanStyle(color = prefixColor, fontWeight = FontWeight.Normal))
        append(prefix)
        pop()
    }
    if (valueText.isNotEmpty()) {
        // The separator is appended outside any pushed style, so it inherits the color and style
        // of the Text that displays it.
        if (prefix.isNotEmpty()) append(" | ")
        pushStyle(SpanStyle(fontWeight = FontWeight.Normal))
        append(valueText)
        pop()
    }
}
