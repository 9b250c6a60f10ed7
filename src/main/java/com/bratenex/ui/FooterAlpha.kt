/*
 * Fades a value up to full opacity, 1, after a pause.
 */
package com.bratenex.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.tween
import kotlinx.coroutines.delay

private suspend fun animateFooterAlpha(footerAlpha: Animatable<Float, AnimationVector1D>) {
    // Waiting 900 ms first means the 800 ms tween completes about 1700 ms after the call.
    delay(900)
    footerAlpha.animateTo(
        targetValue = 1f,
        animationSpec = tween(durationMillis = 800)
    )
}
