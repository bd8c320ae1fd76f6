/*
 * Wraps a Material3 Surface in four MyCard overloads that differ in whether they take a modifier,
 * a tap handler, a custom shape or a custom color. The first three fill with the theme's card
 * background and draw the translucent gradient border from liquidGlassBorderStroke, while the last
 * takes its fill color from the caller and draws no border. The border reads the theme's dark flag
 * on each composition.
 */
package com.mivetec.hub.ui.conpenont

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.unit.dp
import com.mivetec.hub.ui.theme.ExtendedTheme

@Composable
fun MyCard(modifier: Modifier, content: @Composable () -> Unit) {
    Surface(
        modifier = modifier,
        shape = RoundedCornerShape(24.dp),
        color = ExtendedTheme.colors.cardBackground,
        border = liquidGlassBorderStroke(),
        content = content
    )
}

@Composable
fun MyCard(onTap: () -> Unit, content: @Composable () -> Unit) {
    Surface(
        onClick = onTap,
        shape = RoundedCornerShape(24),
        color = ExtendedTheme.colors.cardBackground,
        border = liquidGlassBorderStroke(),
        content = content
    )
}

@Composable
fun MyCard(
    modifier: Modifier,
    onTap: () -> Unit,
    shape: Shape = RoundedCornerShape(16.dp),
    content: @Composable () -> Unit
) {
    Surface(
        modifier = modifier,
        onClick = onTap,
        shape = shape,
        color = ExtendedTheme.colors.cardBackground,
        border = liquidGlassBorderStroke(),
        content = content
    )
}

@Composable
fun MyCard(
    modifier: Modifier,
    onTap: () -> Unit,
    shape: Shape = RoundedCornerShape(16.dp),
    color: Color,
    content: @Composable () -> Unit
) {
    Surface(
        modifier = modifier,
        onClick = onTap,
        shape = shape,
        color = color,
        content = content
    )
}

@Composable
fun liquidGlassBorderStroke(): BorderStroke {

    val isDarkTheme = ExtendedTheme.isDarkTheme()
    val baseColor = if (isDarkTheme) Color(0xFF3A3A3A) else Color(0xFFFFFDF5)

    return BorderStroke(
        1.5.dp,
        brush = Brush.sweepGradient(
            colors = listOf(
                baseColor.copy(alpha = 0.1f),
                baseColor.copy(alpha = 0.05f),
                baseColor.copy(alpha = 0.05f),
                baseColor.copy(alpha = 0.01f),
                baseColor.copy(alpha = 0.01f),
                baseColor.copy(alpha = 0.01f),
                baseColor.copy(alpha = 0.01f),
                baseColor.copy(alpha = 0.01f),
                baseColor.copy(alpha = 0.25f),
                baseColor.copy(alpha = 0.1f)
            )
        )
    )
}
