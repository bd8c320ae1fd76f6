// Stand-in for MPAndroidChart's LineChart (com.github.PhilJay:MPAndroidChart is not served): a View
// that draws each data set's line (straight or cubic), its fill drawable and the enabled axis
// lines, scaled to the axis ranges, and animates the line in along Y.
package com.github.mikephil.charting.charts

import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.view.View
import com.github.mikephil.charting.animation.Easing
import com.github.mikephil.charting.components.Description
import com.github.mikephil.charting.components.Legend
import com.github.mikephil.charting.components.XAxis
import com.github.mikephil.charting.components.YAxis
import com.github.mikephil.charting.data.LineData
import com.github.mikephil.charting.data.LineDataSet

/**
 * Draws each data set as a path scaled into the padded view, with an optional clipped fill,
 * circles and the X and left axis lines, and animateY grows it in by scaling Y through phaseY.
 */
class LineChart(context: Context) : View(context) {
    val axisLeft = YAxis()
    val axisRight = YAxis()
    val xAxis = XAxis()
    val description = Description()
    val legend = Legend()
    var data: LineData? = null

    private var scaleEnabled = true
    private var pinchZoom = false
    private var highlightPerTap = true
    private var highlightPerDrag = true
    private var dragEnabled = true
    private var touchEnabled = true
    private var phaseY = 1f
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)

    /**
     * These setters only store flags that nothing here reads, so touch, drag, zoom and
     * highlighting do nothing, unlike the library, where they govern the chart's gestures.
     */
    fun setScaleEnabled(enabled: Boolean) { scaleEnabled = enabled }
    fun setPinchZoom(enabled: Boolean) { pinchZoom = enabled }
    fun setHighlightPerTapEnabled(enabled: Boolean) { highlightPerTap = enabled }
    fun setHighlightPerDragEnabled(enabled: Boolean) { highlightPerDrag = enabled }
    fun setDragEnabled(enabled: Boolean) { dragEnabled = enabled }
    fun setTouchEnabled(enabled: Boolean) { touchEnabled = enabled }

    fun setHardwareAccelerationEnabled(enabled: Boolean) {
        setLayerType(if (enabled) LAYER_TYPE_HARDWARE else LAYER_TYPE_SOFTWARE, null)
    }

    /** Grows the line from the bottom over [durationMillis]. */
    fun animateY(durationMillis: Int, easing: Easing.EasingFunction) {
        ValueAnimator.ofFloat(0f, 1f).apply {
            duration = durationMillis.toLong()
            addUpdateListener {
                phaseY = easing.getInterpolation(it.animatedValue as Float)
                invalidate()
            }
        }.start()
    }

    /** Data-set points mapped to view pixels, with the Y phase applied. */
    internal fun points(set: LineDataSet): List<Pair<Float, Float>> {
        val all = data?.dataSets.orEmpty().flatMap { it.entries }
        if (all.isEmpty() || width == 0 || height == 0) return emptyList()
        val xMin = xAxis.axisMinimum.takeUnless { it.isNaN() } ?: all.minOf { it.x }
        val xMax = xAxis.axisMaximum.takeUnless { it.isNaN() } ?: all.maxOf { it.x }
        // Only the left axis sets the Y range here; axisRight is never read, so its settings
        // change nothing.
        val yMin = axisLeft.axisMinimum.takeUnless { it.isNaN() } ?: all.minOf { it.y }
        val yMax = axisLeft.axisMaximum.takeUnless { it.isNaN() } ?: all.maxOf { it.y }
        val w = width - paddingLeft - paddingRight
        val h = height - paddingTop - paddingBottom
        val xSpan = (xMax - xMin).takeIf { it != 0f } ?: 1f
        val ySpan = (yMax - yMin).takeIf { it != 0f } ?: 1f
        return set.entries.sortedBy { it.x }.map { e ->
            val px = paddingLeft + (e.x - xMin) / xSpan * w
            val py = paddingTop + h - (e.y * phaseY - yMin) / ySpan * h
            px to py
        }
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val density = resources.displayMetrics.density
        if (xAxis.isEnabled && xAxis.axisLineOn) {
            paint.style = Paint.Style.STROKE
            paint.color = xAxis.axisLineColor
            paint.strokeWidth = xAxis.axisLineWidth * density
            val y = if (xAxis.position == XAxis.XAxisPosition.BOTTOM) height - 1f else 1f
            canvas.drawLine(0f, y, width.toFloat(), y, paint)
        }
        if (axisLeft.isEnabled && axisLeft.axisLineOn) {
            paint.style = Paint.Style.STROKE
            paint.color = axisLeft.axisLineColor
            paint.strokeWidth = axisLeft.axisLineWidth * density
            canvas.drawLine(1f, 0f, 1f, height.toFloat(), paint)
        }
        for (set in data?.dataSets.orEmpty()) {
            val pts = points(set)
            if (pts.isEmpty()) continue
            val line = Path().apply {
                moveTo(pts[0].first, pts[0].second)
                for (i in 1 until pts.size) {
                    val (x0, y0) = pts[i - 1]
                    val (x1, y1) = pts[i]
                    // STEPPED and HORIZONTAL_BEZIER take the straight-line branch here, unlike the
                    // library, which draws steps and horizontal curves for them.
                    if (set.mode == LineDataSet.Mode.CUBIC_BEZIER) {
                        val mid = (x0 + x1) / 2f
                        cubicTo(mid, y0, mid, y1, x1, y1)
                    } else {
                        lineTo(x1, y1)
                    }
                }
            }
            val fill = set.fillDrawable
            if (set.filledOn && fill != null) {
                val area = Path(line).apply {
                    lineTo(pts.last().first, height.toFloat())
                    lineTo(pts.first().first, height.toFloat())
                    close()
                }
                canvas.save()
                canvas.clipPath(area)
                fill.setBounds(0, 0, width, height)
                fill.draw(canvas)
                canvas.restore()
            }
            paint.style = Paint.Style.STROKE
            paint.color = set.lineColor
            paint.strokeWidth = set.lineWidth * density
            canvas.drawPath(line, paint)
            if (set.circlesOn) {
                paint.style = Paint.Style.FILL
                pts.forEach { (x, y) -> canvas.drawCircle(x, y, 4f * density, paint) }
            }
        }
    }
}
