/*
 * Forces another constraint layout pass: flipping the Boolean changes state that
 * ConstraintMeasurePolicy reads, and knownDirty marks the constraint set as stale.
 */
package com.mivetec.hub.ui.conpenont

import androidx.compose.runtime.MutableState
import androidx.constraintlayout.compose.ConstraintSetForInlineDsl

internal class ConstraintRemeasureRequest(
    private val remeasureRequesterState: MutableState<Boolean>,
    private val measurerScope: ConstraintSetForInlineDsl,
) : Function0<Unit> {
    override fun invoke() {
        remeasureRequesterState.value = !remeasureRequesterState.value
        measurerScope.knownDirty = true
    }
}
