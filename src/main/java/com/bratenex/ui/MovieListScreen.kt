/*
 * Shows a paged catalog or a live channel list for one action string and starts playback from it.
 * MovieListScreen keeps its state in remembered MutableState holders and hands them to
 * fetchMovies, which fills the list from the in-memory cache, then the disk cache through
 * PreferencesManager, then the network, and writes results back to both caches. Scrolling near the
 * end of the grid asks fetchMovies for the next page. A failed first load shows an error panel
 * that retries by itself after a short countdown. MovieListCard draws one entry and can open
 * SourceSelectorDialog, while resolveStreamUrl, normalizePosterUrl and parseScraperHtml turn raw
 * stream links, poster paths and scraper HTML into usable values.
 */
package com.bratenex.ui

import android.net.Uri
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.animateFloatAsState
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
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.itemsIndexed
import androidx.compose.foundation.lazy.grid.rememberLazyGridState
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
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
import androidx.compose.ui.draw.scale
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import coil.compose.AsyncImage
import coil.decode.SvgDecoder
import coil.request.ImageRequest
import com.bratenex.data.ApiResponse
import com.bratenex.data.DataCache
import com.bratenex.data.Movie
import com.bratenex.data.NetworkModule
import com.bratenex.data.PreferencesManager
import com.bratenex.data.VideoSourceItem
import com.bratenex.utils.rememberIsTv
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import java.util.concurrent.CancellationException
import javax.net.ssl.SSLException
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Prefix for relative stream links. It ends with a slash, so resolveStreamUrl glues a relative
 * path straight onto it, and the duplicate-prefix loop compares against it with "https" appended.
 */
private val SERVER_BASE = "https://" + "media-host.example/app/"

/**
 * Resolves a raw stream link to a full URL and tells whether it should be shown as an iframe.
 */
fun resolveStreamUrl(raw: String): Pair<String, Boolean> {
    // Trimming comes first because a leading space would defeat every startsWith check below, and
    // the link would then be treated as relative and prefixed.
    var url = raw.trim()
    // Ensure no duplicate base prefixes
    while (url.startsWith(SERVER_BASE + "https")) {
        url = url.substring(SERVER_BASE.length)
    }
    
    // Prepend base domain if relative
    val fullUrl = if (!url.startsWith("http://") && !url.startsWith("https://")) {
        "$SERVER_BASE$url"
    } else {
        url
    }

    // Starts as the resolved link and is replaced only by the CDN extraction below. The iframe
    // decision is made on whichever value ends up here.
    var finalUrl = fullUrl

    // 1. For proxy URLs, look at the "url" query parameter for a direct video link
    var hasDirectVideoInQuery = false
    // Any link that contains "video_proxy.php" or "proxy_" is treated as a proxy whose real target
    // may be in its url query parameter.
    if (fullUrl.contains("video_proxy.php") || fullUrl.contains("proxy_")) {
        try {
            // getQueryParameter throws on opaque URIs. The empty catch keeps any such failure from
            // escaping, so finalUrl stays the resolved link and hasDirectVideoInQuery stays false.
            val uri = android.net.Uri.parse(fullUrl)
            val extractedUrl = uri.getQueryParameter("url")
            if (extractedUrl != null) {
                // The check runs on a decoded, lowercased copy, so an upper-case ".M3U8" or an
                // encoded target still counts. A proxy whose url parameter points at a .m3u8 file
                // sets hasDirectVideoInQuery, and that later forces isIframe to false even when
                // finalUrl stays the proxy link.
                val decodedExtracted = android.net.Uri.decode(extractedUrl).lowercase()
                if (decodedExtracted.contains(".m3u8") || decodedExtracted.contains(".mp4") || decodedExtracted.contains("playlist.m3u8")) {
                    hasDirectVideoInQuery = true
                }
                // Use the extracted stream directly only for known CDN hosts serving .m3u8 or .mp4
                val isImagestoo = extractedUrl.contains("imagestoo") || extractedUrl.contains("imagescdns") || extractedUrl.contains("952614.xyz") || extractedUrl.contains("conglobarian")
                if (isImagestoo && (extractedUrl.contains(".m3u8") || extractedUrl.contains(".mp4"))) {
                    // This is the only place where the returned URL switches from the proxy to its
                    // target. Other proxies keep the proxy link even when they wrap a direct
                    // video.
                    finalUrl = extractedUrl
                }
            }
        } catch (e: Exception) {}
    }

    // 2. Determine if the URL is an iframe:
    // - Known direct proxies (proxy_exxen, proxy_gain, proxy_hbo, proxy_tabi) or a direct video in the query -> not an iframe
    // - Otherwise -> iframe, unless it is a plain .m3u8/.mp4 link that is neither player.php nor embed
    val uLower = finalUrl.lowercase()
    // The match runs on the lowercased final URL. When finalUrl was swapped for a CDN target, the
    // proxy_ names are gone from it, but in that case the target contains .m3u8 or .mp4, so
    // hasDirectVideoInQuery is already true.
    val isKnownDirectProxy = uLower.contains("proxy_exxen") || uLower.contains("proxy_gain") || uLower.contains("proxy_hbo") || uLower.contains("proxy_tabi") || hasDirectVideoInQuery
    val isIframe = if (isKnownDirectProxy) {
        // A known direct proxy is never an iframe, even when its path also contains "embed" or
        // "player.php".
        false
    } else {
        // player.php, embed or any URL without .m3u8/.mp4 -> iframe
        uLower.contains("player.php") || uLower.contains("embed") || (!uLower.contains(".m3u8") && !uLower.contains(".mp4") && !uLower.contains("playlist.m3u8"))
    }
    
    // Worked cases. "stream.mp4" gives false. "embed/abc.m3u8" gives true, because embed wins over
    // the extension. "page.html" gives true, because it has no video extension. Any link
    // containing proxy_hbo gives false, whatever the rest of its path is.
    return Pair(finalUrl, isIframe)
}

/**
 * Relatif poster_url değerlerini ("/uploads/x.jpg" ya da "uploads/x.jpg")
 * base ile tam URL'e çevir. "//" ile başlıyorsa başına "https:" ekle,
 * zaten mutlak URL ise dokunma. Boş ya da null değer için null döner.
 */
fun normalizePosterUrl(raw: String?, base: String = "https://" + "media-host.example/app/"): String? {
    // Null, empty and whitespace-only input all return null, so a caller can fall back to its raw
    // value with the elvis operator, as MovieListCard does.
    if (raw == null) return null
    val s = raw.trim()
    if (s.isEmpty()) return null
    // Protocol-relative paths get only the scheme added, and the host they name is kept.
    if (s.startsWith("//")) return "https:$s"
    if (s.startsWith("http://") || s.startsWith("https://")) return s
    // Trimming trailing slashes from base and choosing the separator from the path's first
    // character leaves exactly one slash at the join. With a base ending in "app/", both
    // "/uploads/x.jpg" and "uploads/x.jpg" become the base without its slash followed by
    // "/uploads/x.jpg".
    val root = base.trimEnd('/')
    return if (s.startsWith("/")) "$root$s" else "$root/$s"
}


/**
 * Scans scraper HTML with regular expressions instead of a DOM parser and returns one Movie per
 * movie-card anchor, in page order. Any failure inside the scan is printed, and the movies
 * gathered up to that point are returned, so bad input gives a short or empty list instead of an
 * exception.
 */
fun parseScraperHtml(html: String): List<Movie> {
    val movies = mutableListOf<Movie>()
    try {
        // The anchor must list href before class, and its class attribute must contain movie-card.
        // DOT_MATCHES_ALL lets the lazy body match span lines, and it stops at the first closing
        // anchor tag after the opening one.
        val cardRegex = Regex("<a\\s+href=[\"']([^\"']+)[\"'][^>]*class=[\"'][^\"']*movie-card[^\"']*[\"'][^>]*>(.*?)<\\/a>", RegexOption.DOT_MATCHES_ALL)
        
        for (match in cardRegex.findAll(html)) {
            val href = match.groupValues[1]
            val innerHtml = match.groupValues[2]
            
            // Each field regex searches only this card's body and takes the first hit. The title
            // div must carry exactly the class movie-title. A missing title becomes an empty
            // string, while a missing image or source tag stays null.
            val titleMatch = Regex("<div\\s+class=[\"']movie-title[\"']>([^<]+)<\\/div>").find(innerHtml)
            val title = titleMatch?.groupValues?.get(1)?.trim() ?: ""
            
            val imgMatch = Regex("<img[^>]+src=[\"']([^\"']+)[\"']").find(innerHtml)
            val thumbnail = imgMatch?.groupValues?.get(1)?.trim()
            
            val sourceMatch = Regex("<div\\s+class=[\"']source-tag[\"']>([^<]+)<\\/div>").find(innerHtml)
            val source = sourceMatch?.groupValues?.get(1)?.trim()
            
            var finalUrl = href
            var finalTitle = title
            var finalSource = source
            
            try {
                // href is relative; a placeholder host lets Uri read its query parameters
                val uri = android.net.Uri.parse("https://dummy.com/$href")
                // Query parameters outrank the card markup in different ways. A non-empty url
                // always replaces the link, title only fills a title that the markup left empty,
                // and source always overrides the tag.
                val actualUrl = uri.getQueryParameter("url")
                // The url parameter replaces the link, and the original href is kept as link.
                finalUrl = if (!actualUrl.isNullOrEmpty()) actualUrl else href
                
                // A title found in the card markup is kept, and the query title is used only when
                // that one is empty.
                val actualTitle = uri.getQueryParameter("title")
                if (!actualTitle.isNullOrEmpty() && finalTitle.isEmpty()) {
                    finalTitle = actualTitle
                }
                
                // Unlike the title, a non-empty source parameter always replaces the source-tag
                // text.
                val actualSource = uri.getQueryParameter("source")
                if (!actualSource.isNullOrEmpty()) {
                    finalSource = actualSource
                }
            } catch (e: Exception) {
                // If the href cannot be parsed as part of a URI, the raw href is used as the link
                // and the markup title and tag are kept.
                finalUrl = href
            }
            
            // An entry is "series" when the raw href points at episodes.php or the chosen url
            // contains "/dizi/", and "movie" otherwise. For example, an href of
            // "episodes.php?url=x" gives series even though its url has no "/dizi/" segment.
            val type = if (href.contains("episodes.php") || finalUrl?.contains("/dizi/") == true) "series" else "movie"
            
            // An entry is added only when it has a link. The url parameter replaces href only when
            // it is non-empty, so an href without that parameter is used as the link itself.
            if (!finalUrl.isNullOrEmpty()) {
                movies.add(Movie(title = finalTitle, url = finalUrl, link = href, source = finalSource, image = thumbnail, type = type))
            }
        }
    } catch (e: Exception) {
        e.printStackTrace()
    }
    return movies
}

/**
 * Screen for one action string. Under a header it shows one of four bodies, checked in this order:
 * a loading card, an error panel with auto-retry, an empty message, or the catalog grid. State
 * lives in remembered MutableState holders that fetchMovies writes from coroutines. The navigation
 * callbacks are passed down to the grid items. With autoPlayLastLiveTv set, the screen jumps into
 * the player when the saved last live channel is in the list.
 */
@Composable
fun MovieListScreen(
    title: String,
    action: String,
    onBack: () -> Unit,
    onNavigateToPlayer: (url: String, source: String?, isIframe: Boolean, headers: Map<String, String>?, isM3u8: Boolean, title: String) -> Unit,
    onNavigateToEpisodes: (url: String, source: String?, title: String) -> Unit,
    onNavigateToPlayerWithPlaylist: ((url: String, source: String?, isIframe: Boolean, headers: Map<String, String>?, isM3u8: Boolean, title: String, playlist: List<Movie>, index: Int) -> Unit)? = null,
    autoPlayLastLiveTv: Boolean = false
) {
    // Keyed on action, so a new action gets a fresh holder. fetchMovies can still switch the value
    // to a fallback search action without changing this key.
    val currentAction = remember(action) { mutableStateOf(action) }
    // Read from the in-memory cache during composition, so a cached list appears in the first
    // frame with no loading card.
    val cachedMovies = remember(currentAction.value) {
        DataCache.getMovieCache().get(currentAction.value)
    }
    
    // These holders are remembered without keys, so they take their first values from the cache
    // only on first composition. After an action change, the LaunchedEffect below refreshes them
    // through fetchMovies.
    val movies = remember { mutableStateOf(cachedMovies ?: emptyList<Movie>()) }
    // Starts true only when nothing was cached, which decides on the first frame between the
    // loading card and the list.
    val isLoading = remember { mutableStateOf(cachedMovies == null) }
    val isLoadingMore = remember { mutableStateOf(false) }
    val error = remember { mutableStateOf<String?>(null) }
    // Length of the loading countdown in seconds. The loading ring and the status messages are
    // both scaled against it.
    val maxCountdown = 45
    val countdown = remember { mutableStateOf(maxCountdown) }
    // Pages start at 1. The load-more effect raises this before asking for the next page, and
    // fetchMovies sets it to the page it finished when that page brought items.
    val currentPage = remember { mutableStateOf(1) }
    val isLastPage = remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()
    val context = LocalContext.current
    val isTv = rememberIsTv()
    val prefManager = remember { PreferencesManager(context) }
    
    // A screen counts as live when the action ends in ".php" or names live_tv or live_matches,
    // unless it is a scraper action. For example, "live.php" is live, "scraper.php?q=x" is not,
    // and "api.php?action=list" is not, because it neither ends in ".php" nor contains a live
    // marker.
    val isLive = (action.endsWith(".php") || action.contains("live_tv") || action.contains("live_matches")) && !action.startsWith("scraper.php")

    // Load data on action change
    LaunchedEffect(action) {
        // Resets paging so a new action starts at page 1 and load-more is allowed again. The
        // effect restarts when action changes, and that cancels a fetch still running for the old
        // action.
        currentAction.value = action
        currentPage.value = 1
        isLastPage.value = false
        fetchMovies(prefManager, action, currentAction, movies, isLoading, isLoadingMore, error, isLastPage, currentPage, pageToLoad = 1)
    }

    // Auto-navigate to last played live TV channel
    LaunchedEffect(movies.value, autoPlayLastLiveTv) {
        // Runs again each time the list instance changes, for example when a cache hit is followed
        // by the network result, so the jump can happen on either one.
        if (autoPlayLastLiveTv && movies.value.isNotEmpty() && isLive) {
            val lastUrl = prefManager.getLastLiveTvUrl()
            if (lastUrl != null) {
                // Matches on exact playUrl equality. If the saved channel is no longer in the
                // list, nothing happens.
                val foundIndex = movies.value.indexOfFirst { it.playUrl == lastUrl }
                if (foundIndex != -1) {
                    val item = movies.value[foundIndex]
                    // A live channel opens as a non-iframe HLS stream with no headers, together
                    // with the whole list and the found index. Without a playlist callback the
                    // safe call skips navigation.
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

    LaunchedEffect(isLoading.value) {
        if (isLoading.value) {
            // Restarts at 45 each time loading turns on. The effect is keyed on isLoading, so when
            // loading ends the loop is cancelled in the middle of its delay, and the value stays
            // where it stopped.
            countdown.value = maxCountdown
            // Counts down once per second and stops at 0. A load longer than 45 seconds leaves the
            // ring empty and the number at 00 while loading goes on.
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
                // Focus state drives the highlight so the back button can be seen when it is
                // reached with a TV remote's D-pad.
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

                // The red badge uses the same isLive rule that picks the one-column or wider live
                // grid below.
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

            // Loading is checked before error, empty and grid. A page-1 refresh over cached data
            // still shows the grid, because fetchMovies leaves isLoading false when it finds a
            // cache hit.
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
                            // One full turn every two seconds, restarting at 0 with linear easing,
                            // so the spin speed stays steady.
                            val rotation by infiniteTransition.animateFloat(
                                initialValue = 0f,
                                targetValue = 360f,
                                animationSpec = infiniteRepeatable(
                                    animation = tween(2000, easing = LinearEasing),
                                    repeatMode = RepeatMode.Restart
                                ),
                                label = "rotation"
                            )
                            
                            // Swings between 95% and 105% size, reversing every second, which
                            // makes the ring pulse.
                            val pulseScale by infiniteTransition.animateFloat(
                                initialValue = 0.95f,
                                targetValue = 1.05f,
                                animationSpec = infiniteRepeatable(
                                    animation = tween(1000, easing = FastOutSlowInEasing),
                                    repeatMode = RepeatMode.Reverse
                                ),
                                label = "pulse"
                            )

                            // Scaling inside graphicsLayer changes only how the box is drawn, so
                            // the pulse does not push the texts below it around.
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
                                // Thresholds are on the seconds left: 45 to 21 shows the first
                                // message, 20 to 11 the second, and 10 down to 0 the last.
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
                // Reached only when fetchMovies failed on page 1 with nothing on screen, because
                // that is the only case where it sets an error.
                Box(
                    modifier = Modifier.fillMaxWidth().weight(1f),
                    contentAlignment = Alignment.Center
                ) {
                    // Auto-Retry Countdown Logic
                    val retryCountdown = remember(error.value) { mutableStateOf(5) }
                    // Keyed on the error text, it starts a retry after five one-second ticks. The
                    // retry runs in the screen scope, not inside this effect. retryLoad clears the
                    // error and may turn loading on, which takes this branch out of composition
                    // and cancels the effect, and that would also cancel a fetch running inside
                    // it.
                    LaunchedEffect(error.value) {
                        while (retryCountdown.value > 0) {
                            delay(1000)
                            retryCountdown.value--
                        }
                        // Auto trigger retry when countdown hits 0
                        scope.launch { retryLoad(prefManager, action, currentAction, movies, isLoading, isLoadingMore, error, isLastPage, currentPage) }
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
                                    // Retries at once without waiting for the countdown. As soon
                                    // as fetchMovies clears the error, this branch leaves
                                    // composition and its countdown effect is cancelled.
                                    retryLoad(prefManager, action, currentAction, movies, isLoading, isLoadingMore, error, isLastPage, currentPage) 
                                } 
                            },
                            colors = ButtonDefaults.buttonColors(containerColor = Color(0xFFC5A059))
                        ) {
                            // The label shows the seconds left before the automatic retry.
                            Text("TEKRAR DENE (${retryCountdown.value})", color = Color.Black, fontWeight = FontWeight.ExtraBold, fontSize = 11.sp)
                        }
                    }
                }
            } else if (movies.value.isEmpty()) {
                // Reached when page 1 loaded without an error but brought no items, including when
                // the category search fallback also came back empty.
                Box(
                    modifier = Modifier.fillMaxWidth().weight(1f),
                    contentAlignment = Alignment.Center
                ) {
                    Text(text = "İçerik bulunamadı", color = Color.White.copy(alpha = 0.5f), fontSize = 16.sp)
                }
            } else {
                // Render scrollable catalog grid
                val gridState = rememberLazyGridState()
                
                // derivedStateOf turns the scroll index into a boolean, so recomposition happens
                // only when the list scrolls past the fifth item, not on every scroll step.
                val showScrollToTop by remember { 
                    derivedStateOf { gridState.firstVisibleItemIndex > 4 } 
                }

                val shouldLoadMore = remember {
                    derivedStateOf {
                        // Reads the grid's layout info, so it updates as the list scrolls, and
                        // with no visible items lastVisible is 0. Example on a phone with 40
                        // items: loading more starts once item 36 is visible (40 - 4). On TV the
                        // margin is 6, so it starts at item 34.
                        val lastVisible = gridState.layoutInfo.visibleItemsInfo.lastOrNull()?.index ?: 0
                        !isLoadingMore.value && !isLastPage.value && !isLive && movies.value.isNotEmpty() && 
                        lastVisible >= movies.value.size - (if (isTv) 6 else 4)
                    }
                }

                // Keyed on the boolean, so it fires once per change from false to true.
                // fetchMovies sets isLoadingMore, which turns shouldLoadMore false until the page
                // is done. After that it can turn true again if the end is still visible.
                LaunchedEffect(shouldLoadMore.value) {
                    if (shouldLoadMore.value) {
                        // The page number is raised before the fetch and passed by value. The
                        // fetch is launched in the screen scope because setting isLoadingMore
                        // flips shouldLoadMore to false and restarts this effect, which would
                        // cancel a fetch running inside it.
                        currentPage.value++
                        scope.launch { fetchMovies(
                            manager = prefManager, 
                            action = action, 
                            currentAction = currentAction,
                            movies = movies,
                            isLoading = isLoading,
                            isLoadingMore = isLoadingMore,
                            errorState = error,
                            isLastPageState = isLastPage,
                            currentPageState = currentPage,
                            pageToLoad = currentPage.value
                        ) }
                    }
                }

                Box(
                    modifier = Modifier.weight(1f),
                    contentAlignment = Alignment.TopStart
                ) {
                    LazyVerticalGrid(
                        columns = if (isTv) {
                            // On TV the column count follows the width: cells are at least 240dp
                            // for live rows and 160dp for posters. Phones use one column for live
                            // rows and two for posters.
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
                        // Keys must be unique in a lazy grid. Items with no id fall back to
                        // playUrl, and the page append in fetchMovies skips items whose playUrl is
                        // already listed. Each item is drawn through MovieGridItemContent, which
                        // gets the whole list, the flags, the callbacks, the scope and the movies
                        // state, and its result is called with this item scope and the index.
                        itemsIndexed(
                            items = movies.value,
                            key = { _, movie -> movie.id ?: movie.playUrl }
                        ) { index, movie ->
                            MovieGridItemContent(movies.value, isLive, isTv, onNavigateToPlayer, onNavigateToEpisodes, scope, onNavigateToPlayerWithPlaylist, movies)(this, index)
                        }

                        if (isLoadingMore.value) {
                            // maxLineSpan makes the footer take a whole row, whatever the column
                            // count is, so it sits under the last row instead of inside it.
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
                        // Focus state drives the white fill and the border so the button stands
                        // out when reached with a D-pad.
                        var isButtonFocused by remember { mutableStateOf(false) }

                        Button(
                            onClick = {
                                scope.launch {
                                    // animateScrollToItem suspends while it scrolls, so it has to
                                    // run in a coroutine and cannot be called straight from
                                    // onClick.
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

/**
 * Runs a fresh page-1 load for the screen's original action and writes into the same state holders
 * as fetchMovies. Both the automatic retry and the retry button use it.
 */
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
    // Puts back the original action in case a category fallback had switched to a search action,
    // so the retry asks for the original URL again.
    currentAction.value = action
    // Clears the whole in-memory cache, not only this action, so page 1 skips the RAM cache. A
    // disk cache entry for the action is still used by fetchMovies.
    DataCache.clear()
    fetchMovies(
        manager = prefManager,
        action = action,
        currentAction = currentAction,
        movies = movies,
        isLoading = isLoading,
        isLoadingMore = isLoadingMore,
        errorState = error,
        isLastPageState = isLastPage,
        currentPageState = currentPage,
        pageToLoad = 1
    )
}

// Small read and write helpers for the screen's state holders: the current action, the movie list,
// loading flags, the error message, the countdown, the current page and the last-page flag.

// ---------------------------------------------------------------------------
// Helper to read/write via `by` delegation from state holders
// ---------------------------------------------------------------------------

private var MutableState<String>.currentActionWriter: String get() = value; set(v) { value = v }
/**
 * Only the getter is visible outside this file, because the setter is private. Other files in the
 * module can read the list through this property but cannot replace it through it.
 */
internal var MutableState<List<Movie>>.moviesReader: List<Movie> get() = value; private set(v) { value = v }
private var MutableState<Boolean>.isLoadingWriter: Boolean get() = value; set(v) { value = v }
private var MutableState<Boolean>.isLoadingMoreWriter: Boolean get() = value; set(v) { value = v }
private var MutableState<String>.errorWriter: String get() = value; set(v) { value = v }
private var MutableState<Int>.countdownWriter: Int get() = value; set(v) { value = v }
/**
 * Follows the same pattern as moviesReader: the page number can be read across the module, while
 * writes through it are limited to this file.
 */
internal var MutableState<Int>.currentPageReader: Int get() = value; private set(v) { value = v }
private var MutableState<Boolean>.isLastPageWriter: Boolean get() = value; set(v) { value = v }

// Loads one page for the current action: cache first on page 1, then the scraper or the API
// with retries, and a search fallback when a category comes back empty.
private suspend fun fetchMovies(
    manager: PreferencesManager,
    action: String,
    currentAction: MutableState<String>,
    movies: MutableState<List<Movie>>,
    isLoading: MutableState<Boolean>,
    isLoadingMore: MutableState<Boolean>,
    errorState: MutableState<String?>,
    isLastPageState: MutableState<Boolean>,
    currentPageState: MutableState<Int>,
    pageToLoad: Int
) {
    // Hard cap of ten pages. Asking for page 11 or later marks the list finished and clears both
    // loading flags without any network call.
    if (pageToLoad > 10) {
        isLastPageState.value = true
        isLoading.value = false
        isLoadingMore.value = false
        return
    }
    
    // Page 1 shows the in-memory cache at once, or else the disk cache, which is then copied into
    // memory. The network request below still runs and replaces the list, so cached data stays on
    // screen while it refreshes. The full loading card appears only when there is no cache at all.
    if (pageToLoad == 1) {
        val cached = DataCache.getMovieCache()[currentAction.value]
        if (cached != null) {
            movies.value = cached
            isLoading.value = false
        } else {
            // RAM'de yoksa disk cache'e bak
            val diskCached = manager.getApiCache(currentAction.value)
            if (diskCached != null) {
                movies.value = diskCached
                DataCache.getMovieCache()[currentAction.value] = diskCached
                isLoading.value = false
            } else {
                isLoading.value = true
            }
        }
    } else {
        // Later pages show only the footer spinner, and the list already on screen is kept.
        isLoadingMore.value = true
    }
    
    // Cleared before the request so that an earlier error does not stay on screen while a new
    // attempt runs.
    errorState.value = null
    var finalMovies: List<Movie> = emptyList()

    try {
        // Adds the page with "&" or "?" depending on whether a query is already there. For
        // example, "api.php?action=list" at page 3 becomes "api.php?action=list&page=3", and page
        // 1 keeps the action unchanged.
        var apiUrl = if (pageToLoad > 1) {
            if (currentAction.value.contains("?")) {
                "${currentAction.value}&page=$pageToLoad"
            } else {
                "${currentAction.value}?page=$pageToLoad"
            }
        } else {
            currentAction.value
        }
        
        // The key is added only when the URL has none, using the same "&" or "?" choice as the
        // page parameter.
        if (!apiUrl.contains("api_key=")) {
            apiUrl += if (apiUrl.contains("?")) "&api_key=YOUR_API_KEY" else "?api_key=YOUR_API_KEY"
        }

        // Scraper actions return HTML parsed by parseScraperHtml. Every other action returns an
        // ApiResponse whose data is the list.
        val isDirectHtml = currentAction.value.startsWith("scraper.php")

        if (isDirectHtml) {
            // Up to three attempts, with two seconds between them, and the third failure goes to
            // the outer catch. Cancellation is rethrown at once, so leaving the screen or a
            // restarted effect is neither retried nor reported as a network error.
            for (i in 1..3) {
                try {
                    val htmlResponse = NetworkModule.apiService.getHtmlFromUrl(apiUrl)
                    val html = htmlResponse.string()
                    finalMovies = parseScraperHtml(html)
                    break
                } catch (e: Exception) {
                    // Besides the type check, the class-name check also rethrows other exception
                    // types whose name contains CancellationException.
                    if (e is CancellationException || e.javaClass.name.contains("CancellationException")) throw e
                    if (i == 3) throw e
                    delay(2000)
                }
            }
        } else {
            var response: ApiResponse<List<Movie>>? = null
            for (i in 1..3) {
                try {
                    response = NetworkModule.apiService.getFromUrl(apiUrl)
                    break
                } catch (e: Exception) {
                    if (e is CancellationException || e.javaClass.name.contains("CancellationException")) throw e
                    if (i == 3) throw e
                    delay(2000)
                }
            }
            // A response whose data is null counts as an empty page, and later this marks the list
            // as finished.
            finalMovies = response?.let { 
                it.data
            } ?: emptyList()
        }

        val isSearch = currentAction.value.contains("cmd=search&q=")
        // Search results are filtered unless the query is "diziler". Only entries whose source,
        // trimmed and lowercased, contains "dizipal", "dizi" or "film", or is blank or missing,
        // are kept.
        if (isSearch && !currentAction.value.contains("q=diziler")) {
            finalMovies = finalMovies.filter { m ->
                val src = m.source?.lowercase()?.trim() ?: ""
                src.contains("dizipal") || src.contains("dizi") || src.contains("film") || src.isEmpty()
            }
        }

        // The fallback runs only when page 1 of a category action came back empty. It searches for
        // the category name instead.
        if (finalMovies.isEmpty() && pageToLoad == 1 && currentAction.value.contains("category=")) {
            try {
                // The action is relative, so a placeholder host lets Uri read its query
                // parameters.
                val uri = Uri.parse("https://dummy.com/${currentAction.value}")
                val category = uri.getQueryParameter("category")
                if (!category.isNullOrEmpty()) {
                    // For example, "api.php?action=list&category=Drama" gives the search action
                    // "api.php?action=search&query=Drama". The category is URL-encoded, so a space
                    // becomes %20.
                    var fallbackUrl = "api.php?action=search&query=${Uri.encode(category)}"
                    // Kept without the key, because it becomes the action itself. Later page URLs
                    // get the key again from the check near the top.
                    val fallbackAction = fallbackUrl
                    if (!fallbackUrl.contains("api_key=")) {
                        fallbackUrl += "&api_key=YOUR_API_KEY"
                    }
                    var fallbackAttempts = 0
                    var fallbackSuccess = false
                    var fallbackResult: ApiResponse<List<Movie>>? = null
                    // Up to three attempts, with one second between them. The last failure is
                    // swallowed without a delay and leaves the empty result.
                    while (fallbackAttempts < 3 && !fallbackSuccess) {
                        try {
                            fallbackResult = NetworkModule.apiService.getFromUrl(fallbackUrl)
                            fallbackSuccess = true
                        } catch (e: Exception) {
                            if (e is CancellationException || e.javaClass.name.contains("CancellationException")) throw e
                            fallbackAttempts++
                            if (fallbackAttempts < 3) {
                                delay(1000)
                            }
                        }
                    }
                    // A search result is used only when the request succeeded and its data is
                    // non-empty. Otherwise the empty category result stands.
                    if (fallbackSuccess && fallbackResult?.data != null && fallbackResult.data!!.isNotEmpty()) {
                        finalMovies = fallbackResult.data!!
                        // Switching currentAction makes later pages page through the search URL,
                        // and the cache writes below use the search action as their key.
                        currentAction.value = fallbackAction
                    }
                }
            } catch (e: Exception) {
                // A failed fallback search keeps the empty result
                if (e is CancellationException || e.javaClass.name.contains("CancellationException")) throw e
            }
        }

        // An empty page marks the end of the list. On page 1 with a cache hit, the cached list
        // stays on screen unchanged.
        if (finalMovies.isEmpty()) {
            isLastPageState.value = true
        } else {
            if (pageToLoad == 1) {
                // Page 1 replaces the list outright and is stored in both the in-memory and the
                // disk cache under the action that was actually fetched.
                movies.value = finalMovies
                DataCache.getMovieCache()[currentAction.value] = finalMovies
                manager.saveApiCache(currentAction.value, finalMovies)
                // When a fallback changed the action, the result is also stored under the original
                // action, so the next opening of that action finds a cache hit without another
                // fallback.
                if (currentAction.value != action) {
                    DataCache.getMovieCache()[action] = finalMovies
                    manager.saveApiCache(action, finalMovies)
                }
            } else {
                // Appends only items whose playUrl is not already listed. For example, 20 items
                // plus a page of 20 with 3 repeats gives 37, and the caches then hold the whole
                // combined list.
                val currentUrls = movies.value.map { it.playUrl }.toSet()
                val newItems = finalMovies.filter { it.playUrl !in currentUrls }
                movies.value = movies.value + newItems
                DataCache.getMovieCache()[currentAction.value] = movies.value
                manager.saveApiCache(currentAction.value, movies.value)
                if (currentAction.value != action) {
                    DataCache.getMovieCache()[action] = movies.value
                    manager.saveApiCache(action, movies.value)
                }
            }
            // Recorded only after a page that brought items. An empty page leaves the number
            // unchanged.
            currentPageState.value = pageToLoad
        }
    } catch (e: Exception) {
        if (e is CancellationException || e.javaClass.name.contains("CancellationException")) throw e
        // An error is shown only when page 1 failed and the list is empty. A failed refresh over
        // cached items or a failed next page ends quietly and keeps the current list.
        if (pageToLoad == 1 && movies.value.isEmpty()) {
            errorState.value = when {
                // The first matching case wins. The message text is checked as well as the type,
                // so a wrapped timeout, DNS or SSL failure still gets the matching message.
                // Anything else shows the exception's class name and message.
                e is SocketTimeoutException ||
                e.message?.contains("timeout", ignoreCase = true) == true ||
                e.message?.contains("timed out", ignoreCase = true) == true ->
                    "Sunucu yanıt vermiyor. İnternet bağlantınızı kontrol edin."
                e is UnknownHostException ||
                e.message?.contains("Unable to resolve host", ignoreCase = true) == true ->
                    "İnternet bağlantısı yok. Lütfen bağlantınızı kontrol edin."
                e is SSLException ||
                e.message?.contains("SSL", ignoreCase = true) == true ->
                    "Güvenli bağlantı kurulamadı. Lütfen tekrar deneyin."
                else -> "Bağlantı hatası: ${e.javaClass.simpleName} - ${e.message}"
            }
        }
    } finally {
        // Both flags are cleared on every exit, including cancellation. This lets shouldLoadMore
        // become true again and lets the loading card give way.
        isLoading.value = false
        isLoadingMore.value = false
    }
}

/**
 * Draws one list entry, either as a live channel row or as a poster card, and starts playback when
 * it is clicked. Depending on what MovieListCardPlayAction finds, this leads to the player, the playlist
 * player or a source picker.
 */
@Composable
fun MovieListCard(
    movie: Movie,
    isLive: Boolean,
    isTv: Boolean,
    allMovies: List<Movie>? = null,
    movieIndex: Int = -1,
    onNavigateToPlayer: (String, String?, Boolean, Map<String, String>?, Boolean, String) -> Unit,
    onNavigateToEpisodes: (String, String?, String) -> Unit,
    scope: kotlinx.coroutines.CoroutineScope,
    onNavigateToPlayerWithPlaylist: ((String, String?, Boolean, Map<String, String>?, Boolean, String, List<Movie>, Int) -> Unit)? = null
) {
    // Each State object is kept as a value as well as a delegated var, so the same holders can be
    // handed to MovieListCardPlayAction. Its writes then show up here as loading, error and
    // source-picker changes.
    val isLoadingPlayState = remember { mutableStateOf(false) }
    var isLoadingPlay by isLoadingPlayState
    val errorMsgState = remember { mutableStateOf<String?>(null) }
    var errorMsg by errorMsgState
    var isFocused by remember { mutableStateOf(false) }
    val showSourceSelectorState = remember { mutableStateOf(false) }
    var showSourceSelector by showSourceSelectorState
    val availableSourcesState = remember { mutableStateOf<List<com.bratenex.data.VideoSourceItem>>(emptyList()) }
    var availableSources by availableSourcesState
    // Keeps the running play request, so dismissing the loading dialog can cancel it.
    var playJob by remember { mutableStateOf<kotlinx.coroutines.Job?>(null) }
    // Built again on each recomposition with the current holders. The click handler calls play,
    // and the source dialog calls playSource.
    val playAction = MovieListCardPlayAction(movie, onNavigateToEpisodes, isLive, onNavigateToPlayerWithPlaylist, allMovies, movieIndex, onNavigateToPlayer, isLoadingPlayState, errorMsgState, availableSourcesState, showSourceSelectorState)

    // Slightly enlarge the focused card; no animation on TV
    val focusScale by animateFloatAsState(
        targetValue = if (isFocused) if (isTv) 1.03f else 1.05f else 1.0f,
        animationSpec = tween(durationMillis = if (isTv) 0 else 100),
        label = "cardScale"
    )

    // Live rows are short horizontal strips, and posters get a taller portrait card.
    val cardHeight = if (isLive) 90.dp else 200.dp

    Box(
        modifier = Modifier
            .fillMaxWidth()
            .height(cardHeight)
            .graphicsLayer {
                // Focus enlarges the card by 3% on TV, at once, or by 5% on phones over 100 ms.
                // Scaling in graphicsLayer leaves the neighbouring cells where they are.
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
                // The click is disabled while a request is loading, so repeated presses cannot
                // start a second request. The new job replaces the one stored for cancellation.
                playJob = scope.launch { playAction.play() }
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
                    // Live rows use displayImage, while poster cards below use image. A missing
                    // logo falls back to the TV emoji.
                    val displayImg = movie.displayImage
                    if (!displayImg.isNullOrEmpty()) {
                        // The SVG decoder lets vector logos load. Fit keeps the whole logo visible
                        // inside the square, and crossfade is off on TV.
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
                    Row(
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.Start
                    ) {
                        // Category badge
                        val srcLabel = movie.category ?: movie.source ?: "Canlı TV"
                        // The badge text is the category, else the source, else a fixed live-TV
                        // label, shown in upper case.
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
                // A blank image makes normalizePosterUrl return null, so the raw value is passed
                // on. size(300, 400) has Coil decode at that size instead of the full image.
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

            // The title and metadata are hidden while a play request loads or an error is shown,
            // so the overlays below are not drawn over the text.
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
                            // The rating is shown unless it is blank, "-" or "0.0".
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
                            // The count badge appears only when there is more than one source.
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
                    // The year line is left out when it is blank, so the column does not keep an
                    // empty row.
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
            // Dismissing the dialog cancels the play request and clears isLoadingPlay, which also
            // re-enables the card's click handler.
            PlayLoadingDialog(movie.title) { isLoadingPlay = false; playJob?.cancel() }
        }

        // Error overlay
        if (errorMsg != null) {
            // Covers the whole card with a dark layer and the error text. It stays until
            // MovieListCardPlayAction clears errorMsg.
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

        // Both conditions are needed: if an empty source list is reported, the flag stays
        // true but no dialog is drawn.
        if (showSourceSelector && availableSources.isNotEmpty()) {
            // The dialog is closed before playSource starts the chosen source, so its flag is
            // already false when playback begins.
            SourceSelectorDialog(
                movieTitle = movie.title,
                sources = availableSources,
                isTv = isTv,
                onSourceSelected = { source ->
                    showSourceSelector = false
                    playAction.playSource(source)
                },
                onDismiss = {
                    showSourceSelector = false
                }
            )
        }
    }
}

// Rethrows the given throwable without declaring it.
@Suppress("UNCHECKED_CAST")
private fun <T : Throwable> rethrow(thrown: Throwable): RuntimeException {
    // The cast to T is erased at runtime, so it never fails, and the Throwable is thrown as it is.
    // The RuntimeException return type only lets a caller write "throw rethrow(e)", because the
    // function itself always throws.
    throw thrown as T
}

/**
 * Full-screen dialog that lists alternative sources for one title. Picking a row calls
 * onSourceSelected. Both the close button and a tap on the dark backdrop call onDismiss.
 */
@Composable
fun SourceSelectorDialog(
    movieTitle: String,
    sources: List<VideoSourceItem>,
    isTv: Boolean,
    onSourceSelected: (VideoSourceItem) -> Unit,
    onDismiss: () -> Unit
) {
    // usePlatformDefaultWidth is off, so the backdrop can fill the screen while the panel inside
    // sets its own width.
    Dialog(
        onDismissRequest = onDismiss,
        properties = DialogProperties(usePlatformDefaultWidth = false)
    ) {
        // The backdrop covers the whole screen, and a tap anywhere on it dismisses the dialog.
        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(Color.Black.copy(alpha = 0.85f))
                .clickable { onDismiss() },
            contentAlignment = Alignment.Center
        ) {
            Column(
                modifier = Modifier
                    .width(if (isTv) 500.dp else 340.dp)
                    .clip(RoundedCornerShape(24.dp))
                    .background(Color(0xFF1E293B).copy(alpha = 0.95f))
                    .border(2.dp, Color(0xFFC5A059), RoundedCornerShape(24.dp))
                    .clickable(enabled = false) {}
                    .padding(24.dp),
                verticalArrangement = Arrangement.Center,
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                Text(
                    text = "ALTERNATİF KAYNAK SEÇİN",
                    color = Color(0xFFC5A059),
                    fontSize = 18.sp,
                    fontWeight = FontWeight.Bold,
                    textAlign = TextAlign.Center
                )
                Spacer(Modifier.height(8.dp))
                Text(
                    text = movieTitle.uppercase(),
                    color = Color.White.copy(alpha = 0.7f),
                    fontSize = 13.sp,
                    fontWeight = FontWeight.SemiBold,
                    textAlign = TextAlign.Center,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 2
                )
                Spacer(Modifier.height(20.dp))
                // The list is capped at 300dp high, so a long source list scrolls inside the panel
                // instead of stretching it.
                LazyColumn(
                    modifier = Modifier.heightIn(max = 300.dp),
                    verticalArrangement = Arrangement.spacedBy(10.dp)
                ) {
                    // Each row remembers its own focus state, which drives both its fill and its
                    // 5% enlargement.
                    items(sources) { source ->
                        var isFocused by remember { mutableStateOf(false) }
                        val buttonScale by animateFloatAsState(
                            targetValue = if (isFocused) 1.05f else 1f,
                            label = "buttonScale"
                        )
                        Box(
                            modifier = Modifier
                                .fillMaxWidth()
                                .scale(buttonScale)
                                .clip(RoundedCornerShape(12.dp))
                                .background(if (isFocused) Color(0xFFC5A059) else Color.White.copy(alpha = 0.08f))
                                .onFocusChanged { isFocused = it.isFocused }
                                .clickable { onSourceSelected(source) }
                                .padding(horizontal = 16.dp, vertical = 12.dp),
                            contentAlignment = Alignment.CenterStart
                        ) {
                            // A source with no label shows an empty row.
                            Text(
                                text = source.label ?: "",
                                color = if (isFocused) Color.Black else Color.White,
                                fontSize = 14.sp,
                                fontWeight = FontWeight.Bold
                            )
                        }
                    }
                }
                Spacer(Modifier.height(20.dp))
                // Close Button
                var isCloseFocused by remember { mutableStateOf(false) }
                // Half-width close button. It turns white when focused, so it can be seen when
                // reached with a D-pad.
                Box(
                    modifier = Modifier
                        .fillMaxWidth(0.5f)
                        .height(40.dp)
                        .clip(RoundedCornerShape(10.dp))
                        .background(if (isCloseFocused) Color.White else Color.Transparent)
                        .border(
                            1.dp,
                            if (isCloseFocused) Color.White else Color.Gray,
                            RoundedCornerShape(10.dp)
                        )
                        .onFocusChanged { isCloseFocused = it.isFocused }
                        .clickable { onDismiss() },
                    contentAlignment = Alignment.Center
                ) {
                    Text(
                        text = "Kapat",
                        color = if (isCloseFocused) Color.Black else Color.White,
                        fontSize = 14.sp,
                        fontWeight = FontWeight.Bold
                    )
                }
            }
        }
    }
}

/**
 * Loads page 1 into the same holders as retryLoad does, but without clearing the in-memory cache
 * or restoring the original action. Its result is whatever fetchMovies returns.
 */
private suspend fun loadMovies(
    prefManager: PreferencesManager,
    action: String,
    currentAction: androidx.compose.runtime.MutableState<String>,
    movies: androidx.compose.runtime.MutableState<List<Movie>>,
    isLoading: androidx.compose.runtime.MutableState<Boolean>,
    isLoadingMore: androidx.compose.runtime.MutableState<Boolean>,
    error: androidx.compose.runtime.MutableState<String?>,
    isLastPage: androidx.compose.runtime.MutableState<Boolean>,
    currentPage: androidx.compose.runtime.MutableState<Int>
) = fetchMovies(
    manager = prefManager,
    action = action,
    currentAction = currentAction,
    movies = movies,
    isLoading = isLoading,
    isLoadingMore = isLoadingMore,
    errorState = error,
    isLastPageState = isLastPage,
    currentPageState = currentPage,
    pageToLoad = 1
)
