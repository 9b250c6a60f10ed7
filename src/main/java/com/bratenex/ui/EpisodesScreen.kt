/*
 * Shows the episode list for one content url and opens the player for a chosen episode. On entry,
 * a copy cached in DataCache under the url is shown at once if there is one. The list is then
 * refreshed from NetworkModule.apiService.getEpisodes, and a good reply is written back to the
 * cache. Seasons are shown as tabs only when there is more than one. A tap on an episode starts a
 * coroutine that tries getPlayUrl, then the "ask_vid" action, then the raw episode url, and hands
 * the result to onNavigateToPlayer while PlayLoadingDialog covers the list. EpisodeCard draws each
 * row and grows it slightly when it has D-pad or keyboard focus.
 */
package com.bratenex.ui

import androidx.compose.animation.core.Spring
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.spring
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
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
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.bratenex.data.DataCache
import com.bratenex.data.Episode
import com.bratenex.data.EpisodesData
import com.bratenex.data.NetworkModule
import com.bratenex.utils.rememberIsTv
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * The 0xFF prefix makes each colour fully opaque. NeonRed is internal so other files in the module
 * can share it; the other two colours are private to this file.
 */
private val DeepBlack = Color(0xFF0F0F1E)
internal val NeonRed = Color(0xFFE50914)
private val DarkPurple = Color(0xFF1E1B4B)

/**
 * onNavigateToPlayer takes eight arguments in this order: the url to play, the source (null
 * becomes ""), a flag, the current season's episode list, the episode's index in that list, a
 * header map, a second flag and the episode title.
 */
@Composable
fun EpisodesScreen(
    url: String,
    source: String?,
    title: String,
    onNavigateToPlayer: (String, String, Boolean, List<Episode>, Int, Map<String, String>, Boolean, String) -> Unit,
    onBack: () -> Unit
) {
    // The scope belongs to this composition, so a resolve coroutine is cancelled when the screen
    // leaves composition as well as by the dialog's cancel.
    val scope = rememberCoroutineScope()
    // Starts as true so the spinner shows on the first frame, before the effect below has read the
    // cache.
    var isLoading by remember { mutableStateOf(true) }
    var errorMsg by remember { mutableStateOf<String?>(null) }
    var episodesData by remember { mutableStateOf<EpisodesData?>(null) }
    // Holds a key of episodesData.seasons. The key picks which episode list is drawn, and null
    // means no list.
    var selectedSeason by remember { mutableStateOf<String?>(null) }
    var isResolvingUrl by remember { mutableStateOf(false) }
    var resolvingEpisodeTitle by remember { mutableStateOf<String?>(null) }
    // Keeps only the most recent resolve coroutine. Each tap overwrites it, so the dialog's cancel
    // reaches only the latest request.
    var resolveJob by remember { mutableStateOf<Job?>(null) }

    // Keyed on url, so the load runs once per url. A new url cancels the running load and starts
    // it again.
    LaunchedEffect(url) {
        try {
            // CACHE CHECK
            val cachedData = DataCache.getEpisodeCache()[url]
            // On a cache hit the spinner is cleared at once, but the network request below still
            // runs and can replace the shown data.
            if (cachedData != null) {
                episodesData = cachedData
                // Takes the first key in the map's own order, which can differ from the sorted
                // order used for the tabs further down.
                selectedSeason = cachedData.seasons?.keys?.firstOrNull()
                isLoading = false
            } else {
                isLoading = true
            }
            // Arka planda güncelle
            val response = NetworkModule.apiService.getEpisodes(url = url, source = source ?: "")
            // The status must be exactly "success" and data must be non-null. Anything else goes
            // to the error branch.
            if (response.status == "success" && response.data != null) {
                episodesData = response.data
                // A successful refresh replaces the shown data. The season the user picked from
                // the cached copy stays selected while the new data still has it; otherwise the
                // first season key of the new data is selected.
                selectedSeason = selectedSeason?.takeIf { response.data.seasons?.containsKey(it) == true } ?: response.data.seasons?.keys?.firstOrNull()
                // The cache is keyed by the same url, so the next visit to this url starts from
                // this copy.
                DataCache.getEpisodeCache()[url] = response.data
            } else {
                // An error is recorded even when cached data is on screen. The error text shows
                // only when there is no data, so the cached list then stays.
                errorMsg = response.message ?: "Bölümler yüklenemedi"
            }
        } catch (e: Exception) {
            // Any exception, such as a network failure, is stored as "Hata: " plus its message.
            // With no data held, that text replaces the list.
            errorMsg = "Hata: ${e.message}"
        } finally {
            // Runs on every path, so the spinner never stays up after the request ends, whether it
            // succeeded or failed.
            isLoading = false
        }
    }

    val context = LocalContext.current
    // On TV the horizontal padding grows from 16 to 28 dp here and in the season tabs and the
    // episode list.
    val isTv = rememberIsTv()
    Scaffold(
        containerColor = DeepBlack
    ) { innerPadding ->
        Column(modifier = Modifier.fillMaxSize().padding(innerPadding).background(DeepBlack)) {
            // HEADER
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = if (isTv) 28.dp else 16.dp, vertical = if (isTv) 16.dp else 12.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // Geri Butonu
                var isBackFocused by remember { mutableStateOf(false) }
                // Back button. Focus turns it gold with a 2 dp white border so D-pad focus can be
                // seen. onFocusChanged sits before clickable so it sees the focus of the
                // clickable's focus target.
                Box(
                    modifier = Modifier
                        .onFocusChanged { isBackFocused = it.isFocused }
                        .clip(RoundedCornerShape(8.dp))
                        .background(if (isBackFocused) Color(0xFFC5A059) else Color.White.copy(alpha = 0.1f))
                        .border(if(isBackFocused) 2.dp else 0.dp, Color.White, RoundedCornerShape(8.dp))
                        .clickable { onBack() }
                        .padding(8.dp)
                ) {
                    // The arrow turns black on focus to stay readable on the gold background.
                    Text("❮", color = if (isBackFocused) Color.Black else Color.White, fontSize = 24.sp, fontWeight = FontWeight.Bold)
                }
                Spacer(modifier = Modifier.width(8.dp))
                
                Column {
                    // Limited to one line, so a long title is cut off there.
                    Text(
                        text = title,
                        color = Color.White,
                        fontSize = 20.sp,
                        fontWeight = FontWeight.Bold,
                        maxLines = 1
                    )
                    Text(
                        text = "Bölüm Listesi",
                        color = Color.Gray,
                        fontSize = 14.sp
                    )
                }
            }

            // Order of precedence: spinner, then error text when no data is held, then the season
            // and episode list. When seasons is null, only the header is drawn.
            if (isLoading) {
                // Fills the rest of the column under the header, centring the spinner.
                Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                    CircularProgressIndicator(color = NeonRed)
                }
            } else if (errorMsg != null && episodesData == null) {
                Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                    // The branch condition ensures errorMsg is non-null here.
                    Text(errorMsg!!, color = Color.Red, fontSize = 16.sp)
                }
            } else if (episodesData?.seasons != null) {
                // Numeric keys are compared as numbers, so "2" comes before "10". Other keys follow
                // them, compared as strings.
                val seasons = episodesData!!.seasons!!.keys.toList().sortedWith(compareBy<String>({ it.toIntOrNull() ?: Int.MAX_VALUE }, { it }))
                
                // Sezon Sekmeleri (Varsa)
                if (seasons.size > 1) {
                    // With a single season no tab row is drawn, but selectedSeason still picks
                    // that season's episodes.
                    LazyRow(
                        modifier = Modifier.fillMaxWidth(),
                        contentPadding = PaddingValues(horizontal = if (isTv) 28.dp else 16.dp, vertical = 8.dp),
                        horizontalArrangement = Arrangement.spacedBy(10.dp)
                    ) {
                        // No item key is given, so each chip's remembered focus and scale state
                        // follows its position in the sorted list.
                        items(seasons) { season ->
                            val isSelected = selectedSeason == season
                            // Per chip, so only the focused chip zooms.
                            var isFocused by remember { mutableStateOf(false) }
                            
                            // The medium-bouncy spring overshoots a little past 1.15 before it
                            // settles, which gives the zoom a bounce.
                            val scale by animateFloatAsState(
                                targetValue = if (isFocused) 1.15f else 1.0f, // ZOOM EFEKTİ
                                animationSpec = spring(dampingRatio =Spring.DampingRatioMediumBouncy, stiffness = Spring.StiffnessMedium),
                                label = "SeasonScale"
                            )

                            // graphicsLayer scales only the drawing, not the measured size. A
                            // focused chip therefore grows into the 10 dp gaps without moving its
                            // neighbours.
                            Box(
                                modifier = Modifier
                                    .graphicsLayer {
                                        // Scales from the chip's centre, the default pivot of
                                        // graphicsLayer.
                                        scaleX = scale
                                        scaleY = scale
                                    }
                                    .height(48.dp)
                                    .onFocusChanged { isFocused = it.isFocused }
                                    .clip(RoundedCornerShape(24.dp))
                                    .background(if (isSelected) NeonRed else Color.White.copy(alpha = .1f))
                                    .border(if (isFocused) 2.dp else 0.dp, Color.White, RoundedCornerShape(24.dp))
                                    .clickable { selectedSeason = season }
                                    .padding(horizontal = 24.dp),
                                contentAlignment = Alignment.Center
                            ) {
                                // A key of "2" is shown as "2. Sezon". A non-numeric key is shown
                                // as it stands, followed by ". Sezon".
                                Text(
                                    text = "$season. Sezon",
                                    color = if (isSelected) Color.White else Color.Gray,
                                    fontSize = 16.sp,
                                    fontWeight = if (isSelected) FontWeight.Bold else FontWeight.Normal
                                )
                            }
                        }
                    }
                }
                
                // Bölüm Listesi
                val currentEpisodes = episodesData!!.seasons!![selectedSeason] ?: emptyList()
                
                // The list and the loading dialog share this Box, so the dialog is drawn over the
                // list, anchored top-start.
                Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
                    LazyColumn(
                        modifier = Modifier.fillMaxSize().padding(horizontal = if (isTv) 28.dp else 16.dp, vertical = 8.dp),
                        verticalArrangement = Arrangement.spacedBy(10.dp)
                    ) {
                        // Each tap launches a new coroutine. Earlier ones keep running, but
                        // resolveJob points only at the latest.
                        items(currentEpisodes) { episode ->
                            EpisodeCard(
                                episode = episode,
                                onClick = {
                                    resolveJob = scope.launch {
                                        // The title is taken from title, then name, then the fixed
                                        // "Bölüm". The same text goes to the dialog and to the
                                        // player.
                                        val epTitle = episode.title ?: episode.name ?: "Bölüm"
                                        resolvingEpisodeTitle = epTitle
                                        // Both values are set before the first request, so the
                                        // dialog appears while it is in flight.
                                        isResolvingUrl = true
                                        try {
                                            // The first resolver counts as a success on status
                                            // "success" or on "true" in any letter case, and only
                                            // when streamUrl is non-null.
                                            val response = com.bratenex.data.NetworkModule.apiService.getPlayUrl(
                                                source = source ?: "",
                                                url = episode.url ?: ""
                                            )
                                                // Statuses such as "True" or "TRUE" also pass,
                                                // because of the lowercase check.
                                                if ((response.status == "success" || response.status?.lowercase() == "true") && response.data?.streamUrl != null) {
                                                    // A smart cast makes data and streamUrl non-null
                                                    // here, after the check above.
                                                    val resolvedUrl = response.data.streamUrl
                                                    
                                                    // indexOf returns -1 when the episode is not found.
                                                    // coerceAtLeast(0) below turns that into 0, so the
                                                    // player is never given a negative index.
                                                    val currentEpIndex = currentEpisodes.indexOf(episode)
                                                    
                                                    // This path passes true as the third argument. The
                                                    // ask_vid path below passes false there.
                                                    onNavigateToPlayer(
                                                        resolvedUrl, 
                                                        source ?: "", 
                                                        true, 
                                                        currentEpisodes,
                                                        currentEpIndex.coerceAtLeast(0),
                                                        response.data.headers ?: emptyMap(),
                                                        true,
                                                        epTitle
                                                    )
                                                    // Cleared only after onNavigateToPlayer returns, so
                                                    // the dialog stays up during the navigation call.
                                                    isResolvingUrl = false
                                                } else {
                                                    // ask-vid denemesi
                                                    val askResponse = com.bratenex.data.NetworkModule.apiService.getPlayUrl(
                                                        action = "ask_vid",
                                                        source = source ?: "",
                                                        url = episode.url ?: ""
                                                    )
                                                    // The second resolver is accepted only on an exact
                                                    // "success" status with a non-null streamUrl.
                                                    if (askResponse.status == "success" && askResponse.data?.streamUrl != null) {
                                                        // A smart cast from the check above makes streamUrl
                                                        // non-null.
                                                        val askResolvedUrl = askResponse.data.streamUrl
                                                        // The index is worked out again here, with the same
                                                        // -1 to 0 rule as the first path.
                                                        val currentEpIndex = currentEpisodes.indexOf(episode)
                                                        
                                                        // Headers come from the ask_vid reply. An absent map
                                                        // becomes empty.
                                                        onNavigateToPlayer(
                                                            askResolvedUrl, 
                                                            source ?: "", 
                                                            false, 
                                                            currentEpisodes,
                                                            currentEpIndex.coerceAtLeast(0),
                                                            askResponse.data.headers ?: emptyMap(),
                                                            true,
                                                            epTitle
                                                        )
                                                        // Hides the dialog once the ask_vid result has been
                                                        // handed on.
                                                        isResolvingUrl = false
                                                    } else {
                                                        // Fallback
                                                        // When neither resolver succeeds, the raw episode
                                                        // url is passed with index 0, no headers and the
                                                        // seventh argument false.
                                                        onNavigateToPlayer(episode.url ?: "", source ?: "", true, currentEpisodes, 0, emptyMap(), false, epTitle)
                                                        // Hides the dialog after the raw-url fallback has
                                                        // been handed on.
                                                        isResolvingUrl = false
                                                    }
                                                }
                                        } catch (e: Exception) {
                                            // A cancelled request (the dialog's cancel, or the
                                            // screen being left) opens no player.
                                            if (e is CancellationException) throw e
                                            // Fallback - direkt episode url'ini kullan
                                            // An exception from either resolver also falls back to
                                            // the raw url. This path keeps the real index, passes
                                            // false as the third argument and true as the seventh.
                                            val currentEpIndex = currentEpisodes.indexOf(episode)
                                            // Called from the catch block, so a failed request
                                            // still opens the player with the raw url.
                                            onNavigateToPlayer(
                                                episode.url ?: "", 
                                                source ?: "", 
                                                false, 
                                                currentEpisodes,
                                                currentEpIndex.coerceAtLeast(0),
                                                emptyMap(),
                                                true,
                                                epTitle
                                            )
                                            // Clears the dialog on the exception path as well.
                                            // Every path that does not end in cancellation leaves
                                            // isResolvingUrl false.
                                            isResolvingUrl = false
                                        }
                                    }
                                }
                            )
                        }
                    }
                    
                    // URL çözülürken yükleme penceresi
                    if (isResolvingUrl && resolvingEpisodeTitle != null) {
                        // Drawn over the episode list inside the same Box. The condition
                        // guarantees a non-null title. Cancelling hides the dialog and cancels the
                        // request, so no player opens afterwards.
                        PlayLoadingDialog(
                            movieTitle = resolvingEpisodeTitle!!,
                            onCancel = { isResolvingUrl = false; resolveJob?.cancel() }
                        )
                    }
                }
            }
        }
    }
}

/**
 * Draws one episode row. The row grows to 103% when focused, and the whole card is one click
 * target.
 */
@Composable
fun EpisodeCard(
    episode: Episode,
    onClick: () -> Unit
) {
    // Local focus state drives the scale, the gradient, the border and the text colours below.
    var isFocused by remember { mutableStateOf(false) }
    
    // No animation spec is given, so the default spring is used. The scale change is small enough
    // to stay inside the list's 10 dp spacing.
    val scale by animateFloatAsState(
        targetValue = if (isFocused) 1.03f else 1.0f, 
        label = ""
    )
    
    // graphicsLayer comes before clip, background and border, so the scale applies to the whole
    // drawn card, border included.
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .graphicsLayer {
                // Both axes take the same value, so the card keeps its proportions while it grows.
                scaleX = scale
                scaleY = scale
            }
            .onFocusChanged { isFocused = it.isFocused }
            .clip(RoundedCornerShape(12.dp))
            .background(
                brush = Brush.horizontalGradient(
                    colors = if (isFocused) 
                        listOf(NeonRed.copy(alpha = 0.2f), DarkPurple) 
                    else 
                        listOf(Color(0xFF1A1A2E), Color(0xFF16213E))
                )
            )
            .border(
                width = if (isFocused) 3.dp else 1.dp,
                color = if (isFocused) Color(0xFFC5A059) else Color.White.copy(alpha = 0.05f),
                shape = RoundedCornerShape(12.dp)
            )
            .clickable { onClick() }
            .padding(16.dp)
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.SpaceBetween
        ) {
            // weight(1f) lets the text column take all width left after the 40 dp play icon.
            // SpaceBetween then pushes the icon to the right edge.
            Column(modifier = Modifier.weight(1f)) {
                // Up to two lines of title. The name line below gives extra detail.
                Text(
                    text = episode.title,
                    color = Color.White,
                    fontSize = 16.sp,
                    fontWeight = FontWeight.Bold,
                    maxLines = 2
                )
                // The name is shown only when it is non-empty and differs from the title, so the
                // same text never appears twice.
                if (!episode.name.isNullOrEmpty() && episode.name != episode.title) {
                    Text(
                        text = episode.name,
                        color = if (isFocused) Color.White.copy(alpha = 0.7f) else Color.Gray,
                        fontSize = 14.sp,
                        maxLines = 1
                    )
                }
            }
            
            // Play Icon Container
            Box(
                modifier = Modifier
                    .size(40.dp)
                    .clip(RoundedCornerShape(20.dp))
                    .background(if (isFocused) NeonRed else NeonRed.copy(alpha = 0.1f)),
                contentAlignment = Alignment.Center
            ) {
                // The play glyph changes from red on a faint red circle to white on solid red when
                // the card is focused.
                Text("▶", color = if (isFocused) Color.White else NeonRed, fontSize = 16.sp, fontWeight = FontWeight.Bold)
            }
        }
    }
}
