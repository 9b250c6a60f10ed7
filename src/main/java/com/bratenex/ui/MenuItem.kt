/*
 * Describes one menu entry with its title, icon, color, optional gradient colors and URL.
 */
package com.bratenex.ui

import androidx.compose.ui.graphics.Color

data class MenuItem(
        val title: String,
        val icon: String,
        val color: Color,
        val isSpecial: Boolean = false,
        val gradientColors: List<Color> = emptyList(),
        val url: String = ""
)
