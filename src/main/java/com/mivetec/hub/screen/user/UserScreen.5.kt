package com.mivetec.hub.screen.user

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.luminance
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.mivetec.hub.R
import com.mivetec.hub.model.MembershipSavedAmountFormat
import com.mivetec.hub.ui.conpenont.MyCard

@Composable
internal fun MemberBenefitCard(
    isVip: Boolean,
    onOpenVip: () -> Unit,
    vipExpireAt: String,
    region: Int = 1,
    membershipSavedAmount: Double? = null
) {
    val myanmarLocale = isMyanmarLocale()
    // Surfaces with luminance below 0.5 count as dark, and the card then uses fixed near-black and
    // white colors instead of the theme's surface.
    val isDarkSurface = MaterialTheme.colorScheme.surface.luminance() < 0.5f
    val cardColor = if (isDarkSurface) Color(0xFF171A20) else Color.White
    val mainColor = if (isDarkSurface) Color.White else MaterialTheme.colorScheme.onBackground
    val vipDateUnknown = stringResource(R.string.vip_date_unknown)
    // Falls back to a region-specific text when no formatted amount is available
    val savedDisplay = MembershipSavedAmountFormat.displayWithSymbol(region, membershipSavedAmount)
        ?: if (region == 2) {
            stringResource(R.string.membership_saved_display_fallback_intl)
        } else {
            stringResource(R.string.membership_saved_display_fallback_cn)
        }
    val nonVipHint = stringResource(
        R.string.non_vip_valid_hint_two_part_format,
        stringResource(R.string.non_vip_valid_hint_lead),
        stringResource(R.string.non_vip_valid_hint_saved_format, savedDisplay)
    )
    // The same four rows show for VIP and non-VIP users; only the header text differs.
    val benefits = listOf(
        R.drawable.icon_noad to stringResource(R.string.non_vip_benefit_member),
        R.drawable.icon_freewallpaper to stringResource(R.string.vip_benefit_birthday),
        R.drawable.icon_vip to stringResource(R.string.vip_benefit_mark),
        R.drawable.icon_more to stringResource(R.string.vip_benefit_more)
    )

    MyCard(
        modifier = Modifier.height(if (myanmarLocale) 198.dp else 180.dp),
        onTap = onOpenVip,
        color = cardColor
    ) {
        Column(modifier = Modifier.padding(16.dp)) {
            // VIP users see the expiry text, or the unknown-date text if it is blank or
            // whitespace-only. Others see the saved-amount hint.
            Text(
                text = if (isVip) vipExpireAt.ifBlank { vipDateUnknown } else nonVipHint,
                color = mainColor
            )
            benefits.forEach { (iconRes, label) ->
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // Color.Unspecified keeps the drawable's own colors rather than tinting it.
                    Icon(
                        painter = painterResource(iconRes),
                        contentDescription = null,
                        tint = Color.Unspecified
                    )
                    Text(text = label, color = mainColor)
                }
            }
        }
    }
}
