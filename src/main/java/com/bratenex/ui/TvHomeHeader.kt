/*
 * Provides the two pieces at the top of the TV home: a centred title block, and a single action
 * that hands Screen.Search to onNavigate.
 */
package com.bratenex.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** The TV home's title block: the app name in the given gradient above its tagline. */
@Composable
fun HeaderBanner(gradient: Brush) {
    Column(modifier = Modifier.fillMaxWidth().padding(top = 30.dp, bottom = 10.dp), horizontalAlignment = Alignment.CenterHorizontally) {
        // The brush in TextStyle paints the gradient across the glyphs instead of a flat colour.
        Text("BRATENEX", style = TextStyle(brush = gradient, fontSize = 42.sp, fontWeight = FontWeight.Black, letterSpacing = 4.sp))
        Text("DİJİTAL YAYIN PLATFORMU", color = Color.Gray, fontSize = 14.sp, letterSpacing = 3.sp)
    }
}

/** The row under the banner: search, drawn as a TV menu row so the D-pad can focus it. */
@Composable
fun HeaderActions(onNavigate: (Screen) -> Unit) {
    // The item is built with Screen.Search as its last argument, and onNavigate is handed through
    // untouched.
    TvHtmlButton(TvMenuItem("Arama", "🔍", Color(0xFFC5A059), Screen.Search), onNavigate)
}
