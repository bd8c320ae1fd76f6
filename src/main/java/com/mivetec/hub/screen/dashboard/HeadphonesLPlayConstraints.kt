/*
 * Aligns an item horizontally with headphonesL by linking start and end to its edges, and
 * vertically with playR by linking top and bottom to playR.
 */
package com.mivetec.hub.screen.dashboard

import androidx.constraintlayout.compose.ConstrainScope
import androidx.constraintlayout.compose.ConstrainedLayoutReference

private class HeadphonesLPlayConstraints(
    private val headphonesL: ConstrainedLayoutReference,
    private val playR: ConstrainedLayoutReference,
) : Function1<ConstrainScope, Unit> {
    override fun invoke(scope: ConstrainScope) {
        scope.start.linkTo(headphonesL.start)
        scope.end.linkTo(headphonesL.end)
        scope.top.linkTo(playR.top)
        scope.bottom.linkTo(playR.bottom)
    }
}
