/*
 * Wraps the scope's current constraints in a RawConstraintSet. Until both start and end exist,
 * that set seeds them both. After that, each new set goes to motionSceneUpdates instead.
 */
package com.mivetec.hub.ui.conpenont

import androidx.compose.runtime.MutableState
import androidx.constraintlayout.compose.ConstraintLayoutScope
import androidx.constraintlayout.compose.RawConstraintSet
import kotlinx.coroutines.channels.Channel

internal class ConstraintSetCommit(
    private val scope: ConstraintLayoutScope,
    private val startConstraintSet: MutableState<RawConstraintSet?>,
    private val endConstraintSet: MutableState<RawConstraintSet?>,
    private val motionSceneUpdates: Channel<RawConstraintSet>,
) : Function0<Unit> {
    override fun invoke() {
        val raw = RawConstraintSet(scope.containerObject.clone())
        // The first commit seeds both start and end; later ones are sent as updates.
        if ((startConstraintSet.value != null) && (endConstraintSet.value != null)) {
            // trySend does not suspend; if the channel refuses the item, this commit is lost.
            motionSceneUpdates.trySend(raw)
        } else {
            startConstraintSet.value = raw
            // End is given the same instance as start, so both begin from one set.
            endConstraintSet.value = startConstraintSet.value
        }
    }
}
