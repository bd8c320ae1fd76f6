/*
 * Constrains an item so its end meets the parent's end and its top sits 2.dp below the reference's
 * top edge, not its bottom, which leaves the two side by side.
 */
package com.mivetec.hub.ui.conpenont

import androidx.compose.ui.unit.dp
import androidx.constraintlayout.compose.ConstrainScope
import androidx.constraintlayout.compose.ConstrainedLayoutReference

internal class BudsPopupLinkConstraints(
    private val reference: ConstrainedLayoutReference,
) : Function1<ConstrainScope, Unit> {
    override fun invoke(constrainAs: ConstrainScope) {
        constrainAs.end.linkTo(constrainAs.parent.end)
        constrainAs.top.linkTo(reference.top, margin = 2.dp)
    }
}
