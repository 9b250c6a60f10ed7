/*
 * Moves a value down to 0 over 1000 ms, starting immediately.
 */
package com.bratenex.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.CubicBezierEasing
import androidx.compose.animation.core.tween

private suspend fun animateTextEntrance(textEntrance: Animatable<Float, AnimationVector1D>) {
    // Control points (0.22, 1.0) and (0.36, 1.0) make the curve rise steeply, so most of the
    // change happens early and the end eases out.
    textEntrance.animateTo(
        targetValue = 0f,
        animationSpec = tween(
            durationMillis = 1000,
            delayMillis = 0,
            easing = CubicBezierEasing(0.22f, 1.0f, 0.36f, 1.0f)
        )
    )
}
