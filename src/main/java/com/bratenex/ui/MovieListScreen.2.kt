package com.bratenex.ui

import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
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
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.itemsIndexed
import androidx.compose.foundation.lazy.grid.rememberLazyGridState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.bratenex.data.DataCache
import com.bratenex.data.Movie
import com.bratenex.data.PreferencesManager
import com.bratenex.utils.rememberIsTv
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

@Composable
fun MovieListScreen(
    title: String,
    action: String,
    onBack: () -> Unit,
    onNavigateToPlayer: (url: String, source: String, isMagnet: Boolean, externalSubs: Map<String, String>?, isLive: Boolean, title: String) -> Unit,
    onNavigateToEpisodes: (id: String, action: String, source: String) -> Unit,
    onNavigateToPlayerWithPlaylist: ((url: String, source: String, isMagnet: Boolean, externalSubs: Map<String, String>?, isLive: Boolean, title: String, playlist: List<Movie>, index: Int) -> Unit)? = null,
    autoPlayLastLiveTv: Boolean = false
) {
    val currentAction = remember(action) { mutableStateOf(action) }
    // Re-reads the cache whenever currentAction changes.
    val cachedMovies = remember(currentAction.value) {
        DataCache.movieCache.get(currentAction.value)
    }
    
    // These are remembered without a key, so only the first composition seeds them from the cache.
    // Later action changes refill them through the fetch effect. A cache hit starts with isLoading
    // false.
    val movies = remember { mutableStateOf(cachedMovies ?: emptyList<Movie>()) }
    val isLoading = remember { mutableStateOf(cachedMovies == null) }
    val isLoadingMore = remember { mutableStateOf(false) }
    val error = remember { mutableStateOf<String?>(null) }
    val maxCountdown = 45
    val countdown = remember { mutableStateOf(maxCountdown) }
    val currentPage = remember { mutableStateOf(1) }
    val isLastPage = remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()
    val context = LocalContext.current
    val isTv = rememberIsTv()
    val prefManager = remember { PreferencesManager(context) }
    
    // scraper.php actions are never live, even though they end in ".php". Example: "live_tv.php"
    // and "live_matches/tr" are live, "scraper.php?x=1" is not.
    val isLive = (action.endsWith(".php") || action.contains("live_tv") || action.contains("live_matches")) && !action.startsWith("scraper.php")

    // Load data on action change
    LaunchedEffect(action) {
        // Page and last-page state are reset before the first page of a new action is requested.
        currentAction.value = action
        currentPage.value = 1
        isLastPage.value = false
        fetchMovies(prefManager, action, currentAction, movies, isLoading, isLoadingMore, error, isLastPage, currentPage, page = 1)
    }

    // Auto-navigate to last played live TV channel
    LaunchedEffect(movies.value, autoPlayLastLiveTv) {
        // This re-runs on every list change. It navigates only when the saved URL matches an
        // item's playUrl and a playlist callback was given; otherwise nothing happens.
        if (autoPlayLastLiveTv && movies.value.isNotEmpty() && isLive) {
            val lastUrl = prefManager.getLastLiveTvUrl()
            if (lastUrl != null) {
                val foundIndex = movies.value.indexOfFirst { it.playUrl == lastUrl }
                if (foundIndex != -1) {
                    val item = movies.value[foundIndex]
                    onNavigateToPlayerWithPlaylist?.invoke(
                        item.playUrl,
                        item.source,
                        false,
                        null,
                        true,
                        item.title,
                        movies.value,
                        foundIndex
                    )
                }
            }
        }
    }

    // Counts down from 45 by one per second while loading. When loading ends the key changes and
    // the loop is cancelled. A new load starts again at 45.
    LaunchedEffect(isLoading.value) {
        if (isLoading.value) {
            countdown.value = maxCountdown
            while (countdown.value > 0) {
                delay(1000)
                countdown.value--
            }
        }
    }

    Scaffold(
        containerColor = Color.Black
    ) { paddingValues ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(paddingValues)
                .background(Color.Black),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            // Header Bar
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(if (isTv) 64.dp else 56.dp)
                    .padding(horizontal = if (isTv) 28.dp else 16.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.Start
            ) {
                // Focus state drives the highlight so the back button is visible under D-pad
                // navigation.
                var isBackFocused by remember { mutableStateOf(false) }
                Box(
                    modifier = Modifier
                        .onFocusChanged { isBackFocused = it.isFocused }
                        .clip(RoundedCornerShape(8.dp))
                        .background(if (isBackFocused) Color(0xFFC5A059) else Color.White.copy(alpha = 0.1f))
                        .border(
                            width = if (isBackFocused) 2.dp else 0.dp,
                            color = if (isBackFocused) Color.White else Color.Transparent,
                            shape = RoundedCornerShape(8.dp)
                        )
                        .clickable { onBack() }
                        .padding(8.dp)
                ) {
                    Text(
                        text = "❮",
                        color = if (isBackFocused) Color.Black else Color.White,
                        fontSize = 24.sp,
                        fontWeight = FontWeight.Bold
                    )
                }
                Spacer(Modifier.width(16.dp))
                Text(
                    text = title,
                    color = Color.White,
                    fontSize = if (isTv) 22.sp else 18.sp,
                    fontWeight = FontWeight.Bold
                )

                if (isLive) {
                    Spacer(Modifier.width(12.dp))
                    Box(
                        modifier = Modifier
                            .background(Color.Red, RoundedCornerShape(4.dp))
                            .padding(horizontal = 8.dp, vertical = 3.dp)
                    ) {
                        Text(
                            text = "● CANLI",
                            color = Color.White,
                            fontSize = 11.sp,
                            fontWeight = FontWeight.Bold
                        )
                    }
                }
            }

            if (isLoading.value) {
                Box(
                    modifier = Modifier.fillMaxWidth().weight(1f),
                    contentAlignment = Alignment.Center
                ) {
                    // Yükleme kartı
                    Box(
                        modifier = Modifier
                            .width(360.dp)
                            .wrapContentHeight()
                            .clip(RoundedCornerShape(24.dp))
                            .background(Color.White.copy(alpha = 0.03f)) // Glassmorphism arka plan
                            .border(
                                width = 1.dp,
                                brush = Brush.verticalGradient(
                                    colors = listOf(
                                        Color(0xFFC5A059).copy(alpha = 0.3f),
                                        Color.Transparent
                                    )
                                ),
                                shape = RoundedCornerShape(24.dp)
                            )
                            .padding(horizontal = 16.dp, vertical = 28.dp),
                        contentAlignment = Alignment.Center
                    ) {
                        Column(
                            horizontalAlignment = Alignment.CenterHorizontally,
                            verticalArrangement = Arrangement.Center
                        ) {
                            // Dönen ve nabız gibi atan yükleme halkası
                            val infiniteTransition = rememberInfiniteTransition(label = "loader_glow")
                            val rotation by infiniteTransition.animateFloat(
                                initialValue = 0f,
                                targetValue = 360f,
                                animationSpec = infiniteRepeatable(
                                    animation = tween(2000, easing = LinearEasing),
                                    repeatMode = RepeatMode.Restart
                                ),
                                label = "rotation"
                            )
                            
                            val pulseScale by infiniteTransition.animateFloat(
                                initialValue = 0.95f,
                                targetValue = 1.05f,
                                animationSpec = infiniteRepeatable(
                                    animation = tween(1000, easing = FastOutSlowInEasing),
                                    repeatMode = RepeatMode.Reverse
                                ),
                                label = "pulse"
                            )

                            Box(
                                modifier = Modifier
                                    .graphicsLayer {
                                        scaleX = pulseScale
                                        scaleY = pulseScale
                                    },
                                contentAlignment = Alignment.Center
                            ) {
                                // Ana Çember
                                CircularProgressIndicator(
                                    progress = 1.0f,
                                    modifier = Modifier.size(70.dp),
                                    color = Color.White.copy(alpha = 0.05f),
                                    strokeWidth = 4.dp
                                )
                                
                                // Geri sayıma göre dolan dönen halka
                                CircularProgressIndicator(
                                    progress = countdown.value.toFloat() / maxCountdown,
                                    modifier = Modifier.size(70.dp).rotate(rotation),
                                    color = Color(0xFFC5A059),
                                    strokeWidth = 4.dp,
                                    trackColor = Color.Transparent
                                )

                                // Geri Sayım Yazısı
                                Text(
                                    text = String.format("%02d", countdown.value),
                                    style = TextStyle(
                                        brush = Brush.verticalGradient(
                                            colors = listOf(
                                                Color(0xFFF7E695),
                                                Color(0xFFC5A059)
                                            )
                                        ),
                                        fontSize = 20.sp,
                                        fontWeight = FontWeight.Black,
                                        letterSpacing = 0.5.sp
                                    )
                                )
                            }

                            Spacer(Modifier.height(24.dp))

                            // Kalan süreye göre durum mesajı
                            val statusText = when {
                                countdown.value > 20 -> "Sunucu bağlantısı kuruluyor..."
                                countdown.value > 10 -> "Katalog listesi yükleniyor..."
                                else -> "Arayüz hazırlanıyor..."
                            }

                            Text(
                                text = statusText,
                                color = Color.White.copy(alpha = 0.9f),
                                fontSize = 14.sp,
                                fontWeight = FontWeight.Bold,
                                letterSpacing = 0.5.sp
                            )
                            
                            Spacer(Modifier.height(4.dp))

                            Text(
                                text = "Lütfen bekleyin",
                                color = Color.Gray,
                                fontSize = 11.sp,
                                fontWeight = FontWeight.Medium,
                                letterSpacing = 1.sp
                            )
                        }
                    }
                }
            } else if (error.value != null) {
                Box(
                    modifier = Modifier.fillMaxWidth().weight(1f),
                    contentAlignment = Alignment.Center
                ) {
                    // Auto-Retry Countdown Logic
                    val retryCountdown = remember(error.value) { mutableStateOf(5) }
                    LaunchedEffect(error.value) {
                        while (retryCountdown.value > 0) {
                            delay(1000)
                            retryCountdown.value--
                        }
                        // Auto trigger retry when countdown hits 0
                        retryLoad(prefManager, action, currentAction, movies, isLoading, isLoadingMore, error, isLastPage, currentPage)
                    }

                    Column(
                        horizontalAlignment = Alignment.CenterHorizontally,
                        verticalArrangement = Arrangement.Top
                    ) {
                        Text(text = "⚠️", fontSize = 48.sp)
                        Spacer(Modifier.height(12.dp))
                        Text(
                            text = error.value ?: "",
                            modifier = Modifier.padding(horizontal = 24.dp),
                            color = Color.Red.copy(alpha = 0.8f),
                            fontSize = 13.sp,
                            textAlign = TextAlign.Center
                        )
                        Spacer(Modifier.height(16.dp))

                        Button(
                            onClick = { 
                                scope.launch { 
                                    // The manual button runs the same retry without waiting for
                                    // the countdown.
                                    retryLoad(prefManager, action, currentAction, movies, isLoading, isLoadingMore, error, isLastPage, currentPage) 
                                } 
                            },
                            colors = ButtonDefaults.buttonColors(containerColor = Color(0xFFC5A059))
                        ) {
                            Text("TEKRAR DENE (${retryCountdown.value})", color = Color.Black, fontWeight = FontWeight.ExtraBold, fontSize = 11.sp)
                        }
                    }
                }
            } else if (movies.value.isEmpty()) {
                Box(
                    modifier = Modifier.fillMaxWidth().weight(1f),
                    contentAlignment = Alignment.Center
                ) {
                    Text(text = "İçerik bulunamadı", color = Color.White.copy(alpha = 0.5f), fontSize = 16.sp)
                }
            } else {
                // Render scrollable catalog grid
                val gridState = rememberLazyGridState()
                
                // Shown once the fifth item has scrolled off the top (first visible index above
                // 4).
                val showScrollToTop by remember { 
                    derivedStateOf { gridState.firstVisibleItemIndex > 4 } 
                }

                // Fires when the last visible index comes within 6 (TV) or 4 (phone) items of the
                // list end. Example: on a phone with 40 items it fires at index 36 or higher. It
                // never fires for live lists, on the last page, or while a page is already
                // loading.
                val shouldLoadMore = remember {
                    derivedStateOf {
                        val lastVisible = gridState.layoutInfo.visibleItemsInfo.lastOrNull()?.index ?: 0
                        !isLoadingMore.value && !isLastPage.value && !isLive && movies.value.isNotEmpty() && 
                        lastVisible >= movies.value.size - (if (isTv) 6 else 4)
                    }
                }

                LaunchedEffect(shouldLoadMore.value) {
                    if (shouldLoadMore.value) {
                        // The page is bumped before the fetch, so the request uses the new value.
                        // isLoadingMore is part of the trigger, so the trigger goes false while a
                        // fetch runs and turns true again afterwards if the user is still near the
                        // end. That change of key is what starts the next page.
                        currentPage.value++
                        fetchMovies(
                            prefManager = prefManager, 
                            rawAction = action, 
                            currentAction = currentAction,
                            movies = movies,
                            isLoading = isLoading,
                            isLoadingMore = isLoadingMore,
                            error = error,
                            isLastPage = isLastPage,
                            currentPage = currentPage,
                            page = currentPage.value
                        )
                    }
                }

                Box(
                    modifier = Modifier.weight(1f),
                    contentAlignment = Alignment.TopStart
                ) {
                    LazyVerticalGrid(
                        columns = if (isTv) {
                            // On TV, column count adapts to width, with wider cells for live
                            // cards. Phones use fixed columns: 1 for live, 2 otherwise.
                            GridCells.Adaptive(minSize = if (isLive) 240.dp else 160.dp)
                        } else {
                            GridCells.Fixed(if (isLive) 1 else 2)
                        },
                        modifier = Modifier.fillMaxSize(),
                        state = gridState,
                        contentPadding = PaddingValues(
                            horizontal = if (isTv) 28.dp else 12.dp,
                            vertical = if (isTv) 16.dp else 8.dp
                        ),
                        verticalArrangement = Arrangement.spacedBy(if (isTv) 12.dp else 10.dp),
                        horizontalArrangement = Arrangement.spacedBy(if (isTv) 12.dp else 10.dp)
                    ) {
                        itemsIndexed(
                            items = movies.value,
                            key = { _, movie -> movie.id ?: movie.playUrl }
                        ) { index, movie ->
                            if (isLive) {
                                LiveMatchGridCard(
                                    match = movie,
                                    onClick = { onNavigateToPlayer(movie.playUrl, movie.source, false, null, true, movie.title) }
                                )
                            } else if (movie.isStaticHero) {
                                StaticHeroCard(
                                    movie = movie,
                                    isLive = true,
                                    onClick = {
                                        scope.launch {
                                            // A hero row opens the item right after it. If the
                                            // hero is last, the click does nothing.
                                            val nextItem = index + 1
                                            if (nextItem < movies.value.size) {
                                                val channelMovie = movies.value[nextItem]
                                                val playUrl = channelMovie.playUrl
                                                
                                                // Kanal formatını belirle (.m3u8 veya .ts / m3u kanalları direkt player'a git)
                                                if (playUrl.endsWith(".m3u8") || playUrl.endsWith(".m3u") || playUrl.endsWith(".ts")) {
                                                    onNavigateToPlayerWithPlaylist?.invoke(
                                                        playUrl,
                                                        channelMovie.source,
                                                        false,
                                                        null,
                                                        true,
                                                        channelMovie.title,
                                                        movies.value,
                                                        nextItem
                                                    )
                                                } else {
                                                    // Diğer bağlantılarda bölüm sayfasına git
                                                    onNavigateToEpisodes(playUrl, "watch", channelMovie.source)
                                                }
                                            }
                                        }
                                    }
                                )
                            } else {
                                HorizontalMovieCard(
                                    movie = movie,
                                    isLive = false,
                                    onClick = {
                                        scope.launch {
                                            val streamLinkEligibleSources = setOf(
                                                "XWHC", "HDS", "SFM", "TOK", "NMI", 
                                                "NMI1","NMI2", "NMI3", "NMI4", "NMI5", "NMI6", "NMI7", "NMI8", "NMI9", "NMI0", "XM4", 
                                                "YSSRCPISO", "YABANCISERIDELISI"
                                            )

                                            val url = movie.playUrl
                                            
                                            // Branch order matters: the file extension is checked
                                            // first, then the source, then magnet, then the
                                            // eligible set. Anything that matches none of them
                                            // opens the episodes page with "reklamsiz_getir".
                                            if (url.endsWith(".m3u8") || url.endsWith(".m3u") || url.endsWith(".ts")) {
                                                onNavigateToPlayer(url, movie.source, false, null, false, movie.title)
                                            } else if (movie.source == "XWHC") {
                                                onNavigateToPlayer(url, movie.source, false, null, false, movie.title)
                                            } else if (movie.distributor?.lowercase() == "magnet" || url.startsWith("magnet:")) {
                                                // Magnet links are passed with an empty source and
                                                // isMagnet set to true. This applies to a "magnet"
                                                // distributor (any case) or a "magnet:" URL.
                                                onNavigateToPlayer(url, "", true, null, false, movie.title)
                                            } else if (streamLinkEligibleSources.contains(movie.source)) {
                                                onNavigateToPlayer(url, movie.source, false, null, false, movie.title)
                                            } else {
                                                onNavigateToEpisodes(url, "reklamsiz_getir", movie.source)
                                            }
                                        }
                                    }
                                )
                            }
                        }

                        if (isLoadingMore.value) {
                            // The footer spans the whole row so it sits below the last line of
                            // cards.
                            item(span = { GridItemSpan(maxLineSpan) }) {
                                Box(
                                    modifier = Modifier.fillMaxWidth().padding(vertical = 12.dp).wrapContentHeight(),
                                    contentAlignment = Alignment.Center
                                ) {
                                    Row(verticalAlignment = Alignment.CenterVertically) {
                                        CircularProgressIndicator(
                                            modifier = Modifier.size(16.dp),
                                            color = Color(0xFFFFD54F),
                                            strokeWidth = 2.dp
                                        )
                                        Spacer(Modifier.width(8.dp))
                                        Text(
                                            text = "Daha Fazla Yükleniyor",
                                            color = Color.White.copy(alpha = 0.7f),
                                            fontSize = 11.sp,
                                            fontWeight = FontWeight.Bold
                                        )
                                    }
                                }
                            }
                        }
                    }

                    // Başa dön butonu, grid'in üzerinde odaklanabilir şekilde
                    if (showScrollToTop && !isLoadingMore.value) {
                        var isButtonFocused by remember { mutableStateOf(false) }

                        Button(
                            onClick = {
                                scope.launch {
                                    // Scrolls back to the first item, which is the hero row when
                                    // one is present.
                                    gridState.animateScrollToItem(0)
                                }
                            },
                            modifier = Modifier
                                .align(Alignment.BottomCenter)
                                .padding(bottom = 20.dp)
                                .onFocusChanged { isButtonFocused = it.isFocused } // Odaklanmayı (Focus) yakalayıp parlatıyoruz
                                .border(
                                    width = if (isButtonFocused) 3.dp else 0.dp, // Odaklandığında kalın sarı çerçeve
                                    color = if (isButtonFocused) Color(0xFFC5A059) else Color.Transparent,
                                    shape = RoundedCornerShape(50.dp)
                                ),
                            shape = RoundedCornerShape(50.dp),
                            colors = ButtonDefaults.buttonColors(
                                containerColor = if (isButtonFocused) Color.White else Color(0xFFC5A059), // Odaklandığında beyaz, değilse sarı
                                contentColor = Color.Black // Kontrast yazı rengi
                            ),
                            elevation = ButtonDefaults.buttonElevation(defaultElevation = 8.dp)
                        ) {
                            Text(
                                text = "▲ BAŞA DÖN",
                                fontWeight = FontWeight.Bold,
                                fontSize = 12.sp
                            )
                        }
                    }
                }
            }
        }
    }
}

// Support multiple trailing fallback domains cleanly
private val FALLBACK_DOMAINS = listOf(
    "alpha.example",
    "beta.example",
    "gamma.example",
    "delta.example",
    "epsilon.example",
    "zeta.example",
    "eta.example"
)

private suspend fun fetchMovies(
    prefManager: PreferencesManager,
    rawAction: String,
    currentAction: MutableState<String>,
    movies: MutableState<List<Movie>>,
    isLoading: MutableState<Boolean>,
    isLoadingMore: MutableState<Boolean>,
    error: MutableState<String?>,
    isLastPage: MutableState<Boolean>,
    currentPage: MutableState<Int>,
    page: Int
) {
    // Paging stops at page 10 whatever the server reports, and the loading flags are reset because
    // no request follows.
    if (page > 10) {
        isLastPage.value = true
        isLoading.value = false
        isLoadingMore.value = false
        return
    }
    
    // Later pages show the small footer spinner; the first page shows the full loading card.
    if (page > 1) {
        isLoadingMore.value = true
    } else {
        isLoading.value = true
        // The error is cleared only when no hero row is shown yet.
        if (!movies.value.any { it.isStaticHero }) {
            error.value = null
        }
    }

    // The info row from preferences is added only when no hero row is present, so repeated loads
    // do not stack several. On a page-1 success the list is replaced by the fetched results, so
    // this row shows only until that point.
    if (!rawAction.startsWith("live_matches") && !movies.value.any { it.isStaticHero }) {
        val rawMessage = prefManager.getLiveMessageText()
        if (rawMessage.isNotBlank()) {
            // The timestamp in the id keeps this key distinct from earlier hero rows.
            movies.value = listOf(
                Movie(
                    id = "hero_${System.currentTimeMillis()}",
                    title = rawMessage,
                    poster = "https://i.imgur.com/f99L5lX.png", // Kalkan ikonu
                    playUrl = "static_hero",
                    quality = "BİLGİ",
                    source = "SYSTEM",
                    type = "hero",
                    isStaticHero = true
                )
            ) + movies.value
        }
    }

    // Strips that parameter case-insensitively wherever it appears in the action.
    val baseActionRaw = rawAction.replace(Regex("(?i)&tur=girisimci"), "")

    // Domain targets & custom source headers
    val targetDomains = if (prefManager.getCustomDomains().isNotBlank()) {
        // The custom value is a comma-separated list, trimmed, with empty entries dropped.
        // Example: " a.example, ,b.example" gives [a.example, b.example]. If every entry is empty,
        // the loop below makes no request.
        prefManager.getCustomDomains().split(",").map { it.trim() }.filter { it.isNotEmpty() }
    } else {
        FALLBACK_DOMAINS
    }

    var success = false
    var lastError: Exception? = null
    var metaResponse: MetaResponse? = null

    try {
        // This return is inside try, so the finally block still clears both loading flags.
        if (isLastPage.value) return

        success = false
        
        // Domains are tried in order and the first one that answers wins. lastError keeps only the
        // most recent failure.
        for (fixedDomain in targetDomains) {
            if (success) break
            
            val baseAction = if (rawAction.startsWith("http")) {
                val androidIndex = rawAction.indexOf("android/")
                val prefixLen = if (androidIndex != -1) androidIndex + 8 else rawAction.indexOf("/", 8) + 1
                rawAction.substring(prefixLen).replace(Regex("(?i)&tur=girisimci"), "")
            } else {
                baseActionRaw
            }

            // Live matches use a single fixed endpoint, whatever domain this loop pass holds.
            if (baseAction.startsWith("live_matches")) {
                // With no "live_matches/" delimiter the country code falls back to "tr". Example:
                // "live_matches/de" gives "de", plain "live_matches" gives "tr".
                val countryCode = baseAction.substringAfter("live_matches/", "tr")
                val apiUrl = "https://theta.example/apis/dizi_iframe.php?eventcontrol=1&country_code=$countryCode"
                
                try {
                    val eventResponse = ApiClient.apiService.getLiveMatchesContent(apiUrl)
                    val liveMessages = eventResponse.optJSONArray("liveMessages")
                    val heroItems = mutableListOf<Movie>()
                    
                    if (liveMessages != null) {
                        for (i in 0 until liveMessages.length()) {
                            val obj = liveMessages.optJSONObject(i)
                            if (obj != null) {
                                heroItems.add(
                                    Movie(
                                        id = "hero_$i",
                                        title = obj.optString("message").replace("&#39;", "'").replace("&#34;", "\""),
                                        poster = "https://i.imgur.com/f99L5lX.png", // Kalkan ikonu
                                        playUrl = "static_hero",
                                        quality = "BİLGİ",
                                        source = "SYSTEM",
                                        type = "hero",
                                        isStaticHero = true
                                    )
                                )
                            }
                        }
                    } else {
                        heroItems.add(
                            Movie(
                                id = "hero_default",
                                title = "Maç listesi yükleniyor...",
                                poster = "https://i.imgur.com/f99L5lX.png", // Kalkan ikonu
                                playUrl = "static_hero",
                                quality = "BİLGİ",
                                source = "SYSTEM",
                                type = "hero",
                                isStaticHero = true
                            )
                        )
                    }

                    val eventMessagesMap = eventResponse.optJSONObject("eventMessages")
                    val matches = mutableListOf<Movie>()
                    if (eventMessagesMap != null) {
                        val keys = eventMessagesMap.keys()
                        var contentIndex = 0
                        while (keys.hasNext()) {
                            val key = keys.next()
                            val o = eventMessagesMap.optJSONObject(key)
                            if (o != null) {
                                val title = o.optString("title")
                                // Titles containing either word are dropped, matched
                                // case-insensitively.
                                if (!title.contains("YAKINDA", ignoreCase = true) && !title.contains("BİTTİ", ignoreCase = true)) {
                                    matches.add(
                                        Movie(
                                            id = "match_$contentIndex",
                                            title = title.replace("&#39;", "'"),
                                            poster = o.optString("logo").ifEmpty { "https://i.imgur.com/f99L5lX.png" },
                                            playUrl = o.optString("stream_link"),
                                            quality = o.optString("status").replace("&#39;", "'").ifEmpty { "CANLI" },
                                            source = "MATCH",
                                            type = "live_match"
                                        )
                                    )
                                    // The index only advances for kept matches, so ids stay
                                    // contiguous (match_0, match_1, ...) even when titles are
                                    // skipped.
                                    contentIndex++
                                }
                            }
                        }
                    }

                    val finalMovies = heroItems + matches
                    
                    // A result that holds only the single hero row is not treated as success.
                    // Control then falls through to the generic page request below on the same
                    // domain instead of moving to the next one.
                    if (finalMovies.size > 1) {
                        movies.value = finalMovies
                        success = true
                        // Live matches come in a single response, so paging ends here.
                        isLastPage.value = true
                        break
                    }
                } catch (e: Exception) {
                    lastError = e
                    continue
                }
            }

            val urlToRequest = if (rawAction.startsWith("http")) {
                rawAction
            } else {
                // This differs from the screen-level check: only ".php" actions other than
                // scraper.php use the non-v2 base. Example: "live_tv.php" goes to
                // ".../android/live_tv.php" and "list?cat=1" to ".../android/v2/list?cat=1".
                val isLive = baseAction.endsWith(".php") && !baseAction.startsWith("scraper.php")
                val apiBase = if (isLive) {
                    "https://${fixedDomain}/apis/api_apiconf/android/"
                } else {
                    "https://${fixedDomain}/apis/api_apiconf/android/v2/"
                }
                apiBase + baseAction
            }
            
            // For a full URL the domain is not used, so every loop pass repeats the same request.
            // A failed direct fetch is swallowed and falls through to getMovies with the same URL
            // plus a page parameter.
            if (rawAction.startsWith("http")) {
                // Perform direct URL fetch
                try {
                    val res = ApiClient.apiService.getCustomUrl(rawAction)
                    metaResponse = MetaResponse(
                        metas = null,
                        sliders = null,
                        movies = res.results,
                        lastPage = res.lastPage?.toIntOrNull() ?: 0,
                        totalCount = res.totalCount ?: 0
                    )
                    success = true
                    break
                } catch (e: Exception) {
                }
            }

            // Check if action url already has parameters
            val joinedUrl = if ("?" in urlToRequest) {
                "$urlToRequest&page=$page"
            } else {
                "$urlToRequest?page=$page"
            }

            try {
                metaResponse = ApiClient.apiService.getMovies(joinedUrl)
                success = true
                break
            } catch (e: Exception) {
                lastError = e
                continue // Try the next domain
            }
        }

        if (success && metaResponse != null) {
            val results = metaResponse?.movies ?: emptyList()
            val last = metaResponse?.lastPage ?: 0

            // A lastPage of 0 means the server gave none, or a non-numeric one, so isLastPage is
            // left unchanged.
            if (last != 0) {
                isLastPage.value = (page >= last)
            }

            if (page == 1) {
                // This check uses the raw action, so only an exact "live_tv.php" gets grouped.
                if (rawAction == "live_tv.php" && results.isNotEmpty()) {
                    val userCategoriesStr = prefManager.getUserCategories()
                    // With user categories saved, the raw channel list is shown unchanged. Either
                    // way live_tv.php is never paged.
                    if (userCategoriesStr.isNotEmpty()) {
                        movies.value = results
                        isLastPage.value = true
                    } else {
                        // Without saved user categories, channels collapse into one entry per
                        // distributor, with null counted as "CANLI". Order follows first
                        // appearance and the poster comes from the first channel in that group.
                        // Example: distributors [A, null, A, B] give groups [A, CANLI, B]. The
                        // group's playUrl is its uppercased name.
                        val groups = results.map { it.distributor ?: "CANLI" }.distinct()
                        val groupedList = groups.map { groupName ->
                            Movie(
                                title = groupName,
                                poster = results.find { (it.distributor ?: "CANLI") == groupName }?.poster ?: "",
                                playUrl = groupName.uppercase(),
                                quality = "KATEGORİLER",
                                source = "LIVE_GROUP"
                            )
                        }
                        movies.value = groupedList
                        isLastPage.value = true
                    }
                } else {
                    movies.value = results
                }
            } else {
                // Later pages are appended to the existing list, after any hero row.
                movies.value = movies.value + results
            }

            // An empty first page ends paging so the load-more trigger cannot fire.
            if (results.isEmpty() && page == 1) {
                isLastPage.value = true
            }
        }
    } catch (e: Exception) {
        // Errors outside the per-domain catches are only printed. The flags below are reset on
        // every exit path, including the early returns.
        e.printStackTrace()
    } finally {
        isLoading.value = false
        isLoadingMore.value = false
    }
}

private suspend fun retryLoad(
    prefManager: PreferencesManager,
    action: String,
    currentAction: MutableState<String>,
    movies: MutableState<List<Movie>>,
    isLoading: MutableState<Boolean>,
    isLoadingMore: MutableState<Boolean>,
    error: MutableState<String?>,
    isLastPage: MutableState<Boolean>,
    currentPage: MutableState<Int>
) {
    currentAction.value = action
    // Every cached list is dropped, not just this action's, before page 1 is requested again.
    DataCache.clearAll()
    fetchMovies(
        prefManager = prefManager,
        rawAction = action,
        currentAction = currentAction,
        movies = movies,
        isLoading = isLoading,
        isLoadingMore = isLoadingMore,
        error = error,
        isLastPage = isLastPage,
        currentPage = currentPage,
        page = 1
    )
}
