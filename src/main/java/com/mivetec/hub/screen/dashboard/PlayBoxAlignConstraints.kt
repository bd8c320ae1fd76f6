/*
 * Centers an item horizontally within box's start and end edges and vertically within playR's top
 * and bottom, combining two references in one constraint.
 */
package com.mivetec.hub.screen.dashboard

import androidx.constraintlayout.compose.ConstrainScope
import androidx.constraintlayout.compose.ConstrainedLayoutReference

private class PlayBoxAlignConstraints(
    private val box: ConstrainedLayoutReference,
    private val playR: ConstrainedLayoutReference,
) : Function1<ConstrainScope, Unit> {
    override fun invoke(scope: ConstrainScope) {
        scope.start.linkTo(box.start)
        scope.end.linkTo(box.end)
        scope.top.linkTo(playR.top)
        scope.bottom.linkTo(playR.bottom)
    }
}
