/*
 * Shows live matches with a cache-first load. The list starts from DataCache, and a one-time
 * effect fetches the live list; on success it replaces both the screen's list and the cache. The
 * spinner and error text appear only when nothing cached is shown. Each row is a focusable card; a
 * click resolves its play URL into a stream URL and an iframe flag and passes them, with source,
 * title and fallbacks, to onPlay.
 */
package com.bratenex.ui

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
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import com.bratenex.data.DataCache
import com.bratenex.data.FallbackSource
import com.bratenex.data.Movie
import com.bratenex.data.NetworkModule
import com.bratenex.ui.theme.CardDarkSurface
import com.bratenex.ui.theme.DeepBlack
import com.bratenex.ui.theme.TextWhite

/**
 * The live matches of api.php?action=live_matches. Cached matches show at once and the list is
 * refreshed from the network; a click opens the player with the match's resolved URL.
 */
@Composable
fun LiveMatchesScreen(
    onBack: () -> Unit,
    onPlay: (url: String, source: String, isIframe: Boolean, title: String, fallbacks: List<FallbackSource>?) -> Unit
) {
    // Seeded from the cache, so a return visit shows the last fetched matches before the request
    // finishes. Without a cache the list starts empty.
    var matches by remember { mutableStateOf(DataCache.getMatches() ?: emptyList()) }
    // The spinner appears only when the cache had nothing. With cached matches, the refresh runs
    // without a spinner.
    var isLoading by remember { mutableStateOf(matches.isEmpty()) }
    var errorMsg by remember { mutableStateOf<String?>(null) }

    // Keyed on Unit, so there is one fetch each time the screen enters composition.
    LaunchedEffect(Unit) {
        try {
            val response = NetworkModule.apiService.getFromUrl("api.php?action=live_matches")
            // Needs both a success status and non-null data. Otherwise the current list and the
            // cache stay untouched.
            if (response.status == "success" && response.data != null) {
                matches = response.data
                DataCache.setMatches(response.data)
            } else if (matches.isEmpty()) {
                errorMsg = response.message ?: "Maçlar yüklenemedi"
            }
        } catch (e: Exception) {
            // Same rule for thrown exceptions: the message appears only over an empty list.
            if (matches.isEmpty()) errorMsg = "Hata: ${e.message}"
        } finally {
            // Runs on every outcome, so the spinner ends however the request finishes.
            isLoading = false
        }
    }

    Scaffold(containerColor = DeepBlack) { innerPadding ->
        Column(modifier = Modifier.fillMaxSize().padding(innerPadding)) {
            Row(modifier = Modifier.fillMaxWidth().padding(16.dp), verticalAlignment = Alignment.CenterVertically) {
                // onFocusChanged sits before clickable in the chain, so it observes the focus that
                // clickable makes available and drives the highlight below.
                var isBackFocused by remember { mutableStateOf(false) }
                Box(
                    modifier = Modifier
                        .onFocusChanged { isBackFocused = it.isFocused }
                        .clip(RoundedCornerShape(8.dp))
                        .background(if (isBackFocused) Color(0xFFC5A059) else Color.White.copy(alpha = 0.1f))
                        .clickable { onBack() }
                        .padding(8.dp)
                ) {
                    Text("❮", color = if (isBackFocused) Color.Black else TextWhite, fontSize = 24.sp, fontWeight = FontWeight.Bold)
                }
                Spacer(modifier = Modifier.width(8.dp))
                Text("Canlı Maçlar", color = TextWhite, fontSize = 20.sp, fontWeight = FontWeight.Bold)
            }

            // Order of precedence: spinner, then error text, then the empty text, then the list.
            when {
                isLoading -> Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                    CircularProgressIndicator(color = NeonRed)
                }
                // errorMsg is set only while matches is empty, and matches changes only on
                // success, so this branch never hides a list.
                errorMsg != null -> Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                    Text(errorMsg!!, color = Color.Red, fontSize = 16.sp)
                }
                matches.isEmpty() -> Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                    Text("Şu anda canlı maç yok", color = Color.Gray, fontSize = 16.sp)
                }
                else -> LazyColumn(
                    modifier = Modifier.fillMaxSize().padding(horizontal = 16.dp),
                    verticalArrangement = Arrangement.spacedBy(10.dp)
                ) {
                    items(matches) { match ->
                        LiveMatchCard(match) {
                            // resolveStreamUrl supplies the URL to play and whether it needs the
                            // web view. A blank title falls back to the match text, and a null
                            // source becomes an empty string.
                            val (url, isIframe) = resolveStreamUrl(match.playUrl)
                            onPlay(url, match.source ?: "", isIframe, match.title.ifBlank { match.match ?: "" }, match.fallbacks)
                        }
                    }
                }
            }
        }
    }
}

/** One match: logo, title (or the match text), league and time, and a live mark when live. */
@Composable
private fun LiveMatchCard(match: Movie, onClick: () -> Unit) {
    var isFocused by remember { mutableStateOf(false) }
    // Clipping comes before background and border, so both follow the 12dp corners. The border
    // width drops to 0dp when unfocused rather than the modifier being removed.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .onFocusChanged { isFocused = it.isFocused }
            .clip(RoundedCornerShape(12.dp))
            .background(CardDarkSurface)
            .border(if (isFocused) 2.dp else 0.dp, Color(0xFFC5A059), RoundedCornerShape(12.dp))
            .clickable { onClick() }
            .padding(12.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Fit keeps the whole logo visible inside the 48dp square, leaving empty space rather than
        // cropping.
        AsyncImage(
            model = match.displayImage,
            contentDescription = null,
            contentScale = ContentScale.Fit,
            modifier = Modifier.size(48.dp).clip(RoundedCornerShape(8.dp))
        )
        Spacer(modifier = Modifier.width(12.dp))
        Column(modifier = Modifier.weight(1f)) {
            Text(match.title.ifBlank { match.match ?: "" }, color = TextWhite, fontSize = 16.sp, fontWeight = FontWeight.Bold, maxLines = 2)
            // Drops null and blank parts before joining. League Süper Lig with an empty time gives
            // just Süper Lig, and both missing give an empty line.
            Text(listOfNotNull(match.league, match.time).filter { it.isNotBlank() }.joinToString(" • "), color = Color.Gray, fontSize = 13.sp, maxLines = 1)
        }
        // The badge is drawn only for live matches; other rows end with the text column.
        if (match.isLive) {
            Text(
                "CANLI",
                color = TextWhite,
                fontSize = 12.sp,
                fontWeight = FontWeight.Bold,
                modifier = Modifier.clip(RoundedCornerShape(6.dp)).background(NeonRed).padding(horizontal = 8.dp, vertical = 4.dp)
            )
        }
    }
}
