// Stand-in for MPAndroidChart's ValueFormatter (the library is not served): turns an axis value
// into its label.
package com.github.mikephil.charting.formatter

abstract class ValueFormatter {
    open fun getFormattedValue(value: Float): String = value.toString()
}
