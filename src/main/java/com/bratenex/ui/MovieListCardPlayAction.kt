/*
 * Starts playback for one list card's movie, or opens its episode list. A live item goes straight
 * to the player, optionally with the whole list and its position. A non-live item first asks the
 * API for a play URL: several sources open a selector, one stream URL goes to the player, and
 * anything else falls back to resolveStreamUrl. After the selector is shown, the UI calls
 * playSource with the chosen item. The loading, error, sources and selector MutableState values
 * are written here and read by the caller's UI.
 */
package com.bratenex.ui

import android.net.Uri
import androidx.compose.runtime.MutableState
import com.bratenex.data.Movie
import com.bratenex.data.NetworkModule
import com.bratenex.data.VideoSourceItem
import java.util.concurrent.CancellationException

/**
 * The four MutableState values are owned by the caller; this class only writes them, so the UI
 * recomposes on each change.
 */
class MovieListCardPlayAction(
    private val movie: Movie,
    private val onNavigateToEpisodes: (String, String?, String) -> Unit,
    private val isLive: Boolean,
    private val onNavigateToPlayerWithPlaylist: ((String, String?, Boolean, Map<String, String>?, Boolean, String, List<Movie>, Int) -> Unit)?,
    private val allMovies: List<Movie>?,
    private val movieIndex: Int,
    private val onNavigateToPlayer: (String, String?, Boolean, Map<String, String>?, Boolean, String) -> Unit,
    private val isLoadingPlay: MutableState<Boolean>,
    private val errorMsg: MutableState<String?>,
    private val availableSources: MutableState<List<VideoSourceItem>>,
    private val showSourceSelector: MutableState<Boolean>
) {

    /**
     * Runs until navigation, the selector or an error; the finally block clears the loading flag
     * on every exit, including cancellation.
     */
    suspend fun play() {
        isLoadingPlay.value = true
        try {
            val targetUrl = movie.playUrl

            if (targetUrl.isEmpty()) {
                errorMsg.value = "Yayın yok ya da kaldırılmıştır"
            } else {
                try {
                    // Any episodes.php marker in the play URL or link, or a type of "series",
                    // sends the item to the episode screen instead of the player.
                    if (!targetUrl.contains("episodes.php") && movie.type != "series" && movie.link?.contains("episodes.php") != true) {
                        if (isLive) {
                            val playInfo = resolveStreamUrl(targetUrl)
                            // The playlist callback is used only when both it and allMovies are
                            // present, so the player can step through the list from movieIndex.
                            if (onNavigateToPlayerWithPlaylist != null && allMovies != null) {
                                onNavigateToPlayerWithPlaylist(playInfo.first, movie.source, playInfo.second, null, true, movie.title, allMovies, movieIndex)
                            } else {
                                onNavigateToPlayer(playInfo.first, movie.source, playInfo.second, null, true, movie.title)
                            }
                        } else {
                            try {
                                val api = NetworkModule.apiService
                                val response = api.getPlayUrl(url = targetUrl, source = movie.source ?: "")
                                val playData = response.data

                                // A single source falls through to the streamUrl branch. With
                                // three sources the selector opens and nothing navigates yet.
                                if (playData != null && playData.sources != null && playData.sources.isNotEmpty() && playData.sources.size > 1) {
                                    availableSources.value = playData.sources
                                    showSourceSelector.value = true
                                } else if (playData != null && playData.streamUrl.isNotEmpty()) {
                                    val isIframeSrc = playData.type == "iframe"
                                    // An explicit isM3u8 wins; when it is null, the type string
                                    // decides.
                                    val isM3u8Src = playData.isM3u8 ?: (playData.type == "m3u8")
                                    val isIframe = chooseIsIframeForPlay(playData.streamUrl, playData.type, playData.isM3u8, isIframeSrc)
                                    
                                    onNavigateToPlayer(playData.streamUrl, movie.source, isIframe, playData.headers, isM3u8Src, movie.title)
                                } else {
                                    val fallbackPlayInfo = resolveStreamUrl(targetUrl)
                                    onNavigateToPlayer(fallbackPlayInfo.first, movie.source, fallbackPlayInfo.second, null, false, movie.title)
                                }
                            } catch (e: Exception) {
                                // Cancellation is rethrown so the coroutine stops, rather than
                                // being turned into a fallback navigation.
                                if (e is CancellationException || e::class.java.name.contains("CancellationException")) {
                                    throw e
                                }
                                // On any other API failure the movie still plays through the
                                // locally resolved URL, with m3u8 forced false.
                                val fallbackPlayInfo = resolveStreamUrl(targetUrl)
                                onNavigateToPlayer(fallbackPlayInfo.first, movie.source, fallbackPlayInfo.second, null, false, movie.title)
                            }
                        }
                    } else {
                        var episodesUrl = targetUrl
                        var episodesSource = movie.source
                        try {
                            // Example: a link "episodes.php?url=abc&source=x" with a non-episodes
                            // play URL gives episodesUrl "abc" and episodesSource "x".
                            val finalSeriesUrl = if (targetUrl.contains("episodes.php")) targetUrl else movie.link ?: targetUrl
                            // The fixed https host lets a relative link parse as a hierarchical
                            // URI, so getQueryParameter can read its query.
                            val uri = Uri.parse("https://dummy.com/$finalSeriesUrl")
                            val urlParam = uri.getQueryParameter("url")
                            if (!urlParam.isNullOrEmpty()) {
                                episodesUrl = urlParam
                            }
                            val sourceParam = uri.getQueryParameter("source")
                            if (!sourceParam.isNullOrEmpty()) {
                                episodesSource = sourceParam
                            }
                        } catch (e: Exception) {
                            // Unparsable link: keep the play URL and the movie's source
                        }
                        onNavigateToEpisodes(episodesUrl, episodesSource, movie.title)
                        isLoadingPlay.value = false
                    }
                } catch (e: Exception) {
                    // Outer handler: non-cancellation failures, for example from resolveStreamUrl,
                    // become the shown error message.
                    if (e is CancellationException || e::class.java.name.contains("CancellationException")) {
                        throw e
                    }
                    errorMsg.value = "Yayın yok ya da kaldırılmıştır"
                }
            }
        } finally {
            isLoadingPlay.value = false
        }
    }

    /** Plays the source picked in the source selector. */
    fun playSource(sourceItem: VideoSourceItem) {
        val isIframeSrc = sourceItem.type == "iframe"
        // Here the m3u8 flag comes from the type or the URL text, because VideoSourceItem is not
        // read for an isM3u8 value.
        val isM3u8Src = sourceItem.type == "m3u8" || sourceItem.url.contains(".m3u8") || sourceItem.url.contains("playlist.m3u8")
        val isIframe = chooseIsIframeForPlay(sourceItem.url, sourceItem.type, isM3u8Src, isIframeSrc)

        // The item's own source takes precedence; the movie's source is used when it is null.
        onNavigateToPlayer(sourceItem.url, sourceItem.source ?: movie.source, isIframe, sourceItem.headers, isM3u8Src, movie.title)
    }
}
