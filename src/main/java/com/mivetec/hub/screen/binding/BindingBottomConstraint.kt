/*
 * Constraint lambda that places an element 26 dp from the parent's start and rests its bottom edge
 * on the horizontal anchor given at construction.
 */
package com.mivetec.hub.screen.binding

import androidx.compose.ui.unit.dp
import androidx.constraintlayout.compose.ConstrainScope
import androidx.constraintlayout.compose.ConstraintLayoutBaseScope

/**
 * Name       ：BindingBottomConstraint
 * Package    ：com.mivetec.hub.screen.binding
 */
internal class BindingBottomConstraint(private val horizontal: ConstraintLayoutBaseScope.HorizontalAnchor) : (ConstrainScope) -> Unit {
    override fun invoke(scope: ConstrainScope) {
        scope.apply {
            start.linkTo(parent.start, margin = 26.dp)
            // No margin is passed and top and end stay unlinked, so the element sits directly
            // above the anchor.
            bottom.linkTo(horizontal)
        }
    }
}
