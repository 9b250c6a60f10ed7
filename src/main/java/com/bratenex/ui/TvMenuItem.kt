/*
 * Holds the display data for one TV menu entry and its optional target Screen.
 */
package com.bratenex.ui

import androidx.compose.ui.graphics.Color

data class TvMenuItem(
    val title: String,
    val icon: String,
    val color: Color,
    val action: Screen?,
    val isAction: Boolean = false,
    val gradientColors: List<Color> = emptyList()
)
