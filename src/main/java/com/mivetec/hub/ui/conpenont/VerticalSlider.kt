/*
 * Draws a vertical slider whose value runs from 0 at the bottom to 100 at the top and reports
 * touch input back to the caller. A pointer-input modifier turns each press and vertical drag into
 * a value with offsetToValue and reports it through onValueChange. onValueChangeFinished runs when
 * the gesture ends. The composable keeps no value of its own: it draws the track, the filled part
 * and the round thumb from the value the caller passes back in. The preview shows that loop, with
 * the caller keeping the value in its own state.
 */
package com.mivetec.hub.ui.conpenont

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.verticalDrag
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.mivetec.hub.R
import com.mivetec.hub.log.AppLogUtils

/**
 * @Description
 * 带有圆点的垂直滑动条
 */
@Composable
fun VerticalSlider(
    modifier: Modifier = Modifier,
    value: Float,
    onValueChange: (Float) -> Unit,
    onValueChangeFinished: (() -> Unit)? = null,
    width: Dp = 18.dp,
    height: Dp = 200.dp,
    trackColor: Color = Color.LightGray,
    progressColor: Color = MaterialTheme.colorScheme.primary,
    thumbColor: Color = Color.White,
) {
    // Needed to turn the Dp thumb radius and height into pixels, because the thumb position is
    // computed outside the Canvas scopes.
    val density = LocalDensity.current

    // 记录最新值避免无效回调
    val lastValue = remember { mutableFloatStateOf(value) }

    // 处理滑动 关键：仅依赖核心变量
    val dragModifier = remember(onValueChange, onValueChangeFinished) {
        // Keyed on Unit, so the input block keeps running while this modifier lives; new callbacks
        // reach it only because the remember above builds a new modifier.
        Modifier.pointerInput(Unit) {
            val valueRange = 0f..100f
            // Read once when the input block starts, then reused for every gesture.
            val heightPx = size.height.toFloat()

            awaitEachGesture {
                val down = awaitFirstDown()
                val downValue = offsetToValue(heightPx, valueRange, down.position.y)
                // Calls back only when the mapped value differs from the last one sent, so
                // repeated events at the same spot send nothing.
                if (downValue != lastValue.floatValue) {
                    lastValue.floatValue = downValue
                    onValueChange(downValue)
                }
                // Consuming the down event keeps other gesture handlers from also acting on this
                // press.
                down.consume()

                // Follows only the pointer that pressed down, and returns once that pointer lifts
                // or the gesture is cancelled.
                verticalDrag(down.id) { change ->
                    val newValue = offsetToValue(heightPx, valueRange, change.position.y)
                    if (newValue != lastValue.floatValue) {
                        lastValue.floatValue = newValue
                        onValueChange(newValue)
                    }
                    change.consume()
                }

                // Runs after every gesture, including a tap with no drag.
                onValueChangeFinished?.invoke()
            }
        }
    }

    val thumbRadius = width * 0.5f
    val thumbRadiusPx = with(density) { thumbRadius.toPx() }
    val availableHeight = with(density) { height.toPx() } - thumbRadiusPx * 2
    // The thumb centre moves between one radius and the height minus one radius. With 18dp wide,
    // 200dp high, density 1 and value 30: 9 + 0.7 × 182 = 136.4 px.
    val offsetY = thumbRadiusPx + (1 - value / 100f) * availableHeight

    Box(
        modifier = modifier
            .size(width, height)
            .clip(CircleShape)
            .then(dragModifier),
        contentAlignment = Alignment.TopStart
    ) {
        // 绘制进度线
        Canvas(modifier = Modifier.fillMaxSize()) {
            val progressWidth = size.width * 0.66f
            // Height minus width equals availableHeight, because the thumb diameter is the width,
            // so the fill lines up with the thumb's travel.
            val progressHeight = size.height - size.width
            // With value 30 and a 182 px track, the fill is 54.6 px tall and its top is at 9 +
            // 127.4 = 136.4, the thumb centre.
            val progressDraw = value / 100f * progressHeight
            // Left edge at 0.17 of the width plus a 0.66 width puts the fill's centre at half the
            // width.
            val progressDrawLeft = size.width * 0.17f
            val progressDrawTop = size.width * 0.5f

            // 背景
            drawLine(
                color = trackColor,
                start = Offset(size.width / 2, progressDrawTop),
                end = Offset(size.width / 2, progressDrawTop + progressHeight),
                strokeWidth = 1.dp.toPx()
            )

            // 进度
            drawRoundRect(
                color = progressColor,
                topLeft = Offset(
                    x = progressDrawLeft,
                    y = progressDrawTop + (progressHeight - progressDraw)
                ),
                size = Size(progressWidth, progressDraw),
                cornerRadius = CornerRadius(progressWidth / 2, progressWidth / 2)
            )
        }

        // 绘制圆点
        Canvas(modifier = Modifier.fillMaxSize()) {
            // 圆点
            drawCircle(
                color = progressColor,
                radius = thumbRadius.toPx(),
                center = Offset(size.width / 2, offsetY)
            )
            // 中心小圆点
            drawCircle(
                color = thumbColor,
                radius = thumbRadius.toPx() * 0.66f,
                center = Offset(size.width / 2, offsetY)
            )
        }
    }
}

private fun offsetToValue(heightPx: Float, valueRange: ClosedFloatingPointRange<Float>, offsetY: Float):Float{
    // Uses the whole box height, not the inset thumb range. Offsets outside the box are clamped,
    // so dragging past the top gives 100 and past the bottom gives 0. For example, heightPx 200
    // and offsetY 50 give 1 − 0.25 = 0.75, which maps to 75.
    val normalized = 1f - (offsetY / heightPx).coerceIn(0f, 1f)
    val newValue = valueRange.start + normalized * (valueRange.endInclusive - valueRange.start)
    return newValue
}

@Preview
@Composable
private fun PreviewVerticalSlider() {
    // The preview holds the value itself and passes it back in, because VerticalSlider only
    // reports changes and never stores the value.
    val value = remember { mutableFloatStateOf(30f) }
    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(40.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Text(
            text = stringResource(R.string.slider_current_value_format, value.floatValue.toInt()),
            style = MaterialTheme.typography.titleMedium
        )

        Spacer(Modifier.height(24.dp))

        VerticalSlider(
            value = value.floatValue,
            onValueChange = { value.floatValue = it },
            onValueChangeFinished = { AppLogUtils.d("Slider", "最终值=${value.floatValue}") },
            height = 260.dp
        )
    }
}
