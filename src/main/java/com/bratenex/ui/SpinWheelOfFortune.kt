/*
 * Runs one spin of a category wheel and then opens a movie picked from the sector it lands on.
 * spinWheelOfFortune animates the shared Animatable, maps the final angle to an entry of items,
 * and reports progress through the caller's MutableState holders so the UI can follow. The chosen
 * entry drives a search through NetworkModule.apiService. The "Sana Özel" entry first searches on
 * a word from a random watch-history title, then falls back to a random fixed category. A found
 * movie goes to playMovie, which dismisses the wheel and routes to the episode screen or the
 * player, using playResolvedUrl when the play-URL lookup gives nothing usable.
 */
package com.bratenex.ui

import android.content.Context
import android.net.Uri
import android.widget.Toast
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.CubicBezierEasing
import androidx.compose.animation.core.tween
import androidx.compose.runtime.MutableState
import com.bratenex.data.Movie
import com.bratenex.data.NetworkModule
import com.bratenex.data.PreferencesManager
import java.util.concurrent.CancellationException
import kotlinx.coroutines.delay

suspend fun spinWheelOfFortune(
    rotationAnim: Animatable<Float, AnimationVector1D>,
    items: List<String>,
    prefManager: PreferencesManager,
    onDismiss: () -> Unit,
    onNavigateToEpisodes: ((String, String, String) -> Unit)?,
    onNavigateToPlayer: (streamUrl: String, source: String, isIframe: Boolean, headers: Map<String, String>?, isM3u8: Boolean, title: String) -> Unit,
    context: Context,
    isSpinning: MutableState<Boolean>,
    resultText: MutableState<String?>,
    isLoadingMovie: MutableState<Boolean>
) {
    isSpinning.value = true
    resultText.value = null

    val startRotation = rotationAnim.value
    val normalized = startRotation % 360f
    // Folding the angle into one turn stops the value growing across spins, and the wheel looks
    // the same, so there is no visible jump. For example, a start of 700 snaps to 340.
    rotationAnim.snapTo(normalized)

    val spins = 6 * 360
    val randomOffset = (0..360).random()
    // The target is six full turns plus 0 to 360 degrees past the folded start, so a start of 340
    // ends between 2500 and 2860.
    val targetRotation = rotationAnim.value + spins + randomOffset

    rotationAnim.animateTo(
        targetValue = targetRotation,
        animationSpec = tween(
            durationMillis = 4000,
            easing = CubicBezierEasing(0.2f, 0.8f, 0.2f, 1f)
        )
    )

    // Leaves a short pause after the wheel stops, before the result is computed and shown.
    delay(400)
    val finalAngle = rotationAnim.value % 360f
    // Adding 360 before the second modulo turns a negative remainder into a positive angle, so -30
    // becomes 330.
    val normalizedAngle = (finalAngle + 360f) % 360f
    val sectorAngle = 360f / items.size
    val pointerAngle = (360f - normalizedAngle) % 360f
    // The pointer reads the sector opposite to the rotation. With 8 items each sector is 45
    // degrees; a final angle of 340 gives pointerAngle 20, so index 0. items must not be empty.
    val index = (pointerAngle / sectorAngle).toInt() % items.size
    
    val selectedItem = items[index]
    resultText.value = if (selectedItem == "Sana Özel") "Sana Özel 🎁" else selectedItem

    isLoadingMovie.value = true

    try {
        if (selectedItem == "Sana Özel") {
            var movieToPlay: Movie? = null

            val history = prefManager.getWatchHistory()
            if (history.isNotEmpty()) {
                val lastWatched = history.random()
                // Uses the first word longer than three characters, so "The Matrix" searches for
                // "Matrix". Otherwise it uses the first token.
                val firstWord = lastWatched.title.split(" ").firstOrNull { it.length > 3 } 
                    ?: lastWatched.title.split(" ").firstOrNull() 
                    ?: lastWatched.title
                
                val encodedQuery = Uri.encode(firstWord)
                val url = "api.php?action=search&query=$encodedQuery&api_key=YOUR_API_KEY"
                val response = NetworkModule.apiService.getFromUrl(url)
                // A result counts only with status "success" and a non-null, non-empty data list.
                // Any other response leaves movieToPlay null for the fallback.
                if (response.status == "success" && !response.data.isNullOrEmpty()) {
                    movieToPlay = response.data.random()
                }
            }

            // Nothing matched the watch history: pick a random popular category instead
            if (movieToPlay == null) {
                val fallbackCategories = listOf("Aksiyon", "Macera", "Bilim Kurgu", "Korku", "Dram")
                val fallbackCategory = fallbackCategories.random()
                val fallbackUrl = "api.php?action=search&category=${Uri.encode(fallbackCategory)}&api_key=YOUR_API_KEY"
                val fallbackResponse = NetworkModule.apiService.getFromUrl(fallbackUrl)
                if (fallbackResponse.status == "success" && !fallbackResponse.data.isNullOrEmpty()) {
                    movieToPlay = fallbackResponse.data.random()
                }
            }

            // The loading flag is cleared before either outcome is shown.
            isLoadingMovie.value = false
            if (movieToPlay == null) {
                resultText.value = "Film bulunamadı 😔"
                Toast.makeText(context, "Film bulunamadı, tekrar deneyin.", Toast.LENGTH_SHORT).show()
            } else {
                resultText.value = "🎬 ${movieToPlay.title}"
                // Keeps the chosen title on screen for a moment before navigating away.
                delay(1200)
                playMovie(movieToPlay, onDismiss, onNavigateToEpisodes, onNavigateToPlayer)
            }
        } else {
            val url = "api.php?action=search&category=${Uri.encode(selectedItem)}&api_key=YOUR_API_KEY"
            val response = NetworkModule.apiService.getFromUrl(url)
            isLoadingMovie.value = false
            if (response.status == "success" && !response.data.isNullOrEmpty()) {
                val chosen = response.data.random()
                resultText.value = "🎬 ${chosen.title}"
                delay(1200)
                playMovie(chosen, onDismiss, onNavigateToEpisodes, onNavigateToPlayer)
            } else {
                resultText.value = "Bu kategoride film bulunamadı 😔"
                Toast.makeText(context, "Bu kategoride film bulunamadı.", Toast.LENGTH_SHORT).show()
            }
        }
    } catch (e: Exception) {
        // Coroutine cancellation is rethrown, so it is not reported to the user as a connection
        // error.
        if (e is CancellationException) throw e
        isLoadingMovie.value = false
        resultText.value = "Bağlantı hatası 😔"
        Toast.makeText(context, "Bağlantı hatası, tekrar deneyin.", Toast.LENGTH_SHORT).show()
    }
    // Runs after success and after a handled error alike.
    isSpinning.value = false
}

private suspend fun playMovie(
    movie: Movie,
    onDismiss: () -> Unit,
    onNavigateToEpisodes: ((String, String, String) -> Unit)?,
    onNavigateToPlayer: (streamUrl: String, source: String, isIframe: Boolean, headers: Map<String, String>?, isM3u8: Boolean, title: String) -> Unit
) {
    // The wheel is dismissed before any routing, including the fallback paths.
    onDismiss()
    val rawUrl = movie.playUrl
    // Series and episode-list URLs go to the episode screen when that callback exists. Otherwise
    // they go straight to the player via the raw URL.
    if (movie.type == "series" || rawUrl.contains("episodes.php")) {
        if (onNavigateToEpisodes != null) {
            onNavigateToEpisodes(rawUrl, movie.source ?: "", movie.title)
        } else {
            playResolvedUrl(rawUrl, movie, onNavigateToPlayer)
        }
    } else {
        try {
            val source = movie.source ?: ""
            // Resolves the raw play URL on the server. A missing body, an empty streamUrl or any
            // thrown error falls back to playResolvedUrl.
            val resolved = NetworkModule.apiService.getPlayUrl(source = source, url = rawUrl)
            val body = resolved.data
            if (body != null && body.streamUrl.isNotEmpty()) {
                val directToPlay = body.type == "iframe"
                // An explicit isM3u8 from the response wins. Only when it is null does the type
                // "m3u8" decide.
                val isM3u8Flag = body.isM3u8 ?: (body.type == "m3u8")
                val isIframeEff = chooseIsIframeForPlay(body.streamUrl, body.type, body.isM3u8, directToPlay)
                onNavigateToPlayer(body.streamUrl, source, isIframeEff, body.headers, isM3u8Flag, movie.title)
            } else {
                playResolvedUrl(rawUrl, movie, onNavigateToPlayer)
            }
        } catch (e: Exception) {
            playResolvedUrl(rawUrl, movie, onNavigateToPlayer)
        }
    }
}

/**
 * Fallback route that derives the stream URL and iframe flag locally from the raw URL. It passes
 * no headers and always sets isM3u8 to false.
 */
private fun playResolvedUrl(
    rawUrl: String,
    movie: Movie,
    onNavigateToPlayer: (streamUrl: String, source: String, isIframe: Boolean, headers: Map<String, String>?, isM3u8: Boolean, title: String) -> Unit
) {
    val (url, isIframeFallback) = resolveStreamUrl(rawUrl)
    onNavigateToPlayer(url, movie.source ?: "", isIframeFallback, null, false, movie.title)
}
