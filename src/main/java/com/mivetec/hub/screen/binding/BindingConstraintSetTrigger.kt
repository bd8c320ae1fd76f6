/*
 * Snapshots a ConstraintLayoutScope's container into a RawConstraintSet. The first call seeds both
 * shared start and end states, and later calls send the snapshot over the channel.
 */
package com.mivetec.hub.screen.binding

import androidx.compose.runtime.MutableState
import androidx.constraintlayout.compose.ConstraintLayoutScope
import androidx.constraintlayout.compose.RawConstraintSet
import kotlinx.coroutines.channels.Channel

/**
 * Name       ：BindingConstraintSetTrigger
 * Package    ：com.mivetec.hub.screen.binding
 */
class BindingConstraintSetTrigger(
    private val scope: ConstraintLayoutScope,
    private val start: MutableState<RawConstraintSet?>,
    private val end: MutableState<RawConstraintSet?>,
    private val channel: Channel<RawConstraintSet>
) : () -> Unit {
    override fun invoke() {
        val set = RawConstraintSet(scope.containerObject.clone())
        // trySend does not suspend. If the channel cannot take the set now, the set is not
        // delivered and the result is ignored.
        if (start.value != null && end.value != null) channel.trySend(set)
        else {
            start.value = set
            // End is read from start, so after the first call both states hold the same set.
            end.value = start.value
        }
    }
}
