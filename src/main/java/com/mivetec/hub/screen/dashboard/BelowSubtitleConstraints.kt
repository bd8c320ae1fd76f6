/*
 * Places an item 8 dp below subtitle and centers it across the parent, so only its vertical
 * position follows subtitle.
 */
package com.mivetec.hub.screen.dashboard

import androidx.compose.ui.unit.dp
import androidx.constraintlayout.compose.ConstrainScope
import androidx.constraintlayout.compose.ConstrainedLayoutReference

private class BelowSubtitleConstraints(private val subtitle: ConstrainedLayoutReference) :
    Function1<ConstrainScope, Unit> {
    override fun invoke(scope: ConstrainScope) {
        scope.start.linkTo(scope.parent.start)
        scope.end.linkTo(scope.parent.end)
        scope.top.linkTo(subtitle.bottom, margin = 8.dp)
    }
}
