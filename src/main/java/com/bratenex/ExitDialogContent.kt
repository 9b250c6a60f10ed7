/*
 * Draws an exit confirmation panel with an icon, a title, a question and a row of two equal-width
 * buttons. The only outside state it touches is the showExitDialog flag passed in, which the
 * "Hayır" button sets to false, and the activity, which the "Evet" button finishes. Each button
 * keeps its own remembered focus flag, updated by onFocusChanged. Every color and border choice
 * for that button is read from the flag, so a focus change recomposes just that button's styling.
 */
package com.bratenex

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** Uygulama kapatma diyalogu: Hayır / Evet düğmeleri, odaklanınca vurgulanır. */
internal class ExitDialogContent(
    private val activity: MainActivity,
    private val showExitDialog: MutableState<Boolean>,
) {

    /**
     * Must be called from inside a composition. The class keeps no state of its own beyond the two
     * references given at construction.
     */
    @Composable
    fun Content() {
        Column(
            modifier = Modifier.padding(28.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Text(
                text = "📺",
                fontSize = 40.sp,
                modifier = Modifier.padding(bottom = 12.dp),
            )
            Text(
                text = "Uygulamayı Kapat",
                color = Color.White,
                fontSize = 18.sp,
                fontWeight = FontWeight.Bold,
            )
            Spacer(Modifier.height(8.dp))
            Text(
                text = "Uygulamayı kapatmak istiyor musunuz?",
                color = Color.Gray,
                fontSize = 14.sp,
            )
            Spacer(Modifier.height(24.dp))
            // Both boxes use weight(1f), so they split the row width equally after the 12dp gap
            // between them.
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(12.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // remember keeps the flag across recompositions; without it the highlight would
                // reset to false every time the row is recomposed.
                var isNoFocused by remember { mutableStateOf(false) }
                // clip comes before background so the fill is drawn with rounded corners.
                // onFocusChanged sits before clickable because it only reports focus from the
                // focusable node that clickable adds after it in the chain; moving it after
                // clickable would stop the highlight from ever showing.
                Box(
                    modifier = Modifier
                        .weight(1f)
                        .height(48.dp)
                        .clip(RoundedCornerShape(12.dp))
                        .background(if (isNoFocused) Color(0xFFC5A059) else Color(0xFF1E1E1E))
                        .border(
                            width = if (isNoFocused) 2.dp else 1.dp,
                            color = if (isNoFocused) Color.White else Color(0xFF444444),
                            shape = RoundedCornerShape(12.dp),
                        )
                        .onFocusChanged { isNoFocused = it.isFocused }
                        .clickable { showExitDialog.value = false },
                    contentAlignment = Alignment.Center,
                ) {
                    // The label turns black when focused so it stays readable on the gold fill,
                    // and white on the dark unfocused fill.
                    Text(
                        "Hayır",
                        color = if (isNoFocused) Color.Black else Color.White,
                        fontSize = 15.sp,
                        fontWeight = FontWeight.Bold,
                    )
                }
                var isYesFocused by remember { mutableStateOf(false) }
                // When unfocused the border is 0dp and transparent, so only focus draws a white
                // outline. Focus also swaps the gradient to a lighter pair of reds.
                Box(
                    modifier = Modifier
                        .weight(1f)
                        .height(48.dp)
                        .clip(RoundedCornerShape(12.dp))
                        .background(
                            brush = Brush.linearGradient(
                                colors = if (isYesFocused) listOf(
                                    Color(0xFFF43F5E),
                                    Color(0xFFE11D48),
                                ) else listOf(Color(0xFFE11D48), Color(0xFF9F1239)),
                            ),
                        )
                        .border(
                            width = if (isYesFocused) 2.dp else 0.dp,
                            color = if (isYesFocused) Color.White else Color.Transparent,
                            shape = RoundedCornerShape(12.dp),
                        )
                        .onFocusChanged { isYesFocused = it.isFocused }
                        .clickable { activity.finish() },
                    contentAlignment = Alignment.Center,
                ) {
                    // The label stays white in both focus states, unlike the Hayır label, because
                    // only the gradient and border change with focus here.
                    Text("Evet", color = Color.White, fontSize = 15.sp, fontWeight = FontWeight.Bold)
                }
            }
        }
    }
}
