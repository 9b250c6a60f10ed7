/*
 * Fades a value to 1 after a delay, using an 800 ms tween.
 */
package com.bratenex.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.tween
import kotlinx.coroutines.delay

private suspend fun animateSubTitleAlpha(subTitleAlpha: Animatable<Float, AnimationVector1D>) {
    // The 600 ms wait means the fade ends about 1400 ms after the call.
    delay(600)
    subTitleAlpha.animateTo(
        targetValue = 1f,
        animationSpec = tween(durationMillis = 800)
    )
}
