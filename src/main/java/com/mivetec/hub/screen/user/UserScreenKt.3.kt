package com.mivetec.hub.screen.user

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.Image
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.foundation.BorderStroke
import com.mivetec.hub.R
import com.mivetec.hub.ui.theme.HubMemberTextStyles
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.temporal.ChronoUnit

// Content of the VIP header card's layout box.
@Composable
internal fun BoxWithConstraintsScope.VipHeaderContent(
    topPadding: Dp,
    nicknameAnchor: Dp?,
    nicknameStartPadding: Dp,
    nicknameBottomPadding: Dp,
    renewText: String?,
    nicknameBackground: Color,
    nicknameText: String,
    onRenewClick: (() -> Unit)?,
    renewEndPadding: Dp,
    renewBottomPadding: Dp,
    renewMinWidth: Dp,
    renewHeight: Dp,
    backgroundOnlyText: String?,
    backgroundTextTopSpacing: Dp,
    backgroundOnlyTextBackground: Color,
    backgroundOnlyTextColor: Color,
    backgroundOnlyFontSize: TextUnit,
    idBackground: Color,
    idText: String,
    idFontSize: TextUnit,
    renewFontSize: TextUnit,
) {
    // 顶部 ID
    val idMaxWidth = (maxWidth - 20.dp).coerceAtLeast(0.dp)
    // 47dp is the 7dp spacer plus the 40dp badge, so the ID and badge together fit within the box
    // width.
    val idWithVipMaxWidth = (maxWidth - 47.dp).coerceAtLeast(0.dp)
    Column(
        modifier = Modifier
            .align(Alignment.TopStart)
            .padding(top = topPadding),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Row(
            verticalAlignment = Alignment.Bottom,
            horizontalArrangement = Arrangement.Start,
        ) {
            Text(
                text = idText,
                color = Color.White,
                fontSize = idFontSize,
                fontWeight = FontWeight.Bold,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                modifier = Modifier
                    .widthIn(max = idWithVipMaxWidth)
                    .background(idBackground),
            )
            Spacer(modifier = Modifier.width(7.dp))
            // The Row aligns children to the bottom; the -2dp offset lifts the badge against the
            // ID baseline. It is decorative, so it has no content description.
            Image(
                painter = painterResource(R.drawable.ic_vip_badge),
                contentDescription = null,
                modifier = Modifier
                    .offset(y = (-2).dp)
                    .size(width = 40.dp, height = 20.dp),
            )
        }

        // ID 下方：带背景色的文案
        if (!backgroundOnlyText.isNullOrBlank()) {
            // Null or blank text skips the spacer too, leaving no gap.
            Spacer(modifier = Modifier.height(backgroundTextTopSpacing))
            Text(
                text = backgroundOnlyText,
                color = backgroundOnlyTextColor,
                fontSize = backgroundOnlyFontSize,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                modifier = Modifier
                    .widthIn(max = idMaxWidth)
                    .background(backgroundOnlyTextBackground),
            )
        }
    }

    // 底部：昵称
    if (nicknameAnchor == null) {
        // 有续费按钮时，给右下角的按钮留出宽度
        val nicknameMaxWidth = if (!renewText.isNullOrBlank()) {
            (maxWidth - 140.dp).coerceAtLeast(0.dp)
        } else {
            // Without renew text, the nickname gets the same width cap as the text under the ID.
            idMaxWidth
        }

        // Only drawn when no nickname anchor is given.
        val modifierStacked = Modifier
            .align(Alignment.BottomStart)
            .padding(start = nicknameStartPadding, bottom = nicknameBottomPadding)
            .widthIn(max = nicknameMaxWidth)
            .background(nicknameBackground)

        Text(
            text = nicknameText,
            modifier = modifierStacked,
            color = Color.White.copy(alpha = 0.92f),
            textAlign = TextAlign.Start,
            overflow = TextOverflow.Ellipsis,
            maxLines = 1,
            style = HubMemberTextStyles.caption,
        )
    }

    // VIP 续费/跳转按钮
    if (!renewText.isNullOrBlank() && onRenewClick != null) {
        val buttonShape = RoundedCornerShape(22.dp)
        // This gold is repeated for the content color and the label; change all three together.
        val buttonBorder = BorderStroke(1.2.dp, Color(0xFFFFC83D))
        val buttonColors = ButtonDefaults.outlinedButtonColors(
            contentColor = Color(0xFFFFC83D),
            containerColor = Color.Transparent,
        )
        // The 140dp max width must match the width reserved for the nickname when renewText is
        // set, or the two can overlap. Vertical content padding is 0 so the label fits the fixed
        // renewHeight.
        OutlinedButton(
            onClick = onRenewClick,
            modifier = Modifier
                .align(Alignment.BottomEnd)
                .padding(end = renewEndPadding, bottom = renewBottomPadding)
                .widthIn(min = renewMinWidth, max = 140.dp)
                .height(renewHeight),
            shape = buttonShape,
            colors = buttonColors,
            border = buttonBorder,
            contentPadding = PaddingValues(horizontal = 10.dp, vertical = 0.dp),
        ) {
            Text(
                text = renewText,
                color = Color(0xFFFFC83D),
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
                style = HubMemberTextStyles.labelBold14.copy(fontSize = renewFontSize),
            )
        }
    }
}

/**
 * Counts days inclusively in the device's time zone: an account created today gives 1, one created
 * yesterday gives 2. A creation date later than today would give zero or less, so the result is
 * raised to at least 1.
 */
internal fun calculateAcquaintanceDays(createdAtMillis: Long): Int {
    // Zero or negative timestamps count as unknown and show as day 1.
    if (createdAtMillis <= 0L) return 1
    return try {
        val zone = ZoneId.systemDefault()
        val createdDate = Instant.ofEpochMilli(createdAtMillis).atZone(zone).toLocalDate()
        val today = LocalDate.now(zone)
        (ChronoUnit.DAYS.between(createdDate, today) + 1).toInt().coerceAtLeast(1)
    } catch (_: Exception) {
        // Any failure here falls back to 1, the same as an unknown timestamp.
        1
    }
}
