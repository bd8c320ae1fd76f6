/*
 * Shows a filled, smoothed line chart by hosting an MPAndroidChart LineChart inside Compose
 * through AndroidView. The factory block runs once and fixes the look: hidden axes and legend,
 * zoom off, a fixed x span and a padded y span, plus touch disabled when dataOnly is set. The
 * update block runs after creation and on later recompositions, building one LineDataSet from
 * entries and swapping it in as the chart data. Colors and dataOnly are read only in the factory,
 * so only the entries and the x formatter are reapplied afterwards.
 */
package com.mivetec.hub.screen.eq

import android.graphics.drawable.GradientDrawable
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.viewinterop.AndroidView
import com.github.mikephil.charting.animation.Easing
import com.github.mikephil.charting.charts.LineChart
import com.github.mikephil.charting.components.XAxis
import com.github.mikephil.charting.data.Entry
import com.github.mikephil.charting.data.LineData
import com.github.mikephil.charting.data.LineDataSet
import com.github.mikephil.charting.formatter.ValueFormatter

@Composable
fun EqLineChart(
    modifier: Modifier = Modifier,
    entries: List<Entry>,
    bgColor: Color = Color.Transparent,
    textColor: Color = MaterialTheme.colorScheme.primary,
    dataOnly: Boolean = false
) {
    // Styling and the entry animation live in factory so they happen once per view instance, not
    // on every recomposition.
    AndroidView(
        factory = {
            LineChart(it).apply {
                setBackgroundColor(bgColor.toArgb())
                axisLeft.setDrawGridLines(false)
                xAxis.setDrawGridLines(false)

                // 不需要对图表进行缩放
                setScaleEnabled(false)

                //设置右下角的Label不显示
                axisRight.isEnabled = false
                this.axisLeft.isEnabled = false
                axisLeft.axisMinimum = 0f
                this.description.text = ""
                this.legend.isEnabled = false
                this.setHardwareAccelerationEnabled(false)
                // A fixed 0 to 9 x span keeps the horizontal scale steady regardless of how many
                // entries arrive.
                xAxis.axisMinimum = 0f
                xAxis.axisMaximum = 9f
                val argb = textColor.toArgb()
                axisLeft.apply {
                    // Overrides the zero minimum set earlier; this padded range is the one in
                    // effect for the left axis.
                    axisMinimum = -0.2f
                    axisMaximum = 1.2f
                    setDrawAxisLine(false)
                    axisLineWidth = 0.8f
                    axisLineColor = argb
                    gridLineWidth = 0.8f
                    gridColor = argb
                    setDrawGridLines(false)
                    this.textColor = textColor.toArgb()
                }
                xAxis.apply {
                    position = XAxis.XAxisPosition.BOTTOM
                    axisLineWidth = 0.8f
                    axisLineColor = argb
                    gridLineWidth = 0.8f
                    gridColor = argb
                    setDrawAxisLine(false)
                    this.isEnabled = false
                    this.textColor = textColor.toArgb()
                }
               this.setScaleEnabled(false)
                setPinchZoom(false)
                // Display-only mode: no highlighting, dragging or touch handling at all.
                if (dataOnly) {
                    setHighlightPerTapEnabled(false)
                    setHighlightPerDragEnabled(false)
                    setDragEnabled(false)
                    setTouchEnabled(false)
                }
                invalidate()
                animateY(1000, Easing.EaseInOutQuad)
            }
        }, modifier = modifier, update = {
            it.apply {
                xAxis.valueFormatter = dateFormat()
                // A new data set is built on each update and replaces the previous chart data
                // entirely.
                val lineDataSet = LineDataSet(entries, "Heart rate").apply {
                    mode = LineDataSet.Mode.CUBIC_BEZIER
                    setDrawCircles(true)
                    setDrawFilled(true)
                    lineWidth = 2f
                    setColor(android.graphics.Color.parseColor("#007BFF"))
                    // This later call wins over setDrawCircles(true) above, so the line is drawn
                    // without point markers.
                    setDrawCircles(false)
                    setDrawValues(false)
                    setDrawHorizontalHighlightIndicator(false) // 禁用水平高亮指示器
                    setDrawVerticalHighlightIndicator(true)
                    fillDrawable = GradientDrawable(
                        GradientDrawable.Orientation.TOP_BOTTOM,
                        intArrayOf(
                            android.graphics.Color.parseColor("#30007BFF"),
                            android.graphics.Color.parseColor("#0a007BFF")
                        )
                    )
                }
                data = LineData(lineDataSet)
                invalidate()
            }
        })

}

private fun dateFormat() :ValueFormatter {
    return object : ValueFormatter() {
        override fun getFormattedValue(value: Float): String {
            // Treats value as seconds and prints mm:ss with two-digit padding, e.g. 125 gives 2
            // and 5, shown as 02:05.
            return "${(value/60).toInt().toString().padStart(2,'0')}:${(value%60).toInt().toString().padStart(2,'0')}"
        }
    }
}
