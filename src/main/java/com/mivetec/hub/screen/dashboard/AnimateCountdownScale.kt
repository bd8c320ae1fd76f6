/*
 * Suspends while the given scale animates from its current value to 1, full size, over 220 ms.
 */
package com.mivetec.hub.screen.dashboard

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.tween

internal suspend fun animateCountdownScale(scale: Animatable<Float, AnimationVector1D>) {
    scale.animateTo(1f, animationSpec = tween(durationMillis = 220))
}
