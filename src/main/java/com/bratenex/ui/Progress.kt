/*
 * Drives a value to 1 over 2500 ms at constant speed, starting immediately.
 */
package com.bratenex.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.tween

private suspend fun animateProgress(progress: Animatable<Float, AnimationVector1D>) {
    // Linear easing keeps the rate fixed, so from 0 the value reaches 0.5 at 1250 ms.
    progress.animateTo(
        targetValue = 1f,
        animationSpec = tween(
            durationMillis = 2500,
            delayMillis = 0,
            easing = LinearEasing
        )
    )
}
