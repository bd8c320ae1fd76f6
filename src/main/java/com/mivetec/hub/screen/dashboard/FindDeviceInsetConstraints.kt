/*
 * Pins an item 24 dp in from the parent's top and start edges; being an object, it holds no
 * per-use state.
 */
package com.mivetec.hub.screen.dashboard

import androidx.compose.ui.unit.dp
import androidx.constraintlayout.compose.ConstrainScope

private object FindDeviceInsetConstraints : Function1<ConstrainScope, Unit> {
    override fun invoke(scope: ConstrainScope) {
        scope.top.linkTo(scope.parent.top, margin = 24.dp)
        scope.start.linkTo(scope.parent.start, margin = 24.dp)
    }
}
