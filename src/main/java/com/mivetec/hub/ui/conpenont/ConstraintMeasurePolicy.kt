/*
 * Measures and places a constraint layout's children by handing both passes to one Measurer2. The
 * measure pass fills a Measurable-to-Placeable map through performMeasure, and placement reuses
 * that map, so it must be filled first. Both MutableState values are only read here.
 */
package com.mivetec.hub.ui.conpenont

import androidx.compose.runtime.MutableState
import androidx.compose.ui.layout.Measurable
import androidx.compose.ui.layout.MeasurePolicy
import androidx.compose.ui.layout.MeasureResult
import androidx.compose.ui.layout.MeasureScope
import androidx.compose.ui.layout.Placeable
import androidx.compose.ui.unit.Constraints
import androidx.constraintlayout.compose.ConstraintSetForInlineDsl
import androidx.constraintlayout.compose.Measurer2

internal class ConstraintMeasurePolicy(
    private val contentTracker: MutableState<Any?>,
    private val measurer: Measurer2,
    private val measurerScope: ConstraintSetForInlineDsl,
    private val optimizationLevel: Int,
    private val remeasureRequesterState: MutableState<Boolean>,
) : MeasurePolicy {
    override fun MeasureScope.measure(measurables: List<Measurable>, constraints: Constraints): MeasureResult {
        val placeables = mutableMapOf<Measurable, Placeable>()
        // Reading these states makes their changes trigger a remeasure.
        contentTracker.value
        // The size worked out from the constraints, layout direction and constraint set becomes
        // this layout's own width and height.
        val size = measurer.performMeasure(
            constraints,
            layoutDirection,
            measurerScope,
            measurables,
            placeables,
            optimizationLevel,
        )
        remeasureRequesterState.value
        return layout(size.width, size.height) {
            // Runs at placement time, using the placeables that performMeasure recorded above.
            measurer.performLayout(this, measurables, placeables)
        }
    }
}
