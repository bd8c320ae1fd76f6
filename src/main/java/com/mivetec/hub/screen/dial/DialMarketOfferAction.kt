/*
 * Shows a dial market offer's tappable action label: a formatted price for paid offers or a
 * localized free label otherwise. Colors follow whether the theme background is light. The price
 * currency follows the region. The chosen text and color pair is drawn in one clickable Text.
 */
package com.mivetec.hub.screen.dial

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.luminance
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.mivetec.hub.R
import java.util.Locale

@Composable
fun DialMarketOfferAction(
    offer: DialMarketOffer,
    region: Int,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // A background luminance above 0.5 counts as light; for example white, at 1.0, selects the
    // darker gold price color.
    val isLight = MaterialTheme.colorScheme.background.luminance() > 0.5f
    val priceColor = if (isLight) DialPriceColorLight else DialPriceColorDark
    val freeLabelColor = if (isLight) MaterialTheme.colorScheme.onBackground else DialActionColorDark
    // Region 2 prefers the USD price and falls back to CNY, while every other region does the
    // reverse; if both are null it shows 0.00, so usdPrice 3.5 in region 2 gives "$3.50".
    val priceText = if (region == 2) {
        val amount = offer.usdPrice ?: offer.cnyPrice ?: 0.0
        String.format(Locale.US, "$%.2f", amount)
    } else {
        val amount = offer.cnyPrice ?: offer.usdPrice ?: 0.0
        String.format(Locale.CHINA, "¥%.2f", amount)
    }
    val freeText = stringResource(R.string.dial_free)
    // FREE and INSTALL share the free label; only PAID shows the price.
    val actionText = when (offer.kind) {
        DialMarketOfferKind.PAID -> priceText to priceColor
        DialMarketOfferKind.FREE -> freeText to freeLabelColor
        DialMarketOfferKind.INSTALL -> freeText to freeLabelColor
    }
    Text(
        text = actionText.first,
        fontSize = 14.sp,
        color = actionText.second,
        textAlign = TextAlign.Center,
        modifier = modifier
            .clickable(onClick = onClick)
            .padding(horizontal = 0.dp, vertical = 6.dp),
    )
}

private val DialPriceColorDark = Color(0xFFFFD700)
private val DialPriceColorLight = Color(0xFFB8860B)
private val DialActionColorDark = Color(0xFFFAFCFF)
