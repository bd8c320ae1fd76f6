package com.mivetec.hub.screen.user

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.mivetec.hub.R
import com.mivetec.hub.ui.theme.HubMemberTextStyles
import com.mivetec.hub.ui.theme.HubProfileTextStyles

/**
 * Member card: a gradient banner with VIP status and a call-to-action button, then a row of
 * benefit items. Bottom corners are left square so the card can continue below the banner.
 */
@Composable
internal fun MemberBenefitCardContent(
    onClick: () -> Unit,
    isVip: Boolean,
    expireDate: String,
    expireSuffix: String,
    noExpiryText: String,
    emphasizeCta: Boolean = false,
    benefits: List<Pair<Int, String>>,
    benefitColor: Color,
) {
    Column(modifier = Modifier.fillMaxWidth()) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(topStart = 16.dp, topEnd = 16.dp))
                .background(
                    Brush.horizontalGradient(
                        listOf(
                            Color(0xFF6E6CFF),
                            Color(0xFF63A5FF),
                        )
                    )
                )
                .padding(start = 6.dp, top = 10.dp, end = 13.dp, bottom = 10.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Image(
                painter = painterResource(id = R.drawable.ic_vip),
                contentDescription = null,
                modifier = Modifier.size(42.dp),
                contentScale = ContentScale.Fit,
            )
            Spacer(modifier = Modifier.width(10.dp))
            // weight(1f) gives the text column only the space left after the icon, spacers and
            // button, so long titles ellipsize instead of pushing the button off the row.
            Column(modifier = Modifier.weight(1f)) {
                Text(
                    text = stringResource(R.string.vip_title),
                    style = HubProfileTextStyles.benefitBannerTitle16,
                    color = Color.White,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                // For VIP users the expiry is formatted into vip_valid_until; otherwise
                // noExpiryText is shown as given and expireDate is ignored.
                Text(
                    text = if (isVip) {
                        stringResource(
                            R.string.vip_valid_until,
                            formatVipExpireDate(expireDate, expireSuffix),
                        )
                    } else {
                        noExpiryText
                    },
                    style = HubMemberTextStyles.caption,
                    color = Color.White.copy(alpha = 0.92f),
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
            }
            Spacer(modifier = Modifier.width(8.dp))
            // The button stays between 92dp and 148dp wide; a longer label is cut to one line with
            // an ellipsis.
            OutlinedButton(
                onClick = onClick,
                modifier = Modifier
                    .height(30.dp)
                    .widthIn(min = 92.dp, max = 148.dp),
                shape = RoundedCornerShape(18.dp),
                colors = ButtonDefaults.outlinedButtonColors(
                    containerColor = Color.Transparent,
                    contentColor = Color(0xFFFFC83D),
                ),
                border = BorderStroke(1.2.dp, Color(0xFFFFC83D)),
                contentPadding = PaddingValues(horizontal = 12.dp, vertical = 0.dp),
            ) {
                val ctaText = if (isVip) {
                    stringResource(R.string.vip_renew_now)
                } else {
                    stringResource(R.string.non_vip_open_privilege_now)
                }
                Text(
                    text = ctaText,
                    style = if (emphasizeCta) {
                        HubProfileTextStyles.benefitBannerCta14.copy(
                            fontSize = 12.sp,
                            lineHeight = 14.sp,
                            fontFamily = FontFamily.Default,
                            letterSpacing = 0.sp,
                        )
                    } else {
                        HubProfileTextStyles.benefitBannerCta14
                    },
                    color = Color(0xFFFFC83D),
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
            }
        }
        Spacer(modifier = Modifier.height(21.dp))
        // The 2dp horizontal padding comes after fillMaxWidth, so maxWidth is 4dp narrower than
        // the card. A 362dp card gives maxWidth 358dp, which is compact.
        BoxWithConstraints(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 2.dp, vertical = 0.dp)
        ) {
            val context = LocalContext.current
            val screenWidthDp = context.resources.configuration.screenWidthDp
            // Below 360dp the gap between items shrinks from 6dp to 4dp and items get the compact
            // flag.
            val compact = maxWidth < 360.dp
            val itemSpacing = if (compact) 4.dp else 6.dp
            val itemWidth = ((maxWidth - itemSpacing * 3) / benefits.size).coerceAtLeast(0.dp)

            LaunchedEffect(maxWidth, compact, itemSpacing, benefits.size, screenWidthDp) {
            }

            // Every item has weight 1f, so items share the width left after the gaps equally. For
            // example, 4 items in 340dp with 4dp gaps get (340 - 12) / 4 = 82dp each.
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(itemSpacing),
                verticalAlignment = Alignment.Top,
            ) {
                benefits.forEach { (index, text) ->
                    VipBenefitItem(
                        modifier = Modifier.weight(1f),
                        icon = index,
                        label = text,
                        textColor = benefitColor,
                        compact = compact,
                        myLocale = emphasizeCta,
                    )
                }
            }
        }
        Spacer(modifier = Modifier.height(10.dp))
    }
}
