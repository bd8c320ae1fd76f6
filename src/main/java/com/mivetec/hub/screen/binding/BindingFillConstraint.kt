/*
 * Constraint lambda, shared as one object, that links an element's top, end and bottom to the
 * parent with 16 dp margins, leaving start unlinked.
 */
package com.mivetec.hub.screen.binding

import androidx.compose.ui.unit.dp
import androidx.constraintlayout.compose.ConstrainScope

/**
 * Name       ：BindingFillConstraint
 * Package    ：com.mivetec.hub.screen.binding
 */
internal object BindingFillConstraint : (ConstrainScope) -> Unit {
    override fun invoke(scope: ConstrainScope) {
        scope.apply {
            top.linkTo(parent.top, margin = 16.dp)
            end.linkTo(parent.end, margin = 16.dp)
            bottom.linkTo(parent.bottom, margin = 16.dp)
        }
    }
}
