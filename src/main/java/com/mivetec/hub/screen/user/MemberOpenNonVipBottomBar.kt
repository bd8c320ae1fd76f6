/*
 * Draws a purchase bottom bar with two parts: a consent row (a round toggle plus agreement text
 * with links), then a row holding the price and a fixed-size open-now button. The bar keeps no
 * state of its own. agreementChecked comes from the caller, and a tap on the toggle only reports
 * the flipped value back, so the caller must supply the new value for the toggle to change. One
 * light/dark decision sets every colour here and is passed down to AgreementRow. The button calls
 * onOpenNow without reading agreementChecked, so any consent check belongs to the caller.
 */
package com.mivetec.hub.screen.user

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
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
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.luminance
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.mivetec.hub.R
import com.mivetec.hub.ui.theme.HubMemberTextStyles
import com.mivetec.hub.utils.buildMemberPayAgreementAnnotatedString

@Composable
fun MemberOpenNonVipBottomBar(
    modifier: Modifier = Modifier,
    priceText: String,
    includeAutoRenewalAgreement: Boolean,
    agreementChecked: Boolean,
    onAgreementCheckedChange: (Boolean) -> Unit,
    onOpenMembershipAgreement: (String?) -> Unit,
    onOpenAutoRenewalAgreement: (String?) -> Unit,
    onOpenNow: () -> Unit
) {
    // Light mode is read from the theme's background brightness, not from a system flag: a white
    // background (luminance 1.0) gives light mode, and a near-black one (close to 0) gives dark.
    val isLightMode = MaterialTheme.colorScheme.background.luminance() > 0.5f
    // The colours below come in pairs per mode, and the mode only swaps which one of each pair is
    // used.
    val bottomBarBg = Color(if (isLightMode) 0xFFFFFFFF else 0xFF4F4F4F)
    val priceTextColor = if (isLightMode) Color(0xFF141414) else Color.White
    val openNowBgColor = Color(if (isLightMode) 0xFF0A84FF else 0xFF0067D6)
    val openNowTextColor = if (isLightMode) Color.White else Color(0xFFF4E7DA)

    // Only the top corners are rounded, so the bar's lower edge stays square at the bottom of the
    // screen; the bottom padding (26dp) is deeper than the top (18dp).
    Box(
        modifier = modifier
            .fillMaxWidth()
            .background(
                color = bottomBarBg,
                shape = RoundedCornerShape(
                    topStart = 20.dp,
                    topEnd = 20.dp
                )
            )
            .padding(start = 18.dp, top = 18.dp, end = 18.dp, bottom = 26.dp)
    ) {
        Column(
            modifier = Modifier.fillMaxWidth()
        ) {
            // The mode flag is passed down so the consent row matches the bar's palette instead of
            // working it out again.
            AgreementRow(
                modifier = Modifier.fillMaxWidth(),
                isLightMode = isLightMode,
                includeAutoRenewalAgreement = includeAutoRenewalAgreement,
                checked = agreementChecked,
                onCheckedChange = onAgreementCheckedChange,
                onOpenMembershipAgreement = onOpenMembershipAgreement,
                onOpenAutoRenewalAgreement = onOpenAutoRenewalAgreement
            )
            Spacer(modifier = Modifier.height(14.dp))
            // SpaceBetween keeps the price at the start and the button at the end, with any free
            // width between them.
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                Row(
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Text(
                        text = priceText,
                        style = HubMemberTextStyles.bottomBarPrice,
                        color = priceTextColor,
                    )
                }
                // The 28dp corner radius is half the 56dp height, which gives a pill shape; the
                // fixed 232dp width leaves the price only the width that remains.
                Box(
                    modifier = Modifier
                        .width(232.dp)
                        .height(56.dp)
                        .background(
                            color = openNowBgColor,
                            shape = RoundedCornerShape(28.dp)
                        )
                        .clickable(onClick = onOpenNow),
                    contentAlignment = Alignment.Center
                ) {
                    Text(
                        text = stringResource(R.string.vip_open_now),
                        style = HubMemberTextStyles.bottomBarCta,
                        color = openNowTextColor
                    )
                }
            }
        }
    }
}

/**
 * Builds the consent line: a tappable circle showing the checked state, followed by agreement text
 * whose links go to the two open callbacks.
 */
@Composable
private fun AgreementRow(
    modifier: Modifier = Modifier,
    isLightMode: Boolean,
    includeAutoRenewalAgreement: Boolean,
    checked: Boolean,
    onCheckedChange: (Boolean) -> Unit,
    onOpenMembershipAgreement: (String?) -> Unit,
    onOpenAutoRenewalAgreement: (String?) -> Unit
) {
    // The context is only handed on to buildMemberPayAgreementAnnotatedString when the text is
    // built.
    val context = LocalContext.current
    val textColor = if (isLightMode) Color(0xFF141414) else Color.White
    val circleBorderColor = Color(if (isLightMode) 0xFF9CA6B4 else 0xFF7F8A9C)
    // The link colour is the same in both modes, unlike the body text colour above.
    val linkColor = Color(0xFF007BFF)

    Row(
        modifier = modifier,
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start
    ) {
        // When unchecked the 20dp circle is transparent, so only its 1dp border shows; when
        // checked it is filled.
        Box(
            modifier = Modifier
                .size(20.dp)
                .border(1.dp, circleBorderColor, CircleShape)
                .background(
                    if (checked) Color(0xFF1479FF) else Color.Transparent,
                    CircleShape
                )
                .clickable {
                    // The negation of the current value is sent, and nothing changes locally until
                    // the caller recomposes with it.
                    onCheckedChange(!checked)
                },
            contentAlignment = Alignment.Center
        ) {
            if (checked) {
                // The 8dp white dot sits centred in the filled 20dp circle.
                Box(
                    modifier = Modifier
                        .size(8.dp)
                        .background(Color.White, CircleShape)
                )
            }
        }
        Spacer(modifier = Modifier.width(8.dp))
        // The text is capped at two lines, and anything longer ends in an ellipsis.
        Text(
            text = buildMemberPayAgreementAnnotatedString(
                context = context,
                linkColor = linkColor,
                includeAutoRenewalAgreement = includeAutoRenewalAgreement,
                onOpenMembershipAgreement = onOpenMembershipAgreement,
                onOpenAutoRenewalAgreement = onOpenAutoRenewalAgreement
            ),
            style = HubMemberTextStyles.caption,
            color = textColor,
            maxLines = 2,
            overflow = TextOverflow.Ellipsis
        )
    }
}
