/*
 * Constrains an item horizontally between headphonesR's end edge and the parent's end edge.
 */
package com.mivetec.hub.screen.dashboard

import androidx.constraintlayout.compose.ConstrainScope
import androidx.constraintlayout.compose.ConstrainedLayoutReference

private class AfterHeadphonesRConstraints(
    private val headphonesR: ConstrainedLayoutReference,
) : Function1<ConstrainScope, Unit> {
    override fun invoke(scope: ConstrainScope) {
        scope.start.linkTo(headphonesR.end)
        scope.end.linkTo(scope.parent.end)
        // Linking top and bottom to headphonesR centers the item on it vertically.
        scope.top.linkTo(headphonesR.top)
        scope.bottom.linkTo(headphonesR.bottom)
    }
}
