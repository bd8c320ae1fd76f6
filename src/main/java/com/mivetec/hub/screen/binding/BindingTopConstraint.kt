/*
 * Constraint lambda that places an element 26 dp from the parent's start and hangs its top edge
 * from the horizontal anchor given at construction.
 */
package com.mivetec.hub.screen.binding

import androidx.compose.ui.unit.dp
import androidx.constraintlayout.compose.ConstrainScope
import androidx.constraintlayout.compose.ConstraintLayoutBaseScope

/**
 * Name       ：BindingTopConstraint
 * Package    ：com.mivetec.hub.screen.binding
 */
internal class BindingTopConstraint(private val horizontal: ConstraintLayoutBaseScope.HorizontalAnchor) : (ConstrainScope) -> Unit {
    override fun invoke(scope: ConstrainScope) {
        scope.apply {
            start.linkTo(parent.start, margin = 26.dp)
            // No margin is passed and bottom and end stay unlinked, so the element starts directly
            // below the anchor.
            top.linkTo(horizontal)
        }
    }
}
