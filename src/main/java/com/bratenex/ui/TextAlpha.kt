/*
 * Fades a value to 1 at once over 800 ms with the default tween easing.
 */
package com.bratenex.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.tween

private suspend fun animateTextAlpha(textAlpha: Animatable<Float, AnimationVector1D>) {
    // Suspends until the value reaches 1 or the animation is cancelled.
    textAlpha.animateTo(
        targetValue = 1f,
        animationSpec = tween(durationMillis = 800)
    )
}
