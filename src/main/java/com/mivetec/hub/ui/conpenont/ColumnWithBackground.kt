/*
 * Two composables fill all available space with a diagonal background brush and place the caller's
 * content on top of it, one as a Box and one as a Column. Each reads the theme's dark flag,
 * measures its own constraints, converts them to pixels, and builds both brushes before picking
 * one. The dark brush has three black stops, so it draws as a flat black fill. The light brush
 * runs pink, blue, pink from AppColors.
 */
package com.mivetec.hub.ui.conpenont

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.LocalDensity
import com.mivetec.hub.ui.theme.AppColors
import com.mivetec.hub.ui.theme.ExtendedTheme

/**
 * Gives content a BoxScope, so it can be stacked and aligned freely over the background.
 */
@Composable
fun BoxWithBackground(
    content: @Composable BoxScope.() -> Unit
) {
    val density = LocalDensity.current
    val gradientPink = ExtendedTheme.colors.gradientPink
    val gradientBlue = ExtendedTheme.colors.gradientBlue
    val isDarkTheme = ExtendedTheme.isDarkTheme()

    BoxWithConstraints(
        modifier = Modifier
            .graphicsLayer()
            .fillMaxSize(),
    ) {
        // Brush offsets are in pixels while the constraints are in Dp, so both bounds are
        // converted with the current density. For example, a 1080×2400 px screen gives start
        // (2160, 0) and end (0, 2400). The line begins off-screen to the right, which places the
        // 0.6 blue stop near the visible middle.
        val maxWidthPx = with(density) { maxWidth.toPx() }
        val maxHeightPx = with(density) { maxHeight.toPx() }

        // 深色主题：纯黑背景
        val darkGradient = Brush.linearGradient(
            0f to Color(0xFF000000),
            0.6f to Color(0xFF000000),
            1f to Color(0xFF000000),
            start = Offset(maxWidthPx * 2f, 0f),
            end = Offset(0f, maxHeightPx)
        )

        // 浅色主题：使用主题中的渐变色
        val lightGradient = Brush.linearGradient(
            0f to AppColors.gradientPink,
            0.6f to AppColors.gradientBlue,
            1f to AppColors.gradientPink,
            start = Offset(maxWidthPx * 2f, 0f),
            end = Offset(0f, maxHeightPx)
        )

        // The background goes on the inner child rather than on BoxWithConstraints, so the brush
        // sizes come from the measured constraints.
        Box(
            Modifier
                .background(if (isDarkTheme) darkGradient else lightGradient)
                .fillMaxSize(),
            content = content,
        )
    }
}

/**
 * Same background as BoxWithBackground, but the content is laid out vertically using the given
 * arrangement and alignment.
 */
@Composable
fun ColumnWithBackground(
    verticalArrangement: Arrangement.Vertical = Arrangement.Top,
    horizontalAlignment: Alignment.Horizontal = Alignment.Start,
    content: @Composable ColumnScope.() -> Unit
) {
    val density = LocalDensity.current
    val gradientPink = ExtendedTheme.colors.gradientPink
    val gradientBlue = ExtendedTheme.colors.gradientBlue
    val isDarkTheme = ExtendedTheme.isDarkTheme()

    BoxWithConstraints(
        modifier = Modifier
            .graphicsLayer()
            .fillMaxSize(),
    ) {
        // Uses the same pixel conversion and off-screen start point as BoxWithBackground, so both
        // backgrounds match on the same screen.
        val maxWidthPx = with(density) { maxWidth.toPx() }
        val maxHeightPx = with(density) { maxHeight.toPx() }

        // 深色主题：纯黑背景
        val darkGradient = Brush.linearGradient(
            0f to Color(0xFF000000),
            0.6f to Color(0xFF000000),
            1f to Color(0xFF000000),
            start = Offset(maxWidthPx * 2f, 0f),
            end = Offset(0f, maxHeightPx)
        )

        // 浅色主题：使用主题中的渐变色
        val lightGradient = Brush.linearGradient(
            0f to AppColors.gradientPink,
            0.6f to AppColors.gradientBlue,
            1f to AppColors.gradientPink,
            start = Offset(maxWidthPx * 2f, 0f),
            end = Offset(0f, maxHeightPx)
        )

        // Passes the arrangement and alignment straight to Column, so the defaults place items
        // from the top-start corner.
        Column(
            Modifier
                .background(if (isDarkTheme) darkGradient else lightGradient)
                .fillMaxSize(),
            verticalArrangement = verticalArrangement,
            horizontalAlignment = horizontalAlignment,
            content = content,
        )
    }
}
