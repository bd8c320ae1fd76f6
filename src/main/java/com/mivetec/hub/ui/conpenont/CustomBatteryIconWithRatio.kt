/*
 * Draws a fixed 64×32 dp icon on a Canvas as two stroked, square-cornered rectangles. A gray 40×20
 * dp frame is centred, and a green frame half the canvas size shares its top-left corner.
 */
package com.mivetec.hub.ui.conpenont

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.unit.dp

// 自定义电池图标示例，绿色表示100:50的比例
@Composable
fun CustomBatteryIconWithRatio() {
    val batteryWidth = 64.dp
    val batteryHeight = 32.dp
    val strokeWidth = 2.dp
    val borderWidth = 40.dp // 内框宽度（100:50 的横向部分）
    val greenBarHeight = 20.dp

    // Centres the frame vertically: (32 − 20) / 2 = 6 dp.
    val offsetY = (batteryHeight - greenBarHeight) / 2
    // Centres the frame horizontally: (64 − 40) / 2 = 12 dp.
    val offsetX = (batteryWidth - borderWidth) / 2

    Canvas(
        modifier = androidx.compose.ui.Modifier.size(batteryWidth, batteryHeight)
    ) {
        // 外框：灰色矩形边框
        drawRoundRect(
            color = Color.Gray,
            topLeft = Offset(offsetX.toPx(), offsetY.toPx()),
            size = Size(borderWidth.toPx(), greenBarHeight.toPx()),
            cornerRadius = CornerRadius.Zero,
            style = Stroke(width = strokeWidth.toPx())
        )

        // 内框：绿色矩形边框，表示 100 : 50 的比例
        val greenLength = size * 0.5f // 因为 100:50，所以占画布尺寸的一半
        // The green size is the canvas size scaled by 0.5, so 32×16 dp. Starting at (12, 6) dp, it
        // ends at (44, 22) dp, inside the gray frame's far edges at (52, 26) dp.
        drawRoundRect(
            color = Color.Green,
            topLeft = Offset(offsetX.toPx(), offsetY.toPx()),
            size = greenLength,
            cornerRadius = CornerRadius.Zero,
            style = Stroke(width = strokeWidth.toPx())
        )
    }
}
