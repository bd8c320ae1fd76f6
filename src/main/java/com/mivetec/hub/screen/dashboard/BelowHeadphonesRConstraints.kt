/*
 * Places an item 16 dp below headphonesR, centered horizontally under it.
 */
package com.mivetec.hub.screen.dashboard

import androidx.compose.ui.unit.dp
import androidx.constraintlayout.compose.ConstrainScope
import androidx.constraintlayout.compose.ConstrainedLayoutReference

private class BelowHeadphonesRConstraints(
    private val headphonesR: ConstrainedLayoutReference,
) : Function1<ConstrainScope, Unit> {
    override fun invoke(scope: ConstrainScope) {
        scope.start.linkTo(headphonesR.start)
        scope.end.linkTo(headphonesR.end)
        // With no bottom link, the item's vertical position rests on this top link alone.
        scope.top.linkTo(headphonesR.bottom, margin = 16.dp)
    }
}
