/*
 * Draws a horizontal battery glyph in Compose: a rounded body, an inner bar that grows with the
 * clamped percentage, an outline, and a small terminal cap on the right, with an optional centered
 * percent label on top. The bar color is chosen from the level, while the color parameter only
 * decides whether the label is black or white. Background, fill and outline are drawn in that
 * order, so the outline sits over the fill edges.
 */
package com.mivetec.hub.ui.conpenont

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.luminance
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.unit.dp
import kotlin.ranges.coerceAtLeast
import kotlin.ranges.coerceIn

@Composable
fun BatteryIcon(
    percentage: Int,
    color: Color,
    modifier: Modifier = Modifier,
    showPercent: Boolean = false,
    backgroundColor: Color = Color.Transparent,
    strokeColor: Color = MaterialTheme.colorScheme.background,
    strokeWidth: Dp = 1.5.dp,
    capWidthRatio: Float = 0.08f
) {
    // Clamping keeps the fill fraction in 0..1, so 150 draws as 100 and -5 draws as 0.
    val safePct = percentage.coerceIn(0, 100)
    val density = LocalDensity.current
    val innerInset = with(density) { 1.dp.toPx() }
    val strokePx = with(density) { strokeWidth.toPx() }

    // The initial value is replaced on every composition by the level-based choice below.
    var levelColor by remember{ mutableStateOf(color) }

    // Fill color depends on the charge level
    levelColor = when {
        // Levels 21 to 100 get green, 11 to 20 get yellow, and 0 to 10 get red, so 20 gives
        // yellow.
        safePct > 20 -> Color(0xFF14E044)
        safePct > 10 -> Color.Yellow
        else -> Color.Red

    }

    Box(modifier = modifier, contentAlignment = Alignment.Center) {
        Canvas(Modifier.fillMaxSize()) {
            val bodyW = size.width
            val bodyH = size.height
            val capW = size.width * capWidthRatio
            val gap = with(density) { 2.dp.toPx() }
            // The body leaves room for the cap and a 2dp gap, with a floor of 8px. At 100px wide,
            // ratio 0.08 and density 1, capW is 8, gap is 2 and the body is 90.
            val bodyWidth = (bodyW - capW - gap).coerceAtLeast(8f)
            val strokeHalf = gap / 2f
            // The body starts half the gap in from the left edge, which is 1px at density 1.
            val bodyLeft = strokeHalf
            // The body spans 20% to 80% of the height, so it is 60% tall.
            val bodyTop = size.height * 0.2f
            val bodyHeight = size.height * 0.8f - bodyTop
            val corner = bodyHeight * 0.12f

            val capRadius = CornerRadius(corner)

            drawRoundRect(
                color = backgroundColor,
                topLeft = Offset(bodyLeft, bodyTop),
                size = Size(bodyWidth, bodyHeight),
                cornerRadius = capRadius
            )

            // The inner width times the fraction gives the bar: (90 - 2) * 0.5 = 44px at 50%.
            val fillWidth = ((bodyWidth - innerInset * 2).coerceAtLeast(0f)) * (safePct / 100f)
            // At 0% nothing is drawn, so there is no zero-width rectangle.
            if (fillWidth > 0f) {
                drawRoundRect(
                    color = levelColor,
                    topLeft = Offset(
                        bodyLeft + innerInset,
                        bodyTop + innerInset
                    ),
                    size = Size(fillWidth, (bodyHeight - innerInset * 2).coerceAtLeast(0f)),
                    cornerRadius = CornerRadius(corner * 0.8f)
                )
            }

            drawRoundRect(
                color = strokeColor,
                topLeft = Offset(bodyLeft, bodyTop),
                size = Size(bodyWidth, bodyHeight),
                cornerRadius = CornerRadius(corner),
                style = Stroke(
                    width = strokePx,
                    cap = StrokeCap.Round
                )
            )

            // Terminal cap on the right side of the body
            val capHeight = bodyHeight * 0.46f
            // The cap starts a quarter gap past the body: 1 + 90 + 0.5 = 91.5, so with capW 8 it
            // ends at 99.5, inside the 100px width.
            val capX = bodyLeft + bodyWidth + gap / 4f
            val capY = bodyTop + (bodyHeight - capHeight) / 2f
            drawRoundRect(
                color = strokeColor,
                topLeft = Offset(capX, capY),
                size = Size(capW, capHeight),
                cornerRadius = CornerRadius(capHeight / 2f)
            )
        }

        if (showPercent) {
            // Contrast follows the luminance of color, not the level-based fill color.
            val textColor = if (color.luminance() > 0.6f) Color.Black else Color.White
            Text(
                text = "${safePct}%",
                color = textColor,
                fontSize = 12.sp
            )
        }
    }
}
