/*
 * Draws a rounded card holding a label, a continuous 5–300 slider and the current value, sized in
 * proportion to the device's smallest screen width. While the user drags, the slider's own state
 * drives the value text, and the parent learns the value only through onTimeChanged. Each finished
 * drag stores a new timestamp in refreshTime, which restarts the LaunchedEffect that reports the
 * truncated value. That effect also runs on first composition, so the parent receives the initial
 * value once when the card appears.
 */
package com.mivetec.hub.screen.dashboard

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.TextAutoSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Slider
import androidx.compose.material3.SliderDefaults
import androidx.compose.material3.SliderState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.mivetec.hub.R
import com.mivetec.hub.ui.theme.LocalExtendedColors

@Composable
fun ColumnScope.ScreenHoldOnTime(
    seconds: Int,
    onTimeChanged: (Int) -> Unit
) {
    val configuration = LocalConfiguration.current
    // Scales a 335×60 design drawn for a 375dp width: on a 411dp device this gives 411*335/375f ≈
    // 367.2dp wide and 411*60/375f ≈ 65.8dp tall.
    val width = (configuration.smallestScreenWidthDp * 335 / 375f).dp
    val height = (configuration.smallestScreenWidthDp * 60 / 375f).dp
    // Serves only as the effect's restart key; the stored millisecond value is never read.
    var refreshTime by remember { mutableLongStateOf(0L) }
    // 控制滑块位置
    val sliderState = remember(seconds) {
        // Zero steps make the slider continuous, and keying remember on seconds rebuilds the
        // state, discarding the local position, whenever the parent passes a new value.
        SliderState(seconds.toFloat(), 0, 5f..300f)
    }

    // 只负责通知父组件数值，不处理 UI 逻辑
    LaunchedEffect(refreshTime) {
        // The float is truncated, so releasing at 47.9 reports 47.
        onTimeChanged(sliderState.value.toInt())
    }
    Box(
        modifier = Modifier
            .size(width, height)
            .align(Alignment.CenterHorizontally)
            .clip(RoundedCornerShape(12.dp))
            .background(LocalExtendedColors.current.myCardBackground),
        contentAlignment = Alignment.TopStart
    ) {
        Row(
            modifier = Modifier
                .fillMaxSize()
                .padding(12.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text(
                stringResource(R.string.screen_off_time),
                color = MaterialTheme.colorScheme.onBackground,
                fontSize = 16.sp,
                fontWeight = FontWeight.W500
            )
            // The thumb slot is empty, so only the 8dp track is drawn, and the zero gap with a
            // no-op stop indicator makes the active and inactive colours meet directly.
            Slider(
                state = sliderState,
                onValueChange = { sliderState.value = it },
                onValueChangeFinished = {
                    refreshTime = System.currentTimeMillis()
                },
                modifier = Modifier
                    .weight(1f)
                    .height(8.dp),
                thumb = {},
                track = {
                    SliderDefaults.Track(
                        sliderState = sliderState,
                        modifier = Modifier.height(8.dp),
                        colors = SliderDefaults.colors(
                            activeTrackColor = Color(0xFF007BFF),
                            activeTickColor = Color(0xFF007BFF),
                            inactiveTrackColor = Color(0xFFD9D9D9),
                            inactiveTickColor = Color(0xFFD9D9D9)
                        ),
                        drawStopIndicator = { _ -> },
                        thumbTrackGapSize = 0.dp,

                        )
                }
            )
            // A fixed 30dp width keeps the slider from shifting as the digit count changes, and
            // auto size steps between 8 and 14sp so a three-digit value fits on one line.
            Text(
                stringResource(R.string.seconds_format, sliderState.value.toInt()),
                modifier = Modifier.width(30.dp),
                color = MaterialTheme.colorScheme.onBackground,
                autoSize = TextAutoSize.StepBased(8.sp, 14.sp),
                maxLines = 1
            )
        }
    }
}
