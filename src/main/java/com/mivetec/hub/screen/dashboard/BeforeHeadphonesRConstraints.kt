/*
 * Constrains an item horizontally between the parent's start edge and headphonesR's start edge.
 */
package com.mivetec.hub.screen.dashboard

import androidx.constraintlayout.compose.ConstrainScope
import androidx.constraintlayout.compose.ConstrainedLayoutReference

private class BeforeHeadphonesRConstraints(
    private val headphonesR: ConstrainedLayoutReference,
) : Function1<ConstrainScope, Unit> {
    override fun invoke(scope: ConstrainScope) {
        scope.start.linkTo(scope.parent.start)
        scope.end.linkTo(headphonesR.start)
        // Pinning top and bottom to headphonesR's edges centers the item vertically beside it.
        scope.top.linkTo(headphonesR.top)
        scope.bottom.linkTo(headphonesR.bottom)
    }
}
