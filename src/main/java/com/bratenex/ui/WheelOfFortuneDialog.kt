/*
 * Composes a dialog whose canvas draws one coloured, labelled sector per category and turns as a
 * whole by an Animatable, under a pointer that does not move. Below it sit an optional result
 * line, a loading spinner and a spin button. The animatable and three state holders go to
 * spinWheelOfFortune with the preferences, callbacks and context, and the dialog only renders what
 * they hold.
 */
package com.bratenex.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.rotate
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.drawText
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import com.bratenex.data.PreferencesManager
import com.bratenex.ui.theme.CardDarkSurface
import com.bratenex.ui.theme.TextWhite
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Sector i takes colour i modulo the list size. With seven colours and seven labels each sector
 * gets its own colour, while an eighth label would reuse the first.
 */
private val WheelColors = listOf(Color(0xFFE11D48), Color(0xFF8B5CF6), Color(0xFFF59E0B), Color(0xFF10B981), Color(0xFF3B82F6), Color(0xFFEC4899), Color(0xFFC5A059))

/**
 * A wheel of categories plus "Sana Özel" with a spin button. spinWheelOfFortune turns it, picks
 * the sector under the pointer at the top, searches it and navigates. The spin runs in scope, the
 * showing screen's, so the play request that closing the dialog starts outlives the dialog.
 */
@Composable
fun WheelOfFortuneDialog(
    isTv: Boolean = false,
    scope: CoroutineScope,
    onDismiss: () -> Unit,
    onNavigateToPlayer: (streamUrl: String, source: String, isIframe: Boolean?, headers: Map<String, String>?, isM3u8: Boolean, title: String) -> Unit,
    onNavigateToEpisodes: ((String, String, String) -> Unit)?
) {
    val context = LocalContext.current
    // remember keeps these objects for as long as the dialog stays composed, so a recomposition
    // mid-spin reuses them instead of resetting them to zero, false and null.
    val prefManager = remember { PreferencesManager(context) }
    val items = remember { listOf("Aksiyon", "Macera", "Bilim Kurgu", "Korku", "Dram", "Animasyon", "Sana Özel") }
    // Starts at 0 degrees. Its value is read in the canvas's graphicsLayer block, so each
    // animation frame changes only the layer's rotation.
    val rotationAnim = remember { Animatable(0f) }
    val isSpinning = remember { mutableStateOf(false) }
    val resultText = remember { mutableStateOf<String?>(null) }
    val isLoadingMovie = remember { mutableStateOf(false) }
    val textMeasurer = rememberTextMeasurer()

    Dialog(onDismissRequest = onDismiss) {
        Column(
            modifier = Modifier.clip(RoundedCornerShape(20.dp)).background(CardDarkSurface).padding(20.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            Text("Şans Çarkı", color = TextWhite, fontSize = 22.sp, fontWeight = FontWeight.Bold)
            Box(contentAlignment = Alignment.TopCenter) {
                // Sector i spans from i * sweep clockwise, measured from the top, where the
                // pointer stays; the whole wheel turns by the animated rotation.
                Canvas(modifier = Modifier.size(if (isTv) 300.dp else 260.dp).graphicsLayer { rotationZ = rotationAnim.value }) {
                    // With seven labels the sweep is 360 / 7 ≈ 51.43 degrees, so sector 3
                    // ("Korku") starts at -90 + 154.29 = 64.29 degrees. Drawing angles run
                    // clockwise from three o'clock.
                    val sweep = 360f / items.size
                    items.forEachIndexed { i, label ->
                        drawArc(WheelColors[i % WheelColors.size], startAngle = -90f + i * sweep, sweepAngle = sweep, useCenter = true)
                        // Turning the canvas about its centre to the sector's middle angle (for
                        // sector 0, -90 + 25.71 = -64.29 degrees) lets each label be drawn
                        // horizontally to the right of the centre, yet lie along its own sector.
                        rotate(-90f + i * sweep + sweep / 2) {
                            // The label starts 15% of the smaller side out from the centre, clear
                            // of the hub, and is lifted by 8 sp so that a 12 sp line sits about on
                            // the sector's middle line.
                            drawText(
                                textMeasurer, label,
                                topLeft = Offset(center.x + size.minDimension * 0.15f, center.y - 8.sp.toPx()),
                                style = TextStyle(color = Color.White, fontSize = 12.sp, fontWeight = FontWeight.Bold)
                            )
                        }
                    }
                }
                // The pointer is a sibling of the canvas in the Box, outside the graphicsLayer, so
                // it stays at top centre while the wheel turns.
                Text("▼", color = TextWhite, fontSize = 24.sp)
            }
            resultText.value?.let { Text(it, color = TextWhite, fontSize = 18.sp, fontWeight = FontWeight.Bold) }
            if (isLoadingMovie.value) CircularProgressIndicator(color = NeonRed)
            // Each tap launches a new coroutine in scope. The enabled flag below follows
            // isSpinning and refuses taps while that holder is true.
            Button(
                onClick = {
                    scope.launch {
                        spinWheelOfFortune(rotationAnim, items, prefManager, onDismiss, onNavigateToEpisodes, onNavigateToPlayer, context, isSpinning, resultText, isLoadingMovie)
                    }
                },
                enabled = !isSpinning.value,
                colors = ButtonDefaults.buttonColors(containerColor = NeonRed)
            ) {
                Text("Çevir", color = Color.White, fontWeight = FontWeight.Bold)
            }
        }
    }
}
