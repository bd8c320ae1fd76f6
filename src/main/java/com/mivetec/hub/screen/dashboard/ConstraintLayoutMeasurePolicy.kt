/*
 * Measures and places ConstraintLayout children by delegating both passes to a Measurer2 and the
 * inline-DSL constraint set. Reading the two MutableState values inside measure subscribes the
 * pass to them, so changing either one, as RemeasureRequestAction does, triggers a remeasure.
 */
package com.mivetec.hub.screen.dashboard

import androidx.compose.runtime.MutableState
import androidx.compose.ui.layout.Measurable
import androidx.compose.ui.layout.MeasurePolicy
import androidx.compose.ui.layout.MeasureResult
import androidx.compose.ui.layout.MeasureScope
import androidx.compose.ui.layout.Placeable
import androidx.compose.ui.unit.Constraints
import androidx.constraintlayout.compose.ConstraintSetForInlineDsl
import androidx.constraintlayout.compose.Measurer2

class ConstraintLayoutMeasurePolicy(
    private val contentTracker: MutableState<*>,
    private val measurer: Measurer2,
    private val constraintSet: ConstraintSetForInlineDsl,
    private val optimizationLevel: Int,
    private val remeasureRequesterState: MutableState<Boolean>,
) : MeasurePolicy {
    override fun MeasureScope.measure(measurables: List<Measurable>, constraints: Constraints): MeasureResult {
        // performMeasure fills this map and performLayout reads it back, so the placeables
        // measured here are the ones placed below.
        val placeables = mutableMapOf<Measurable, Placeable>()
        // Read so that changes to the content trigger a new measurement
        contentTracker.value
        // The size returned here becomes the width and height of the layout.
        val size = measurer.performMeasure(
            constraints,
            layoutDirection,
            constraintSet,
            measurables,
            placeables,
            optimizationLevel,
        )
        // Read so that a remeasure request triggers a new measurement
        remeasureRequesterState.value
        return layout(size.width, size.height) {
            with(measurer) {
                performLayout(measurables, placeables)
            }
        }
    }
}
