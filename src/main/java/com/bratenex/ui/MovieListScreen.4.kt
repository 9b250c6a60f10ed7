package com.bratenex.ui

import android.net.Uri
import androidx.compose.runtime.MutableState
import com.bratenex.data.ApiResponse
import com.bratenex.data.DataCache
import com.bratenex.data.Movie
import com.bratenex.data.NetworkModule
import com.bratenex.data.PreferencesManager
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import java.util.concurrent.CancellationException
import javax.net.ssl.SSLException
import kotlinx.coroutines.delay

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
    // Page 1 shows any RAM or disk cache at once but still refetches below. The spinner is shown
    // only when there is no cached list.
    if (pageToLoad == 1) {
        val cached = DataCache.movieCache[currentAction.value]
        if (cached != null) {
            movies.value = cached
            isLoading.value = false
        } else {
            // RAM'de yoksa disk cache'e bak
            val diskCached = manager.getApiCache(currentAction.value)
            if (diskCached != null) {
                movies.value = diskCached
                DataCache.movieCache[currentAction.value] = diskCached
                isLoading.value = false
            } else {
                isLoading.value = true
            }
        }
    } else {
        isLoadingMore.value = true
    }
    
    errorState.value = null
    var finalMovies: List<Movie> = emptyList()

    try {
        // Page 1 uses the action unchanged; later pages add a page parameter, e.g. "api.php?cmd=x"
        // on page 2 becomes "api.php?cmd=x&page=2".
        var apiUrl = if (pageToLoad > 1) {
            if (currentAction.value.contains("?")) {
                "${currentAction.value}&page=$pageToLoad"
            } else {
                "${currentAction.value}?page=$pageToLoad"
            }
        } else {
            currentAction.value
        }
        
        if (!apiUrl.contains("api_key=")) {
            apiUrl += if (apiUrl.contains("?")) "&api_key=YOUR_API_KEY" else "?api_key=YOUR_API_KEY"
        }

        val isDirectHtml = currentAction.value.startsWith("scraper.php")

        if (isDirectHtml) {
            // Three attempts with a 2 s pause between them, so at most 4 s of waiting. The third
            // failure propagates to the outer catch.
            for (i in 1..3) {
                try {
                    val htmlResponse = NetworkModule.apiService.getHtmlFromUrl(apiUrl)
                    val html = htmlResponse.string()
                    finalMovies = parseScraperHtml(html)
                    break
                } catch (e: Exception) {
                    // Cancellation is rethrown at once so a cancelled coroutine stops instead of
                    // being retried or reported as a network error; the class-name check also
                    // matches other exception types with that name.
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
            finalMovies = response?.let { 
                it.data
            } ?: emptyList()
        }

        val isSearch = currentAction.value.contains("cmd=search&q=")
        // Search results are filtered by source unless the query is "diziler"; items with no
        // source are kept.
        if (isSearch && !currentAction.value.contains("q=diziler")) {
            finalMovies = finalMovies.filter { m ->
                val src = m.source?.lowercase()?.trim() ?: ""
                src.contains("dizipal") || src.contains("dizi") || src.contains("film") || src.isEmpty()
            }
        }

        if (finalMovies.isEmpty() && pageToLoad == 1 && currentAction.value.contains("category=")) {
            try {
                // The action is a relative path, so a placeholder host is prefixed only to let Uri
                // read the query; that host is never contacted.
                val uri = Uri.parse("https://dummy.com/${currentAction.value}")
                val category = uri.getQueryParameter("category")
                if (!category.isNullOrEmpty()) {
                    var fallbackUrl = "api.php?action=search&query=${Uri.encode(category)}"
                    val fallbackAction = fallbackUrl
                    if (!fallbackUrl.contains("api_key=")) {
                        fallbackUrl += "&api_key=YOUR_API_KEY"
                    }
                    var fallbackAttempts = 0
                    var fallbackSuccess = false
                    var fallbackResult: ApiResponse<List<Movie>>? = null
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
                    if (fallbackSuccess && fallbackResult?.data != null && fallbackResult.data!!.isNotEmpty()) {
                        finalMovies = fallbackResult.data!!
                        // On a successful fallback the current action becomes the search, so later
                        // pages are requested from the search rather than the empty category.
                        currentAction.value = fallbackAction
                    }
                }
            } catch (e: Exception) {
                // A failed fallback search keeps the empty result
                if (e is CancellationException || e.javaClass.name.contains("CancellationException")) throw e
            }
        }

        // An empty page marks the end of the list, and the current page number is not advanced.
        if (finalMovies.isEmpty()) {
            isLastPageState.value = true
        } else {
            if (pageToLoad == 1) {
                movies.value = finalMovies
                DataCache.movieCache[currentAction.value] = finalMovies
                manager.saveApiCache(currentAction.value, finalMovies)
                // The result is also cached under the original action, so reopening the category
                // hits the cache instead of repeating the empty request and the fallback.
                if (currentAction.value != action) {
                    DataCache.movieCache[action] = finalMovies
                    manager.saveApiCache(action, finalMovies)
                }
            } else {
                // Pages can overlap, so appended items are de-duplicated by playUrl; an item
                // already shown is kept in its old position.
                val currentUrls = movies.value.map { it.playUrl }.toSet()
                val newItems = finalMovies.filter { it.playUrl !in currentUrls }
                movies.value = movies.value + newItems
                DataCache.movieCache[currentAction.value] = movies.value
                manager.saveApiCache(currentAction.value, movies.value)
                if (currentAction.value != action) {
                    DataCache.movieCache[action] = movies.value
                    manager.saveApiCache(action, movies.value)
                }
            }
            currentPageState.value = pageToLoad
        }
    } catch (e: Exception) {
        if (e is CancellationException || e.javaClass.name.contains("CancellationException")) throw e
        // An error message is set only when there is nothing to show. A failure on a later page,
        // or while a cached list is displayed, leaves the list as it is.
        if (pageToLoad == 1 && movies.value.isEmpty()) {
            errorState.value = when {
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
        // Runs on success, error and cancellation, so neither spinner can stay on.
        isLoading.value = false
        isLoadingMore.value = false
    }
}

fun parseScraperHtml(html: String): List<Movie> {
    val movies = mutableListOf<Movie>()
    val doc = org.jsoup.Jsoup.parse(html)
    val items = doc.select("li.series-column.episode")

    for (item in items) {
        // Items without a link are skipped.
        val aTag = item.select("a").first() ?: continue
        val link = aTag.attr("href")
        val imgTag = aTag.select("img").first()
        val title = imgTag?.attr("alt") ?: aTag.attr("title") ?: ""
        var imageUrl = imgTag?.attr("src") ?: ""
        if (imageUrl.isEmpty()) imageUrl = imgTag?.attr("data-src") ?: ""
        
        // If src is a data:image placeholder or empty, use data-src. Otherwise use src.
        if (imageUrl.startsWith("data:image") || imageUrl.isEmpty()) {
            val dataSrc = imgTag?.attr("data-src")
            if (!dataSrc.isNullOrEmpty()) imageUrl = dataSrc
        }
        
        // Absolute image URLs go through api.php, Base64-encoded
        if (imageUrl.startsWith("http")) {
            // NO_WRAP keeps the Base64 text on one line so it fits in a single query value.
            val encodedPath = android.util.Base64.encodeToString(imageUrl.toByteArray(), android.util.Base64.NO_WRAP)
            imageUrl = "api.php?img=$encodedPath"
        }

        val badge = item.select(".post-date span").first()?.ownText()?.trim() ?: ""

        // The play link is passed to api.php Base64-encoded
        val encodedLink = android.util.Base64.encodeToString(link.toByteArray(), android.util.Base64.NO_WRAP)
        val playApiUrl = "api.php?cmd=play&url=$encodedLink"

        val isEpisode = item.hasClass("episode")
        val isSeason = item.hasClass("season")

        // Episode entries whose title lacks "Izle" (any case) are skipped.
        if (isEpisode && !title.contains("Izle", ignoreCase = true)) {
            continue
        }

        val isMovie = !isEpisode && !isSeason

        val category = when {
            isMovie -> "Film"
            isEpisode -> "Bölüm"
            isSeason -> "Sezon"
            else -> ""
        }
        
        var displayTitle = title
        if (isEpisode) {
            displayTitle = "$title (Bölüm)"
        }

        movies.add(
            Movie(
                title = displayTitle,
                image = imageUrl,
                badge = badge,
                category = category,
                playUrl = link,
                isMainCategory = false,
                isDetailed = false,
                apiUrl = playApiUrl
            )
        )
    }
    return movies
}
