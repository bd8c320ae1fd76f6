/*
 * Two Compose building blocks for a column layout. SettingItem draws a clickable settings card,
 * and DevicePreviews draws a row of three earphone images. Both scale their sizes from the
 * device's smallest screen width against a 375 dp design width, so their proportions stay the same
 * across screens. The two functions don't call each other and share no state.
 */
package com.mivetec.hub.screen.dashboard

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.times
import com.mivetec.hub.R
import com.mivetec.hub.ui.theme.HubMemberTextStyles
import com.mivetec.hub.ui.theme.LocalExtendedColors

/** Clickable settings card: optional leading icon, a label and trailing content. */
@Composable
internal fun ColumnScope.SettingItem(
    label: String,
    labelColor: Color = MaterialTheme.colorScheme.onBackground,
    labelFontSize: TextUnit = HubMemberTextStyles.bodyMuted14.fontSize,
    onClick: () -> Unit,
    right: @Composable RowScope.() -> Unit = {
        Icon(painter = painterResource(R.drawable.hub_ic_arrow), contentDescription = null, modifier = Modifier.size(12.dp))
    },
    leftIcon: @Composable RowScope.() -> Unit = {},
) {
    // Card size is scaled from a 375 dp wide design.
    val swDp = LocalConfiguration.current.smallestScreenWidthDp.dp
    // Dp divided by Dp gives a plain Float ratio. For example, a 411 dp screen gives 1.096, so the
    // card becomes about 358.4 by 74.5 dp.
    val scale = swDp / 375.dp
    Box(
        modifier = Modifier
            .size(
                width = 327.dp * scale,
                height = 68.dp * scale,
            )
            .align(Alignment.CenterHorizontally)
            .clip(RoundedCornerShape(12.dp))
            .background(LocalExtendedColors.current.myCardBackground)
    ) {
        // The clip comes before clickable, so the click ripple stays inside the rounded shape. The
        // shape is given as a 28 percent corner radius, not a dp value.
        Row(
            modifier = Modifier
                .clip(RoundedCornerShape(28))
                .clickable(onClick = onClick)
                .fillMaxSize()
                .padding(horizontal = 20.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // leftIcon has an empty default, so with no icon the label starts right at the 20 dp
            // padding.
            leftIcon()
            // weight(1f) makes the label take all width left over, which keeps right() pinned to
            // the end. Long labels wrap to two lines at most, then end in an ellipsis.
            Text(
                text = label,
                color = labelColor,
                fontSize = labelFontSize,
                fontWeight = FontWeight.Normal,
                modifier = Modifier.weight(1f),
                maxLines = 2,
                overflow = TextOverflow.Ellipsis,
            )

            // By default this draws a 12 dp arrow with no content description; callers can replace
            // it with any row content.
            right()
        }
    }
}

/**
 * Shows the left earphone, right earphone and case images, picking the black or white set from
 * dark.
 */
@Composable
private fun ColumnScope.DevicePreviews(dark: Boolean) {
    val swDp = LocalConfiguration.current.smallestScreenWidthDp.dp
    // This is the same 375 dp scaling done as a fraction; on a 411 dp screen each earphone is
    // about 72.3 dp wide.
    val imgSize = (66/375f) * swDp
    val cdLeft =
        if (dark) R.drawable.con_earphones_black_left else R.drawable.con_earphones_white_left
    val cdRight =
        if (dark) R.drawable.con_earphones_black_right else R.drawable.con_earphones_white_right
    val box =
        if (dark) R.drawable.con_earphones_blackbox_small else R.drawable.con_earphones_whitebox_small
    // The row spans the full smallest width, and its height comes from the 240:64 ratio, about
    // 109.6 dp at 411 dp. SpaceAround then spreads the leftover width, about 121.6 dp, around the
    // three images.
    Row(
        modifier = Modifier
            .align(Alignment.CenterHorizontally)
            .width(width = swDp)
            .aspectRatio(240 / 64f),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.SpaceAround
    ) {
        // FillBounds stretches each image to its width and the row's height without keeping the
        // image's own aspect ratio.
        Image(
            painter=painterResource(cdLeft),
            modifier = Modifier.width(imgSize)
                .fillMaxHeight(),
            contentDescription = null,
            contentScale = ContentScale.FillBounds
        )
        Image(
            painter=painterResource(cdRight),
            modifier = Modifier.width(imgSize)
                .fillMaxHeight(),
            contentDescription = null,
            contentScale = ContentScale.FillBounds
        )
        // The case image gets twice an earphone's width.
        Image(
            painter=painterResource(box),
            modifier = Modifier.width(imgSize * 2)
                .fillMaxHeight(),
            contentDescription = null,
            contentScale = ContentScale.FillBounds
        )
    }
}
