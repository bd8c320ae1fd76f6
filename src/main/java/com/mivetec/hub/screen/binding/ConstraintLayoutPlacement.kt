/*
 * Wraps ConstraintLayout's placement step as a function object; calling it places the measured
 * children through the measurer.
 */
package com.mivetec.hub.screen.binding

import androidx.compose.ui.layout.Measurable
import androidx.compose.ui.layout.Placeable
import androidx.constraintlayout.compose.Measurer2

class ConstraintLayoutPlacement(
    private val measurer: Measurer2,
    private val measurables: List<Measurable>,
    private val placeableMap: Map<Measurable, Placeable?>
) : Function1<Placeable.PlacementScope, kotlin.Unit> {
    override fun invoke(scope: Placeable.PlacementScope) {
        // The placeables come from the earlier measure pass.
        measurer.performLayout(scope, measurables, placeableMap)
    }
}
