/*
 * Draws a round checkbox from a clipped, toggleable Box. Unchecked, it is a transparent circle
 * with an onBackground ring at 60% alpha; checked, it fills with the primary color and a Canvas
 * draws a white two-stroke tick. The caller owns the checked state, and a tap calls
 * onCheckedChange with the inverted value.
 */
package com.mivetec.hub.ui.conpenont

import androidx.compose.foundation.border
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/**
 * Round tick box: a ring when unchecked, a filled circle with a tick when checked.
 */
@Composable
fun CircularCheckbox(
    checked: Boolean,
    onCheckedChange: (Boolean) -> Unit,
    size: Dp = 20.dp,
    borderWidth: Int = 1
) {
    val color = MaterialTheme.colorScheme.primary
    // Clip comes before toggleable so the touch ripple stays inside the circle. borderWidth is an
    // Int turned into dp.
    Box(
        modifier = Modifier
            .size(size)
            .clip(CircleShape)
            .background(if (checked) color else Color.Transparent, CircleShape)
            .border(borderWidth.dp, if (checked) color else MaterialTheme.colorScheme.onBackground.copy(alpha = 0.6f), CircleShape)
            .toggleable(value = checked, role = Role.Checkbox, onValueChange = onCheckedChange),
        contentAlignment = Alignment.Center
    ) {
        if (checked) {
            Canvas(Modifier.fillMaxSize()) {
                val w = this.size.width
                val h = this.size.height
                // The tick's points and stroke are fractions of the canvas size, so the tick
                // scales with size. A 40px canvas gives a 4.8px stroke through (10.8, 20.8),
                // (17.6, 27.6) and (29.6, 13.6).
                val stroke = w * 0.12f
                drawLine(Color.White, Offset(w * 0.27f, h * 0.52f), Offset(w * 0.44f, h * 0.69f), stroke, StrokeCap.Round)
                drawLine(Color.White, Offset(w * 0.44f, h * 0.69f), Offset(w * 0.74f, h * 0.34f), stroke, StrokeCap.Round)
            }
        }
    }
}
