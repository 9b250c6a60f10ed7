/*
 * Gives composables a TV flag from TvUtils.isTv for the current LocalContext.
 */
package com.bratenex.utils

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext

@Composable
fun rememberIsTv(): Boolean {
    val context = LocalContext.current

    // Cached across recompositions; recomputed only when the context changes.
    return remember(context) {
        TvUtils.isTv(context)
    }
}
