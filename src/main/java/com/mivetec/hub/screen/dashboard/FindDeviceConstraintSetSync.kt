/*
 * Snapshots the layout scope's current constraints into a RawConstraintSet and hands it on. The
 * first snapshot seeds both the start and end states, and later ones go to channel for whatever
 * reads it.
 */
package com.mivetec.hub.screen.dashboard

import androidx.compose.runtime.MutableState
import androidx.constraintlayout.compose.ConstraintLayoutScope
import androidx.constraintlayout.compose.RawConstraintSet
import kotlinx.coroutines.channels.Channel

private class FindDeviceConstraintSetSync(
    private val scope: ConstraintLayoutScope,
    private val start: MutableState<RawConstraintSet?>,
    private val end: MutableState<RawConstraintSet?>,
    private val channel: Channel<RawConstraintSet>,
) : Function0<Unit> {
    override fun invoke() {
        val constraint = RawConstraintSet(scope.containerObject.clone())
        // The first set fills both states; later sets are sent through the channel.
        if (start.value == null || end.value == null) {
            start.value = constraint
            // Both states then hold the same set instance.
            end.value = start.value
        } else {
            // trySend never suspends, and its result is ignored here, so a failed send is dropped.
            channel.trySend(constraint)
        }
    }
}
