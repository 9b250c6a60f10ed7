/*
 * Animates a value up to 8 over 1000 ms, starting immediately.
 */
package com.bratenex.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.CubicBezierEasing
import androidx.compose.animation.core.tween

private suspend fun animateTextSpacing(textSpacing: Animatable<Float, AnimationVector1D>) {
    // Control points (0.22, 1.0) and (0.36, 1.0) front-load the change, so the value slows as it
    // nears 8.
    textSpacing.animateTo(
        targetValue = 8f,
        animationSpec = tween(
            durationMillis = 1000,
            delayMillis = 0,
            easing = CubicBezierEasing(0.22f, 1.0f, 0.36f, 1.0f)
        )
    )
}
