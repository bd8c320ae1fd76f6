// Stand-in for MPAndroidChart's chart components (the library is not served): axes, description
// and legend, with only the settings the app makes; LineChart reads them when it draws.
package com.github.mikephil.charting.components

import com.github.mikephil.charting.formatter.ValueFormatter

open class ComponentBase {
    var isEnabled: Boolean = true
    var textColor: Int = android.graphics.Color.BLACK
}

open class AxisBase : ComponentBase() {
    /** NaN means "fit the data". */
    var axisMinimum: Float = Float.NaN
    var axisMaximum: Float = Float.NaN
    var axisLineWidth: Float = 1f
    var axisLineColor: Int = android.graphics.Color.GRAY
    var gridLineWidth: Float = 1f
    var gridColor: Int = android.graphics.Color.GRAY
    var valueFormatter: ValueFormatter? = null
    var gridLinesOn = true
    var axisLineOn = true

    fun setDrawGridLines(enabled: Boolean) {
        gridLinesOn = enabled
    }

    fun setDrawAxisLine(enabled: Boolean) {
        axisLineOn = enabled
    }
}

class YAxis : AxisBase()

class XAxis : AxisBase() {
    enum class XAxisPosition { TOP, BOTTOM }

    var position: XAxisPosition = XAxisPosition.TOP
}

class Description : ComponentBase() {
    var text: String = "Description Label"
}

class Legend : ComponentBase()
