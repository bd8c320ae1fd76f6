// Stand-in for MPAndroidChart's data classes (the library is not served): points, one line data set
// and the chart data holding it.
package com.github.mikephil.charting.data

import android.graphics.drawable.Drawable

/**
 * Holds the points, per-set drawing settings and the set list that LineChart reads; it does not
 * read the label, the values flag or the highlight-indicator flags.
 */
open class Entry(var x: Float, var y: Float)

class LineDataSet(val entries: List<Entry>, val label: String) {
    enum class Mode { LINEAR, STEPPED, CUBIC_BEZIER, HORIZONTAL_BEZIER }

    var mode: Mode = Mode.LINEAR
    var lineWidth: Float = 1f
    var fillDrawable: Drawable? = null
    var lineColor: Int = android.graphics.Color.rgb(140, 234, 255)
    var circlesOn = true
    var filledOn = false
    var valuesOn = true
    var horizontalHighlightOn = true
    var verticalHighlightOn = true

    fun setColor(value: Int) {
        lineColor = value
    }

    fun setDrawCircles(enabled: Boolean) {
        circlesOn = enabled
    }

    fun setDrawFilled(enabled: Boolean) {
        filledOn = enabled
    }

    fun setDrawValues(enabled: Boolean) {
        valuesOn = enabled
    }

    fun setDrawHorizontalHighlightIndicator(enabled: Boolean) {
        horizontalHighlightOn = enabled
    }

    fun setDrawVerticalHighlightIndicator(enabled: Boolean) {
        verticalHighlightOn = enabled
    }
}

class LineData(vararg dataSets: LineDataSet) {
    val dataSets: List<LineDataSet> = dataSets.toList()
}
