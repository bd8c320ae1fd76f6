package com.mivetec.hub.screen.user

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.Spacer
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.mivetec.hub.ui.theme.HubProfileTextStyles

// Draws one VIP benefit entry: an icon above its label.
@Composable
internal fun VipBenefitItem(
    modifier: Modifier = Modifier,
    icon: Int,
    label: String,
    textColor: Color,
    compact: Boolean = false,
    myLocale: Boolean = false,
) {
    val labelStyle =
        if (myLocale) {
            // When myLocale is set it wins over compact: size follows compact (11 or 12 sp), while
            // letter spacing and font family fall back to defaults.
            HubProfileTextStyles.benefitChip14.copy(
                fontSize = if (compact) 11.sp else 12.sp,
                lineHeight = if (compact) 14.sp else 15.sp,
                letterSpacing = 0.sp,
                fontFamily = FontFamily.Default,
            )
        } else if (compact) {
            // Compact alone changes only size and line height, keeping the base family and
            // spacing.
            HubProfileTextStyles.benefitChip14.copy(
                fontSize = 12.sp,
                lineHeight = 14.sp,
            )
        } else {
            HubProfileTextStyles.benefitChip14
        }
    Column(
        modifier = modifier,
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // Decorative, so no description. The label carries the meaning, and the icon stays 48 dp
        // even when compact.
        Image(
            painter = painterResource(icon),
            contentDescription = null,
            modifier = Modifier.size(48.dp),
            contentScale = ContentScale.Fit,
        )
        Spacer(Modifier.height(9.dp))
        // With myLocale a long label may wrap to two lines. Otherwise it stays on one line and
        // ends in an ellipsis.
        Text(
            text = label,
            modifier = Modifier
                .fillMaxWidth()
                .padding(vertical = 2.dp),
            style = labelStyle,
            color = textColor,
            overflow = TextOverflow.Ellipsis,
            maxLines = if (myLocale) 2 else 1,
        )
    }
}
