/*
 * Suspends while the given alpha animates from its current value to 1, fully opaque, over 160 ms.
 */
package com.mivetec.hub.screen.dashboard

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.tween

internal suspend fun animateCountdownAlpha(alpha: Animatable<Float, AnimationVector1D>) {
    alpha.animateTo(1f, animationSpec = tween(durationMillis = 160))
}
