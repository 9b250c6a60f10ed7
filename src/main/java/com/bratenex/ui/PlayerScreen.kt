package com.bratenex.ui

import androidx.compose.runtime.MutableState
import com.bratenex.data.Episode
import com.bratenex.data.FallbackSource
import com.bratenex.data.Movie
import com.bratenex.data.NetworkModule
import com.bratenex.data.PreferencesManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

private fun playChannelFromPlaylist(
    isPlaylistMode: Boolean,
    playlist: List<Movie>?,
    prefManager: PreferencesManager,
    currentPlaylistIdx: MutableState<Int>,
    currentUrl: MutableState<String>,
    currentSource: MutableState<String?>,
    currentDisplayTitle: MutableState<String>,
    currentIsIframe: MutableState<Boolean>,
    currentIsM3u8: MutableState<Boolean>,
    currentHeaders: MutableState<Map<String, String>?>,
    statusMessage: MutableState<String?>,
    adWatched: MutableState<Boolean>,
    newIdx: Int
) {
    if (!isPlaylistMode) return
    // Out-of-range indices are ignored here rather than wrapped, unlike fallback sources.
    if (newIdx >= 0 && newIdx < playlist!!.size) {
        val channel = playlist[newIdx]
        playChannel(playlist, prefManager, currentPlaylistIdx, currentUrl, currentSource, currentDisplayTitle, currentIsIframe, currentIsM3u8, currentHeaders, statusMessage, adWatched, channel)
    }
}

private fun playFallbackSource(
    isFallbackMode: Boolean,
    fallbacks: List<FallbackSource>?,
    currentFallbackIndex: MutableState<Int>,
    currentUrl: MutableState<String>,
    currentSource: MutableState<String?>,
    currentIsIframe: MutableState<Boolean>,
    currentIsM3u8: MutableState<Boolean>,
    currentHeaders: MutableState<Map<String, String>?>,
    statusMessage: MutableState<String?>,
    adWatched: MutableState<Boolean>,
    newIdx: Int
) {
    if (!isFallbackMode || fallbacks == null || fallbacks.isEmpty()) return
    // Wraps the index in both directions, because Kotlin's % keeps the sign of the dividend. With
    // 3 sources, -1 becomes 2 and 4 becomes 1, so stepping past either end cycles around.
    val clamped = ((newIdx % fallbacks.size) + fallbacks.size) % fallbacks.size
    val fb = fallbacks[clamped]
    // Resolve the raw fallback URL into a playable stream URL and whether it is an iframe.
    val (resolved, isIframe) = resolveStreamUrl(fb.url)
    setCurrentFallbackIndex(currentFallbackIndex, clamped)
    setCurrentUrl(currentUrl, resolved)
    setCurrentSource(currentSource, fb.label)
    setCurrentIsIframe(currentIsIframe, isIframe)
    setCurrentIsM3u8(currentIsM3u8, resolved.contains(".m3u8"))
    // Fallback sources carry no headers, so headers from the previous stream are cleared.
    setCurrentHeaders(currentHeaders, null)
    setStatusMessage(statusMessage, null)
    // Switching fallbacks never triggers an ad.
    setAdWatched(adWatched, true)
}

private fun playEpisode(
    episodes: List<Episode>?,
    scope: CoroutineScope,
    source: String?,
    prefManager: PreferencesManager,
    currentUrl: MutableState<String>,
    currentSource: MutableState<String?>,
    currentIdx: MutableState<Int>,
    currentIsIframe: MutableState<Boolean>,
    currentIsM3u8: MutableState<Boolean>,
    currentHeaders: MutableState<Map<String, String>?>,
    currentDisplayTitle: MutableState<String>,
    adWatched: MutableState<Boolean>,
    index: Int,
    isAutomatic: Boolean = false
) {
    // An invalid index or null list returns without making a request.
    if (episodes == null || index < 0 || index >= episodes.size) return
    val nextEp = episodes[index]
    
    // State changes only after a response with a non-empty streamUrl. Any exception leaves the
    // current stream, index and title as they were.
    scope.launch {
        try {
            val response = NetworkModule.apiService.getPlayUrl(url = nextEp.url, source = source ?: "")
            response.data?.let { data ->
                if (data.streamUrl.isNotEmpty()) {
                    setCurrentUrl(currentUrl, data.streamUrl)
                    setCurrentSource(currentSource, source)
                    setCurrentIdx(currentIdx, index)
                    setCurrentIsIframe(currentIsIframe, data.type == "iframe")
                    // An explicit isM3u8 flag wins; type is checked only when that flag is null.
                    setCurrentIsM3u8(currentIsM3u8, data.isM3u8 ?: (data.type == "m3u8"))
                    setCurrentHeaders(currentHeaders, data.headers)
                    
                    // Update title to new episode
                    val showName = getCurrentDisplayTitle(currentDisplayTitle)?.substringBefore(" - ") ?: ""
                    // Keeps the "show - episode" form. substringBefore returns the whole title
                    // when " - " is absent, so "Show" becomes "Show - Ep 2", and "Show - Ep 1"
                    // also becomes "Show - Ep 2".
                    setCurrentDisplayTitle(currentDisplayTitle, if (showName.isNotEmpty()) "$showName - ${nextEp.title}" else nextEp.title)
                    
                    // A manual change requires an ad unless the user is premium.
                    if (!isAutomatic) {
                        // Ad Watch Logic for manual episode change
                        setAdWatched(adWatched, prefManager.isPremium)
                    } else {
                        setAdWatched(adWatched, true) // Automatic play skips ad
                    }
                }
            }
        } catch (e: Exception) { }
    }
}

private fun getCurrentModeIndex(currentModeIndex: MutableState<Int>): Int = currentModeIndex.value

private fun setCurrentModeIndex(currentModeIndex: MutableState<Int>, i: Int) {
    currentModeIndex.value = i
}

// Back first hides the on-screen display; only when it is hidden does it leave the player.
private fun onBackPressed(onBack: () -> Unit, showOsd: MutableState<Boolean>) {
    if (getShowOsd(showOsd)) {
        setShowOsd(showOsd, false)
    } else {
        onBack()
    }
}
