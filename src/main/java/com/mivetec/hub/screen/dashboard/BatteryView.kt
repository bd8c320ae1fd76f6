/*
 * Draws battery gauges for the left, right and box values, laid out side by side in a column.
 * BatteryPreviews places three 40 dp BatteryView gauges evenly across 90% of the column's width.
 * Each BatteryView draws a ring filled in proportion to its value out of 100, with an untinted
 * icon at its centre and the value with a percent sign below it. The ring colour comes from the
 * value and the theme's success colour.
 */
package com.mivetec.hub.screen.dashboard

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import com.mivetec.hub.R
import com.mivetec.hub.ui.theme.ExtendedTheme
import com.mivetec.hub.ui.theme.HubDashboardTextStyles
import androidx.compose.foundation.layout.ColumnScope

/**
 * The Row centres itself with ColumnScope.align, so this can only be called inside a Column.
 */
@Composable
fun ColumnScope.BatteryPreviews(
    left: Int,
    right: Int,
    box: Int,
) {
    // SpaceEvenly leaves equal gaps before, between and after the three fixed-width gauges.
    Row(
        modifier = Modifier.fillMaxWidth(0.9f)
            .align(Alignment.CenterHorizontally),
        horizontalArrangement = Arrangement.SpaceEvenly,
        verticalAlignment = Alignment.Top,
    ) {
        BatteryView(
            modifier = Modifier.width(40.dp),
            value = left,
            iconRes = R.drawable.con_icon_earphones_l,
        )

        BatteryView(
            modifier = Modifier.width(40.dp),
            value = right,
            iconRes = R.drawable.con_icon_earphones_r,
        )

        BatteryView(
            modifier = Modifier.width(40.dp),
            value = box,
            iconRes = R.drawable.con_icon_earphones_b,
        )
    }
}

@Composable
fun BatteryView(
    modifier: Modifier = Modifier,
    value: Int,
    iconRes: Int,
) {
    val success = ExtendedTheme.colors.success
    // Keyed on the theme colour too, so a theme change recolours the ring without a new value.
    val color = remember(value, success) {
        when {
            // Red marks both low (below 10, including negatives) and out-of-range (101 and up)
            // readings; only 10..100 gets the success colour.
            value < 10 || value >= 101 -> Color.Red
            else -> success
        }
    }

    Column(
        modifier = modifier,
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // An aspect ratio of 1 makes the box as tall as it is wide (40 dp here), so the ring is
        // drawn as a circle.
        Box(
            modifier = Modifier.fillMaxWidth()
                .aspectRatio(1f),
            contentAlignment = Alignment.Center,
        ) {
            // Progress is value / 100; for example, 55 gives 0.55 of the ring. Values outside
            // 0..100 are passed on unclamped. The lambda is remembered per value, so the same
            // instance is reused until value changes.
            CircularProgressIndicator(
                progress = remember<() -> Float>(value) { { value / 100f } },
                modifier = Modifier.fillMaxSize(),
                color = color,
                strokeWidth = 6.dp,
                trackColor = Color.Transparent,
                strokeCap = StrokeCap.Round,
            )

            // A 16 dp icon centred inside the ring; the unspecified tint keeps the drawable's own
            // colours.
            Icon(
                painter = painterResource(id = iconRes),
                contentDescription = null,
                modifier = Modifier.size(16.dp),
                tint = Color.Unspecified,
            )
        }

        // Shows the raw value even when it is out of range, e.g. "150%".
        Text(
            text = "$value%",
            color = MaterialTheme.colorScheme.onBackground,
            style = HubDashboardTextStyles.batteryPercent12,
        )
    }
}
