/*
 * Colour constants shared by composables across the UI package.
 */
package com.bratenex.ui.theme

import androidx.compose.ui.graphics.Color

val DeepBlack = Color(0xFF0F0F1E)
val TextWhite = Color(0xFFFFFFFF)
val CardDarkSurface = Color(0xFF1E1E2E)
