/*
 * Shows an animated splash screen and calls onTimeout after a fixed delay. One LaunchedEffect
 * starts the entrance animations in parallel, each on its own Animatable, along with a
 * status-message coroutine and the timeout. An infinite transition separately drives the
 * spotlight, shimmer and tilt loops. The layout reads all of these values as they change and
 * stacks film grain, a spotlight, the centered logo column and a bottom loading column in one Box.
 * runSplashStatusSequence writes its own timed message sequence into a MutableState that its
 * caller owns.
 */
package com.bratenex.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.LinearOutSlowInEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.Spring
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.BlendMode
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.util.Random
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * onTimeout runs at most once per entry into composition. If the screen leaves before 2500 ms, the
 * effect is cancelled during its delay and onTimeout is never called.
 */
@Composable
fun SplashScreen(onTimeout: () -> Unit) {
    // Giriş ve Durum Animasyonları
    val textEntrance = remember { Animatable(-200f) }
    // Starting at 0 keeps the logo and its shimmer hidden until the fade-in begins.
    val textAlpha = remember { Animatable(0f) }
    // Letter spacing in sp. It starts wide and the effect below tightens it.
    val textSpacing = remember { Animatable(20f) }
    // This value is read as a dp width, so at 0 the divider is invisible until its tween starts.
    val dividerWidth = remember { Animatable(0f) }
    val subTitleAlpha = remember { Animatable(0f) }
    // One alpha fades both the category row and the bottom loading column, so they appear
    // together.
    val footerAlpha = remember { Animatable(0f) }
    // A fraction of the bar's width, from 0 (empty) to 1 (full).
    val loadingProgress = remember { Animatable(0f) }
    
    // The status flow sets the first message as soon as it starts, replacing this text almost at
    // once.
    var statusText by remember { mutableStateOf("SİSTEM BAŞLATILIYOR...") }
    
    // Sürekli Animasyonlar
    val infiniteTransition = rememberInfiniteTransition(label = "cinematic")
    
    // Işık hüzmesi hareketi
    val spotlightOffset by infiniteTransition.animateFloat(
        initialValue = -0.6f,
        targetValue = 0.6f,
        animationSpec = infiniteRepeatable(
            animation = tween(10000, easing = FastOutSlowInEasing),
            repeatMode = RepeatMode.Reverse
        ), label = "spotlightMove"
    )
    
    // Parlama efekti (Shimmer)
    val shimmerOffset by infiniteTransition.animateFloat(
        initialValue = -1f,
        targetValue = 2f,
        animationSpec = infiniteRepeatable(
            animation = tween(4000, easing = LinearEasing),
            repeatMode = RepeatMode.Restart
        ), label = "shimmer"
    )

    // 3D Eğim Efekti
    val tiltX by infiniteTransition.animateFloat(
        initialValue = -2f, targetValue = 2f,
        animationSpec = infiniteRepeatable(tween(5000, easing = FastOutSlowInEasing), RepeatMode.Reverse), label = "tiltX"
    )
    // With Reverse, one full swing takes twice the tween: 10000 ms for tiltX and 8000 ms for
    // tiltY. The unequal periods keep the two axes out of step, so the combined motion repeats
    // only every 40000 ms.
    val tiltY by infiniteTransition.animateFloat(
        initialValue = -1f, targetValue = 1f,
        animationSpec = infiniteRepeatable(tween(4000, easing = FastOutSlowInEasing), RepeatMode.Reverse), label = "tiltY"
    )

    // The Unit key runs this block once each time the splash enters composition. The children
    // launched here are cancelled together with it if the screen leaves composition.
    LaunchedEffect(Unit) {
        // Efektleri Başlat
        launch {
            // Unlike the tweens below, a spring has no fixed duration. The very low stiffness
            // makes the move from -200 to 0 slow, and the low-bouncy damping lets the value pass 0
            // before it settles.
            textEntrance.animateTo(
                targetValue = 0f,
                animationSpec = spring(dampingRatio = Spring.DampingRatioLowBouncy, stiffness = Spring.StiffnessVeryLow)
            )
        }
        // The shimmer Canvas reads the same textAlpha, so the highlight fades in with the logo and
        // is not visible before it.
        launch { textAlpha.animateTo(1f, animationSpec = tween(1500)) }
        // Letter spacing tightens from 20 sp to 12 sp with no overshoot.
        launch { textSpacing.animateTo(12f, animationSpec = spring(dampingRatio = Spring.DampingRatioNoBouncy, stiffness = Spring.StiffnessLow)) }
        // The divider's width is read as dp. It starts growing at 500 ms and reaches 250 dp at
        // 1700 ms.
        launch { dividerWidth.animateTo(250f, animationSpec = tween(1200, delayMillis = 500)) }
        // The delays stagger the elements. The subtitle finishes at 1700 ms and the footer and
        // loading column finish at 1800 ms.
        launch { subTitleAlpha.animateTo(1f, animationSpec = tween(1000, delayMillis = 700)) }
        // The bottom column reads this alpha, so the status text stays fully transparent until
        // 1000 ms and reaches full opacity at 1800 ms.
        launch { footerAlpha.animateTo(1f, animationSpec = tween(800, delayMillis = 1000)) }
        
        // Yükleme Simülasyonu
        launch {
            // The tween never overshoots, so the value stays within 0 to 1, which is the range
            // fillMaxWidth accepts as a fraction.
            loadingProgress.animateTo(1f, animationSpec = tween(2400, easing = LinearOutSlowInEasing))
        }
        
        // Durum Yazısı Akışı
        launch {
            // Each message stays for 800 ms, so three messages take 2400 ms. The last one remains
            // until the timeout.
            val messages = listOf("VERİTABANI BAĞLANIYOR...", "BİLEŞENLER YÜKLENİYOR...", "GÜVENLİ MOD AKTİF...")
            // Each assignment writes the state that the bottom Text reads, so that Text recomposes
            // with the new message. Messages land at 0, 800 and 1600 ms.
            messages.forEach { msg ->
                statusText = msg
                // The delay after the last message only keeps this coroutine alive until 2400 ms.
                delay(800)
            }
        }

        // The timeout is independent of the launched children and does not wait for them. The bar
        // fills at 2400 ms and the last status message lands at 1600 ms, so 2500 ms leaves about
        // 100 ms with the bar full before onTimeout runs.
        delay(2500)
        // This call runs inside the effect's coroutine once the delay returns. The launched
        // springs may still be settling at that moment.
        onTimeout()
    }

    // Altın rengi gradyan
    val goldGradient = Brush.verticalGradient(
        colors = listOf(Color(0xFFC5A059), Color(0xFFF7E695), Color(0xFFC5A059))
    )

    // Children draw in order, each over the previous one: grain, spotlight, logo column, then the
    // bottom column, which overrides the centered alignment with its own align.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(
                Brush.radialGradient(
                    0f to Color(0xFF111111), // Çok koyu gri tonu
                    1f to Color(0xFF000000),
                    radius = 2000f
                )
            ),
        contentAlignment = Alignment.Center
    ) {
        // --- Noise (Film Greni) Katmanı ---
        Canvas(modifier = Modifier.fillMaxSize().alpha(0.15f)) {
            // The fixed seed draws the same 1000 grain dots on every redraw. An unseeded Random
            // would make the grain jump whenever this Canvas redraws.
            val rnd = Random(42)
            // Every redraw draws all 1000 dots again, each with a radius below 1.5 px and a
            // position anywhere on the canvas.
            for (i in 0 until 1000) {
                // Each dot takes three nextFloat calls, in the order radius, x, y. Changing the
                // count or the order would shift every dot after the change, not just one.
                drawCircle(
                    color = Color.White,
                    radius = rnd.nextFloat() * 1.5f,
                    center = Offset(
                        x = rnd.nextFloat() * size.width,
                        y = rnd.nextFloat() * size.height
                    )
                )
            }
        }

        // --- Dinamik 3D İşık Hüzmesi ---
        Canvas(modifier = Modifier.fillMaxSize()) {
            // Işık hüzmesi ekranın üstünde tutuluyor
            drawCircle(
                brush = Brush.radialGradient(
                    colors = listOf(Color(0xFFC5A059).copy(alpha = 0.08f), Color.Transparent),
                    center = Offset(
                        x = size.width / 2 + (spotlightOffset * size.width),
                        y = -(size.height * 0.1f) // Üstte yukarıdan gelen bir ışık efekti
                    ),
                    radius = 1500f
                ),
                radius = 1500f,
                center = Offset(
                    x = size.width / 2 + (spotlightOffset * size.width),
                    y = -(size.height * 0.1f)
                )
            )
        }

        // The layer applies scale and rotation to the whole column at once, so the logo, divider,
        // subtitle and categories grow and tilt together around the layer's center.
        Column(
            modifier = Modifier
                .graphicsLayer {
                    // textEntrance moves from -200 to 0, so scale grows from 0.5 to 1.0. The
                    // low-bouncy spring can pass 0 briefly, giving a scale just above 1.
                    scaleX = 1f + (textEntrance.value / 400f) // Merkezden dışarı doğru hafif büyüme
                    // This uses the same formula as scaleX, so the scale stays uniform. For
                    // example, textEntrance at -100 gives 1 - 0.25 = 0.75 on both axes.
                    scaleY = 1f + (textEntrance.value / 400f)
                    // tiltX drives rotation about the Y axis and tiltY about the X axis, within ±2
                    // and ±1 degrees respectively.
                    rotationY = tiltX // Y eksenli sinematik dönüş
                    // Rotation values are in degrees, so the column never turns more than 2
                    // degrees either way about Y or 1 degree about X.
                    rotationX = tiltY // X eksenli yukarı aşağı eğilme
                },
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // BRATENEX Logo Metni
            Box(contentAlignment = Alignment.Center) {
                // Alpha and letterSpacing are read here during composition, so this Text
                // recomposes on each frame while those two animations run.
                Text(
                    text = "BRATENEX",
                    fontSize = 58.sp,
                    fontWeight = FontWeight.Black,
                    style = TextStyle(brush = goldGradient),
                    modifier = Modifier.alpha(textAlpha.value),
                    letterSpacing = textSpacing.value.sp
                )
                
                // Shimmer (Parlama) Katmanı
                Canvas(modifier = Modifier.matchParentSize().alpha(textAlpha.value)) {
                    // The highlight band spans half the Box's width, measured from startX.
                    val shimmerSize = size.width * 0.5f
                    // shimmerOffset runs from -1 to 2, so with a band half the width wide the band
                    // starts fully off the left edge and ends fully off the right. For example,
                    // with width 300, startX goes from -300 to 600 and the band's end goes from
                    // -150 to 750.
                    val startX = size.width * shimmerOffset
                    // The gradient runs diagonally from (startX, 0) to (startX + shimmerSize,
                    // height), so the band slants. It is white at 0.3 alpha only at its middle and
                    // fades to transparent at both edges.
                    drawRect(
                        brush = Brush.linearGradient(
                            colors = listOf(Color.Transparent, Color.White.copy(alpha = 0.3f), Color.Transparent),
                            start = Offset(startX, 0f),
                            end = Offset(startX + shimmerSize, size.height)
                        ),
                        blendMode = BlendMode.SrcAtop
                    )
                }
            }
            
            // Dekoratif Çizgi
            Box(
                modifier = Modifier
                    .padding(vertical = 20.dp)
                    .width(dividerWidth.value.dp)
                    .height(1.dp)
                    .background(Brush.horizontalGradient(
                        colors = listOf(Color.Transparent, Color(0xFFC5A059), Color.Transparent)
                    ))
            )
            
            // Alt Başlık
            Text(
                text = "DİJİTAL YAYIN PLATFORMU",
                color = Color.White.copy(alpha = 0.7f),
                fontSize = 14.sp,
                fontWeight = FontWeight.Light,
                letterSpacing = 6.sp,
                modifier = Modifier.alpha(subTitleAlpha.value)
            )
            
            Spacer(modifier = Modifier.height(25.dp))
            
            // Kategoriler
            Row(
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically,
                modifier = Modifier.alpha(footerAlpha.value)
            ) {
                // The list order is the display order, and the list's size also decides which
                // items get a separator.
                val categories = listOf("FİLM", "DİZİ", "MAÇ", "CANLI TV")
                categories.forEachIndexed { index, cat ->
                    Text(
                        text = cat,
                        color = Color(0xFFC5A059),
                        fontSize = 10.sp,
                        letterSpacing = 2.sp
                    )
                    // A separator is added only between items, never after the last one, so four
                    // categories get three separators.
                    if (index < categories.size - 1) {
                        // The separator uses the same color and size as the category text, with
                        // two spaces on each side of the dot.
                        Text(text = "  •  ", color = Color(0xFFC5A059), fontSize = 10.sp)
                    }
                }
            }
        }

        // --- Alt Yükleme Barı ---
        Column(
            modifier = Modifier
                .align(Alignment.BottomCenter)
                .padding(bottom = 60.dp)
                .alpha(footerAlpha.value),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // Shows the message that the status coroutine in the effect wrote last.
            Text(
                text = statusText,
                color = Color.White.copy(alpha = 0.5f),
                fontSize = 10.sp,
                letterSpacing = 2.sp
            )
            Spacer(modifier = Modifier.height(15.dp))
            // A faint 220 dp by 1 dp track. With TopStart alignment, the inner fill grows from the
            // left edge.
            Box(
                modifier = Modifier
                    .width(220.dp)
                    .height(1.dp) // İnce çizgi
                    .background(Color.White.copy(alpha = 0.1f)),
                contentAlignment = Alignment.TopStart
            ) {
                // The fill takes that fraction of the 220 dp track, so 0.5 gives 110 dp.
                Box(
                    modifier = Modifier
                        .fillMaxHeight()
                        .fillMaxWidth(loadingProgress.value)
                        .background(Color(0xFFC5A059))
                )
            }
        }
    }
}

/**
 * Writes five status messages into the caller's state at 500, 1000, 1500, 2000 and 2300 ms after
 * the call. Each write comes after its delay, so the value passed in stays unchanged for the first
 * 500 ms. If the caller's coroutine is cancelled during a delay, the remaining messages are never
 * written.
 */
suspend fun runSplashStatusSequence(statusText: MutableState<String>) {
        delay(500)
        statusText.value = "GÜVENLİ BAĞLANTI KURULUYOR..."
        delay(500)
        statusText.value = "SİNEMA VERİ TABANI EŞLENİYOR..."
        delay(500)
        statusText.value = "PREMIUM MODÜLLER YÜKLENİYOR..."
        delay(500)
        statusText.value = "DONANIM HIZLANDIRMA AKTİF..."
        // The last gap is 300 ms rather than 500, so the final message lands at 2300 ms instead of
        // 2500.
        delay(300)
        statusText.value = "HAZIR. İYİ SEYİRLER..."
}
