/*
 * Suspends, then animates the given value to 300 with an 800 ms tween.
 */
package com.bratenex.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.tween
import kotlinx.coroutines.delay

private suspend fun animateDividerWidth(dividerWidth: Animatable<Float, AnimationVector1D>) {
    // The tween starts 400 ms after the call, so it ends at about 1200 ms.
    delay(400)
    dividerWidth.animateTo(
        targetValue = 300f,
        animationSpec = tween(durationMillis = 800)
    )
}
