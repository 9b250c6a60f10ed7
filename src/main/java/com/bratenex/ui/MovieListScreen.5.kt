package com.bratenex.ui

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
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
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import coil.decode.SvgDecoder
import coil.request.ImageRequest
import com.bratenex.data.Movie
import kotlinx.coroutines.launch

/**
 * Draws one list entry, either as a live channel row or as a poster card, and starts playback when
 * it is clicked. Depending on what onPlayClick reports, this leads to the player, the playlist
 * player or a source picker.
 */
@Composable
fun MovieListCard(
    movie: Movie,
    isLive: Boolean,
    isTv: Boolean,
    allMovies: List<Movie>? = null,
    movieIndex: Int = -1,
    onNavigateToPlayer: (String, String, Boolean, Map<String, String>, Boolean, String) -> Unit,
    onNavigateToEpisodes: (String, String, String) -> Unit,
    scope: kotlinx.coroutines.CoroutineScope,
    onNavigateToPlayerWithPlaylist: ((String, String, Boolean, Map<String, String>, Boolean, String, List<Movie>?, Int) -> Unit)? = null
) {
    val context = androidx.compose.ui.platform.LocalContext.current
    // These states are kept with remember, so they belong to this card's composition and reset
    // when the card leaves composition.
    var isLoadingPlay by remember { mutableStateOf(false) }
    var errorMsg by remember { mutableStateOf<String?>(null) }
    var isFocused by remember { mutableStateOf(false) }
    var showSourceSelector by remember { mutableStateOf(false) }
    var availableSources by remember { mutableStateOf<List<com.bratenex.data.VideoSourceItem>>(emptyList()) }

    // Slightly enlarge the focused card; no animation on TV
    val focusScale by animateFloatAsState(
        targetValue = if (isFocused) if (isTv) 1.03f else 1.05f else 1.0f,
        animationSpec = tween(durationMillis = if (isTv) 0 else 100),
        label = "cardScale"
    )

    // Live channels use a short horizontal row; everything else uses a taller poster card.
    val cardHeight = if (isLive) 90.dp else 200.dp

    Box(
        modifier = Modifier
            .fillMaxWidth()
            .height(cardHeight)
            .graphicsLayer {
                // graphicsLayer scales only the drawing, not the measured size, so a focused card
                // grows over its neighbours without reflowing the list.
                scaleX = focusScale
                scaleY = focusScale
            }
            .onFocusChanged { isFocused = it.isFocused }
            .clip(RoundedCornerShape(12.dp))
            .background(Color(0xFF1A1A2E))
            .border(
                width = if (isFocused) 4.dp else 1.dp,
                color = if (isFocused) Color(0xFFC5A059) else Color.White.copy(alpha = 0.08f),
                shape = RoundedCornerShape(12.dp)
            )
            .clickable(enabled = !isLoadingPlay) {
                // The clickable is disabled while isLoadingPlay is true, so repeated presses
                // cannot start a second play request until the loading flag is cleared.
                onPlayClick(
                    context,
                    movie,
                    scope,
                    { isLoadingPlay = it },
                    { erMsg -> errorMsg = erMsg },
                    { sources -> 
                        availableSources = sources
                        showSourceSelector = true
                    },
                    { url, title, headers, pos ->
                        if (movie.movieUrls.contains(url) && onNavigateToPlayerWithPlaylist != null && allMovies != null) {
                            // pos comes from onPlayClick and is handed on unchanged as the
                            // playlist position; a null imdb becomes an empty string because the
                            // callback takes a non-null String.
                            onNavigateToPlayerWithPlaylist(url, title, isLive, headers, false, movie.imdb ?: "", allMovies, pos)
                        } else {
                            onNavigateToPlayer(url, title, isLive, headers, false, movie.imdb ?: "")
                        }
                    }
                )
            },
        contentAlignment = Alignment.TopStart
    ) {
        if (isLive) {
            // Horizontal IPTV Channel Card Layout
            Row(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(horizontal = 12.dp, vertical = 8.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.Start
            ) {
                // Channel logo box
                Box(
                    modifier = Modifier
                        .size(if (isTv) 64.dp else 56.dp)
                        .clip(RoundedCornerShape(10.dp))
                        .background(Color.White.copy(alpha = 0.08f))
                        .padding(6.dp),
                    contentAlignment = Alignment.Center
                ) {
                    val displayImg = movie.displayImage
                    if (!displayImg.isNullOrEmpty()) {
                        // The SVG decoder is registered so that channel logos served as SVG still
                        // render; crossfade is turned off on TV, as is the focus animation.
                        AsyncImage(
                            model = ImageRequest.Builder(LocalContext.current)
                                .data(displayImg)
                                .decoderFactory(SvgDecoder.Factory())
                                .crossfade(!isTv)
                                .build(),
                            contentDescription = movie.title,
                            modifier = Modifier.fillMaxSize(),
                            contentScale = ContentScale.Fit
                        )
                    } else {
                        // This placeholder is used when displayImage is null or empty, so the logo
                        // box never renders empty.
                        Text(
                            text = "📺",
                            fontSize = 26.sp
                        )
                    }
                }
                
                Spacer(modifier = Modifier.width(12.dp))
                
                // Channel texts
                Column(
                    modifier = Modifier.weight(1f),
                    verticalArrangement = Arrangement.Center,
                    horizontalAlignment = Alignment.Start
                ) {
                    Text(
                        text = movie.title,
                        color = if (isFocused) Color(0xFFFFD700) else Color.White,
                        fontSize = if (isTv) 15.sp else 14.sp,
                        fontWeight = FontWeight.Bold,
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 1
                    )
                    Spacer(modifier = Modifier.height(4.dp))
                    // The badge label falls back from category to source to the fixed "Canlı TV"
                    // text, so it is never empty.
                    Row(
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.Start
                    ) {
                        // Category badge
                        val srcLabel = movie.category ?: movie.source ?: "Canlı TV"
                        Box(
                            modifier = Modifier
                                .clip(RoundedCornerShape(4.dp))
                                .background(Color(0xFF3B82F6).copy(alpha = 0.2f))
                                .padding(horizontal = 6.dp, vertical = 2.dp)
                        ) {
                            Text(
                                text = srcLabel.uppercase(),
                                color = Color(0xFF60A5FA),
                                fontSize = 10.sp,
                                fontWeight = FontWeight.SemiBold
                            )
                        }
                        Spacer(modifier = Modifier.width(6.dp))
                        // Live indicator
                        Box(
                            modifier = Modifier
                                .clip(RoundedCornerShape(4.dp))
                                .background(Color(0xFFDC2626).copy(alpha = 0.9f))
                                .padding(horizontal = 6.dp, vertical = 2.dp)
                        ) {
                            Text(
                                text = "● CANLI",
                                color = Color.White,
                                fontSize = 9.sp,
                                fontWeight = FontWeight.Bold
                            )
                        }
                    }
                }
            }
        } else {
            // Vertical Poster Card Layout
            if (!movie.image.isNullOrEmpty()) {
                // If normalizePosterUrl returns null, the raw image value is loaded instead. The
                // 300x400 request size caps the decoded bitmap rather than decoding the full-size
                // poster for every card.
                AsyncImage(
                    model = ImageRequest.Builder(LocalContext.current)
                        .data(normalizePosterUrl(movie.image) ?: movie.image)
                        .crossfade(!isTv)
                        .size(300, 400)
                        .build(),
                    contentDescription = movie.title,
                    modifier = Modifier.fillMaxSize(),
                    contentScale = ContentScale.Crop
                )
                // Darken the lower part of the poster so the texts stay readable
                Box(
                    modifier = Modifier
                        .fillMaxSize()
                        .background(
                            Brush.verticalGradient(
                                colors = listOf(Color.Transparent, Color.Black.copy(alpha = 0.85f)),
                                startY = 80f
                            )
                        )
                )
            }

            // The poster texts are hidden while loading or when an error is shown, so they never
            // sit under the loading dialog or the dark error overlay.
            if (!isLoadingPlay && errorMsg == null) {
                Column(
                    modifier = Modifier
                        .align(Alignment.BottomStart)
                        .padding(8.dp),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start
                ) {
                    Row(
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.Start
                    ) {
                        // IMDb rating
                        if (!movie.imdb.isNullOrBlank() && movie.imdb != "-" && movie.imdb != "0.0") {
                            // A rating of "-" or "0.0" is treated the same as a missing one and is
                            // not shown.
                            Text(
                                text = "⭐ ${movie.imdb}",
                                color = Color(0xFFC5A059),
                                fontSize = 10.sp,
                                fontWeight = FontWeight.Bold
                            )
                            Spacer(modifier = Modifier.width(6.dp))
                        }
                        // Source count badge
                        if (movie.sourceCount != null && movie.sourceCount!! > 1) {
                            // The source count is shown only when there is more than one source; a
                            // count of 1 or null shows nothing.
                            Text(
                                text = "🔗 ${movie.sourceCount} Kaynak",
                                color = Color(0xFF3B82F6),
                                fontSize = 10.sp,
                                fontWeight = FontWeight.Bold
                            )
                        }
                    }
                    // Movie metadata info
                    Text(
                        text = movie.title,
                        color = Color.White,
                        fontSize = 12.sp,
                        fontWeight = FontWeight.SemiBold,
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 2
                    )
                    if (!movie.year.isNullOrBlank()) {
                        Text(
                            text = movie.year,
                            color = Color.White.copy(alpha = 0.6f),
                            fontSize = 10.sp
                        )
                    }
                    if (!movie.source.isNullOrBlank()) {
                        Text(
                            text = movie.source,
                            color = Color(0xFFC5A059).copy(alpha = 0.8f),
                            fontSize = 10.sp,
                            fontWeight = FontWeight.Bold
                        )
                    }
                }
            }
        }

        // Loading dialog
        if (isLoadingPlay) {
            // Dismissing the dialog clears isLoadingPlay, which also re-enables the card's click
            // handler.
            PlayLoadingDialog(movie.title) { isLoadingPlay = false }
        }

        // Error overlay
        if (errorMsg != null) {
            // The overlay fills the whole card and stays for as long as errorMsg is non-null.
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .background(Color.Black.copy(alpha = 0.8f))
                    .padding(4.dp),
                contentAlignment = Alignment.Center
            ) {
                Text(
                    text = errorMsg!!,
                    color = Color.Red,
                    fontSize = 11.sp,
                    textAlign = TextAlign.Center
                )
            }
        }

        // Both conditions are needed: if onPlayClick reports an empty source list, the flag stays
        // true but no dialog is drawn.
        if (showSourceSelector && availableSources.isNotEmpty()) {
            SourceSelectorDialog(
                movieTitle = movie.title,
                sources = availableSources,
                isTv = isTv,
                onSourceSelected = { source ->
                    showSourceSelector = false
                    scope.launch {
                        // Source-selector playback always starts as non-live, with no extra
                        // headers.
                        onNavigateToPlayer(source.url, source.name, false, emptyMap(), false, movie.title)
                    }
                },
                onDismiss = {
                    showSourceSelector = false
                }
            )
        }
    }
}
