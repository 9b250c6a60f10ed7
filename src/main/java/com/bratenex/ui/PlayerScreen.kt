/*
 * Plays one stream full screen, either through ExoPlayer on a SurfaceView or, for iframe sources,
 * inside a WebView, and lets the user move between episodes, playlist channels or fallback
 * sources. PlayerScreen creates every piece of playback state as a Compose MutableState and hands
 * those cells to top-level functions that write them. Effects keyed on the cells then reload
 * ExoPlayer or the WebView, retry failures, and hide timed overlays. Input comes from touch
 * buttons, the on-screen lists, and remote keys routed through MainActivity.playerKeyHandler into
 * handleRemoteKeyEvent. Video stays hidden behind an ad gate until adWatched is true, and on
 * dispose the player is released.
 */
package com.bratenex.ui

import android.app.Activity
import android.content.Context
import android.content.pm.ActivityInfo
import android.os.Build
import android.view.KeyEvent
import android.view.SurfaceView
import android.view.ViewGroup
import android.view.WindowManager
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import androidx.media3.common.MediaItem
import androidx.media3.datasource.DefaultHttpDataSource
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory
import com.bratenex.MainActivity
import com.bratenex.data.Episode
import com.bratenex.data.FallbackSource
import com.bratenex.data.Movie
import com.bratenex.data.NetworkModule
import com.bratenex.data.PreferencesManager
import com.bratenex.ui.theme.CardDarkSurface
import com.bratenex.ui.theme.TextWhite
import com.bratenex.utils.AdBlockerDialog
import com.bratenex.utils.AdIncompleteDialog
import com.bratenex.utils.AdManager
import com.bratenex.utils.rememberIsTv
import java.util.concurrent.CancellationException
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Plays the playlist entry at newIdx by handing it to playChannel. The ends do not wrap: with 5
 * channels playing index 4, a +1 step asks for 5 and nothing happens, and a step below 0 is
 * ignored the same way.
 */
private fun playChannelFromPlaylist(
    isPlaylistMode: Boolean,
    playlist: List<Movie>?,
    prefManager: PreferencesManager,
    currentPlaylistIdx: MutableState<Int>,
    currentUrl: MutableState<String>,
    currentSource: MutableState<String?>,
    currentDisplayTitle: MutableState<String?>,
    currentIsIframe: MutableState<Boolean>,
    currentIsM3u8: MutableState<Boolean>,
    currentHeaders: MutableState<Map<String, String>?>,
    statusMessage: MutableState<String?>,
    adWatched: MutableState<Boolean>,
    newIdx: Int
) {
    if (!isPlaylistMode) return
    // playlist!! relies on isPlaylistMode being true only with a non-empty playlist, which
    // PlayerScreen derives from the playlist itself. An index outside 0 until size is dropped
    // silently, with no message.
    if (newIdx >= 0 && newIdx < playlist!!.size) {
        val channel = playlist[newIdx]
        playChannel(playlist, prefManager, currentPlaylistIdx, currentUrl, currentSource, currentDisplayTitle, currentIsIframe, currentIsM3u8, currentHeaders, statusMessage, adWatched, channel)
    }
}

/**
 * Switches to fallback newIdx, wrapping round both ends, and marks the ad as watched so that
 * changing source never shows another ad. It does nothing in non-fallback mode or with a null or
 * empty list, which also keeps the modulo below from dividing by zero.
 */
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
    // Double modulo maps any Int, negatives included, into 0 until size. With 3 sources, newIdx -1
    // gives ((-1 % 3) + 3) % 3 = 2 and newIdx 3 gives 0, so previous and next cycle through the
    // list.
    val clamped = ((newIdx % fallbacks.size) + fallbacks.size) % fallbacks.size
    val fb = fallbacks[clamped]
    // Resolve the raw fallback URL into a playable stream URL and whether it is an iframe.
    val (resolved, isIframe) = resolveStreamUrl(fb.url)
    setCurrentFallbackIndex(currentFallbackIndex, clamped)
    setCurrentUrl(currentUrl, resolved)
    setCurrentSource(currentSource, fb.label)
    setCurrentIsIframe(currentIsIframe, isIframe)
    // The HLS flag comes only from the text of the resolved URL, so ".m3u8" anywhere in it counts,
    // the query string included.
    setCurrentIsM3u8(currentIsM3u8, resolved.contains(".m3u8"))
    // Headers are reset so that headers copied from an earlier source or from an intercepted
    // iframe request are not sent to the new one.
    setCurrentHeaders(currentHeaders, null)
    setStatusMessage(statusMessage, null)
    setAdWatched(adWatched, true)
}

/**
 * Fetches a playable URL for the episode at index from NetworkModule.apiService.getPlayUrl on a
 * coroutine in scope, then swaps all stream cells together. A null list or an index outside 0
 * until size returns before anything is launched, so callers may pass a neighbour index without
 * checking it.
 */
internal fun playEpisode(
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
    currentDisplayTitle: MutableState<String?>,
    statusMessage: MutableState<String?>,
    adWatched: MutableState<Boolean>,
    index: Int,
    isAutomatic: Boolean = false
) {
    if (episodes == null || index < 0 || index >= episodes.size) return
    val nextEp = episodes[index]
    
    // State changes only after a response with a non-empty streamUrl, and the status message is
    // cleared then. Any exception leaves the current stream, index and title as they were, and is
    // shown as the status message.
    scope.launch {
        try {
            // A null source is sent as an empty string, not omitted.
            val response = NetworkModule.apiService.getPlayUrl(url = nextEp.url, source = source ?: "")
            // A null data object or an empty streamUrl changes nothing and sets no message, so the
            // press appears to do nothing.
            response.data?.let { data ->
                if (data.streamUrl.isNotEmpty()) {
                    setCurrentUrl(currentUrl, data.streamUrl)
                    setCurrentSource(currentSource, source)
                    setCurrentIdx(currentIdx, index)
                    setCurrentIsIframe(currentIsIframe, data.type == "iframe")
                    // An explicit isM3u8 from the response wins; only when it is null does type
                    // "m3u8" decide.
                    setCurrentIsM3u8(currentIsM3u8, data.isM3u8 ?: (data.type == "m3u8"))
                    setCurrentHeaders(currentHeaders, data.headers)
                    setStatusMessage(statusMessage, null)
                    
                    // Update title to new episode
                    val showName = getCurrentDisplayTitle(currentDisplayTitle)?.substringBefore(" - ") ?: ""
                    setCurrentDisplayTitle(currentDisplayTitle, if (showName.isNotEmpty()) "$showName - ${nextEp.title}" else nextEp.title)
                    
                    // For a manual change by a non-premium user, adWatched goes false. That hides
                    // the video and restarts the ad-gate LaunchedEffect in PlayerScreen, which is
                    // keyed on this value.
                    if (!isAutomatic) {
                        // Ad Watch Logic for manual episode change
                        setAdWatched(adWatched, prefManager.isPremium())
                    } else {
                        setAdWatched(adWatched, true) // Automatic play skips ad
                    }
                }
            }
        } catch (e: Exception) {
            // Cancellation is rethrown so that the coroutine ends quietly when the screen's scope
            // is cancelled. Without the rethrow, leaving the player mid-request would write an
            // error message. kotlinx's CancellationException is this same JVM class.
            if (e is CancellationException) throw e
            setStatusMessage(statusMessage, "Bölüm yüklenemedi: ${e.localizedMessage}")
        }
    }
}

private fun getCurrentModeIndex(currentModeIndex: MutableState<Int>): Int = currentModeIndex.value

private fun setCurrentModeIndex(currentModeIndex: MutableState<Int>, value: Int) {
    currentModeIndex.value = value
}

// Back first hides the on-screen display; only when it is hidden does it leave the player.
private fun onBackPressed(onBack: () -> Unit, showOsd: MutableState<Boolean>) {
    if (getShowOsd(showOsd)) {
        setShowOsd(showOsd, false)
    } else {
        onBack()
    }
}

// Read and write helpers for the player's state cells, and the routine that tunes
// the player to a chosen channel.

private fun getCurrentUrl(currentUrl: MutableState<String>): String {
    // These helpers only read or write .value. Because the cells are Compose snapshot state, each
    // write recomposes the readers and restarts any LaunchedEffect keyed on that value.
    return currentUrl.value
}

private fun setCurrentUrl(currentUrl: MutableState<String>, value: String) {
    currentUrl.value = value
}

private fun getCurrentSource(currentSource: MutableState<String?>): String? {
    return currentSource.value
}

private fun setCurrentSource(currentSource: MutableState<String?>, value: String?) {
    currentSource.value = value
}

private fun getCurrentIdx(currentIdx: MutableState<Int>): Int {
    return currentIdx.value
}

private fun setCurrentIdx(currentIdx: MutableState<Int>, value: Int) {
    currentIdx.value = value
}

private fun getCurrentIsIframe(currentIsIframe: MutableState<Boolean>): Boolean {
    return currentIsIframe.value
}

private fun setCurrentIsIframe(currentIsIframe: MutableState<Boolean>, value: Boolean) {
    currentIsIframe.value = value
}

private fun getCurrentIsM3u8(currentIsM3u8: MutableState<Boolean>): Boolean {
    return currentIsM3u8.value
}

private fun setCurrentIsM3u8(currentIsM3u8: MutableState<Boolean>, value: Boolean) {
    currentIsM3u8.value = value
}

private fun getCurrentHeaders(currentHeaders: MutableState<Map<String, String>?>): Map<String, String>? {
    return currentHeaders.value
}

private fun setCurrentHeaders(currentHeaders: MutableState<Map<String, String>?>, value: Map<String, String>?) {
    currentHeaders.value = value
}

private fun getCurrentDisplayTitle(currentDisplayTitle: MutableState<String?>): String? {
    return currentDisplayTitle.value
}

private fun setCurrentDisplayTitle(currentDisplayTitle: MutableState<String?>, value: String) {
    currentDisplayTitle.value = value
}

private fun getShowAdBlockerDialog(showAdBlockerDialog: MutableState<Boolean>): Boolean {
    return showAdBlockerDialog.value
}

private fun setShowAdBlockerDialog(showAdBlockerDialog: MutableState<Boolean>, value: Boolean) {
    showAdBlockerDialog.value = value
}

private fun getShowAdIncompleteDialog(showAdIncompleteDialog: MutableState<Boolean>): Boolean {
    return showAdIncompleteDialog.value
}

private fun setShowAdIncompleteDialog(showAdIncompleteDialog: MutableState<Boolean>, value: Boolean) {
    showAdIncompleteDialog.value = value
}

private fun getAdWatched(adWatched: MutableState<Boolean>): Boolean {
    return adWatched.value
}

private fun setAdWatched(adWatched: MutableState<Boolean>, value: Boolean) {
    adWatched.value = value
}

private fun getCurrentFallbackIndex(currentFallbackIndex: MutableState<Int>): Int {
    return currentFallbackIndex.value
}

private fun setCurrentFallbackIndex(currentFallbackIndex: MutableState<Int>, value: Int) {
    currentFallbackIndex.value = value
}

private fun getRetryCount(retryCount: MutableState<Int>): Int {
    return retryCount.value
}

private fun setRetryCount(retryCount: MutableState<Int>, value: Int) {
    retryCount.value = value
}

private fun getHasPlayed(hasPlayed: MutableState<Boolean>): Boolean {
    return hasPlayed.value
}

private fun setHasPlayed(hasPlayed: MutableState<Boolean>, value: Boolean) {
    hasPlayed.value = value
}

private fun getLastPlaybackTime(lastPlaybackTime: MutableState<Long>): Long {
    return lastPlaybackTime.value
}

private fun setLastPlaybackTime(lastPlaybackTime: MutableState<Long>, value: Long) {
    lastPlaybackTime.value = value
}

private fun getStatusMessage(statusMessage: MutableState<String?>): String? {
    return statusMessage.value
}

private fun setStatusMessage(statusMessage: MutableState<String?>, value: String?) {
    statusMessage.value = value
}

private fun getShowOsd(showOsd: MutableState<Boolean>): Boolean {
    return showOsd.value
}

private fun setShowOsd(showOsd: MutableState<Boolean>, value: Boolean) {
    showOsd.value = value
}

private fun getOsdFocusColumn(osdFocusColumn: MutableState<Int>): Int {
    return osdFocusColumn.value
}

private fun setOsdFocusColumn(osdFocusColumn: MutableState<Int>, value: Int) {
    osdFocusColumn.value = value
}

private fun getOsdChannelIndex(osdChannelIndex: MutableState<Int>): Int {
    return osdChannelIndex.value
}

private fun setOsdChannelIndex(osdChannelIndex: MutableState<Int>, value: Int) {
    osdChannelIndex.value = value
}

private fun getSelectedCategoryIndex(selectedCategoryIndex: MutableState<Int>): Int {
    return selectedCategoryIndex.value
}

private fun setSelectedCategoryIndex(selectedCategoryIndex: MutableState<Int>, value: Int) {
    selectedCategoryIndex.value = value
}

private fun getChannelNumberInput(channelNumberInput: MutableState<String>): String {
    return channelNumberInput.value
}

private fun setChannelNumberInput(channelNumberInput: MutableState<String>, value: String) {
    channelNumberInput.value = value
}

private fun getShowPlayerControls(showPlayerControls: MutableState<Boolean>): Boolean {
    return showPlayerControls.value
}

private fun setShowPlayerControls(showPlayerControls: MutableState<Boolean>, value: Boolean) {
    showPlayerControls.value = value
}

private fun getControlsInteractionCount(controlsInteractionCount: MutableState<Int>): Int {
    return controlsInteractionCount.value
}

private fun setControlsInteractionCount(controlsInteractionCount: MutableState<Int>, value: Int) {
    controlsInteractionCount.value = value
}

private fun getFavChannelsTrigger(favChannelsTrigger: MutableState<Int>): Int {
    return favChannelsTrigger.value
}

private fun setFavChannelsTrigger(favChannelsTrigger: MutableState<Int>, value: Int) {
    favChannelsTrigger.value = value
}

private fun getCurrentPlaylistIdx(currentPlaylistIdx: MutableState<Int>): Int {
    return currentPlaylistIdx.value
}

private fun setCurrentPlaylistIdx(currentPlaylistIdx: MutableState<Int>, value: Int) {
    currentPlaylistIdx.value = value
}

private fun getShowZappingInfo(showZappingInfo: MutableState<Boolean>): Boolean {
    return showZappingInfo.value
}

private fun setShowZappingInfo(showZappingInfo: MutableState<Boolean>, value: Boolean) {
    showZappingInfo.value = value
}

/**
 * Tunes to one channel. An empty playUrl returns with no state changed. Otherwise the URL is
 * resolved, the channel's playlist position is recorded, every stream cell is replaced, headers
 * and status are cleared, and adWatched is set true so zapping never shows an ad.
 */
private fun playChannel(playlist: List<Movie>?, prefManager: PreferencesManager, currentPlaylistIdx: MutableState<Int>, currentUrl: MutableState<String>, currentSource: MutableState<String?>, currentDisplayTitle: MutableState<String?>, currentIsIframe: MutableState<Boolean>, currentIsM3u8: MutableState<Boolean>, currentHeaders: MutableState<Map<String, String>?>, statusMessage: MutableState<String?>, adWatched: MutableState<Boolean>, ch: Movie) {
    val rawUrl = ch.playUrl
    if (rawUrl.isEmpty()) return
    val (resolved, resolvedIframe) = resolveStreamUrl(rawUrl)
    if (playlist != null) {
        // indexOf compares with equals, so the first equal entry wins. A channel missing from the
        // playlist leaves currentPlaylistIdx where it was, and the next zap then steps from the
        // old position.
        val idx = playlist.indexOf(ch)
        if (idx >= 0) setCurrentPlaylistIdx(currentPlaylistIdx, idx)
    }
    setCurrentUrl(currentUrl, resolved)
    setCurrentSource(currentSource, ch.source)
    setCurrentDisplayTitle(currentDisplayTitle, ch.title)
    setCurrentIsIframe(currentIsIframe, resolvedIframe)
    setCurrentIsM3u8(currentIsM3u8, resolved.contains(".m3u8"))
    setCurrentHeaders(currentHeaders, null)
    setStatusMessage(statusMessage, null)
    setAdWatched(adWatched, true)
    // The raw, unresolved URL is the one stored as the last live TV URL.
    prefManager.setLastLiveTvUrl(rawUrl)
}

// Remote key event handler: maps key presses to channel, episode and OSD changes.
// Returns true when the event is consumed.
private fun handleRemoteKeyEvent(
    isPlaylistMode: Boolean,
    isFallbackMode: Boolean,
    scope: CoroutineScope,
    fallbacks: List<FallbackSource>?,
    playlist: List<Movie>?,
    osdChannels: List<Movie>,
    categories: List<String>,
    prefManager: PreferencesManager,
    episodes: List<Episode>?,
    showPlayerControls: MutableState<Boolean>,
    controlsInteractionCount: MutableState<Int>,
    showOsd: MutableState<Boolean>,
    channelNumberInput: MutableState<String>,
    osdChannelIndex: MutableState<Int>,
    channelListState: LazyListState,
    currentPlaylistIdx: MutableState<Int>,
    currentUrl: MutableState<String>,
    currentSource: MutableState<String?>,
    currentDisplayTitle: MutableState<String?>,
    currentIsIframe: MutableState<Boolean>,
    currentIsM3u8: MutableState<Boolean>,
    currentHeaders: MutableState<Map<String, String>?>,
    statusMessage: MutableState<String?>,
    adWatched: MutableState<Boolean>,
    currentFallbackIndex: MutableState<Int>,
    selectedCategoryIndex: MutableState<Int>,
    currentIdx: MutableState<Int>,
    source: String?,
    nativeEvent: KeyEvent
): Boolean {
    // Only key-down is handled. The matching key-up returns false unconsumed, so a single press
    // acts once.
    if (nativeEvent.action != android.view.KeyEvent.ACTION_DOWN) return false
    
    // Every key-down shows the top bar and bumps the counter. That restarts the 5-second hide
    // timer in PlayerScreen even when the bar is already visible.
    setShowPlayerControls(showPlayerControls, true)
    setControlsInteractionCount(controlsInteractionCount, getControlsInteractionCount(controlsInteractionCount) + 1)
    
    val keyCode = nativeEvent.keyCode
    
    // Digits come from KEYCODE_0..9 (7..16), from KEYCODE_NUMPAD_0..9 (144..153), or from the
    // digit character the KeyEvent reports for any other key. For example, keyCode 12 gives "5"
    // and keyCode 150 gives "6".
    val digit = when {
        keyCode in 7..16 -> (keyCode - 7).toString()
        keyCode in 144..153 -> (keyCode - 144).toString()
        nativeEvent.number in '0'..'9' -> nativeEvent.number.toString()
        else -> null
    }
    
    // In channel or source mode a digit closes the OSD and is appended to the typed number.
    // PlayerScreen jumps once 1.5 s pass with no further digit. In episode mode digits fall
    // through and end up unconsumed.
    if (digit != null && (isPlaylistMode || isFallbackMode)) {
        setShowOsd(showOsd, false)
        setChannelNumberInput(channelNumberInput, getChannelNumberInput(channelNumberInput) + digit)
        return true
    }
    
    val isUp = keyCode == android.view.KeyEvent.KEYCODE_DPAD_UP
    val isDown = keyCode == android.view.KeyEvent.KEYCODE_DPAD_DOWN
    val isLeft = keyCode == android.view.KeyEvent.KEYCODE_DPAD_LEFT
    val isRight = keyCode == android.view.KeyEvent.KEYCODE_DPAD_RIGHT
    val isEnter = keyCode == android.view.KeyEvent.KEYCODE_DPAD_CENTER ||
                  keyCode == android.view.KeyEvent.KEYCODE_ENTER ||
                  keyCode == android.view.KeyEvent.KEYCODE_NUMPAD_ENTER
    val isBack = keyCode == android.view.KeyEvent.KEYCODE_BACK ||
                 keyCode == android.view.KeyEvent.KEYCODE_ESCAPE
    
    // Back is consumed only to close an open OSD. With the OSD hidden it falls through to the
    // final return false.
    if (isBack) {
        if (getShowOsd(showOsd)) {
            setShowOsd(showOsd, false)
            return true
        }
    } else if (isUp) {
        // With the OSD open, Up moves the highlight up one row. The scroll target is one row above
        // the highlight so the highlighted row is not pinned to the top edge: highlight 5 becomes
        // 4, and the list scrolls to 3. At row 0 nothing moves, but the key is still consumed.
        if (getShowOsd(showOsd)) {
            if (isPlaylistMode) {
                if (getOsdChannelIndex(osdChannelIndex) > 0) {
                    setOsdChannelIndex(osdChannelIndex, getOsdChannelIndex(osdChannelIndex) - 1)
                    scope.launch {
                        channelListState.animateScrollToItem((getOsdChannelIndex(osdChannelIndex) - 1).coerceAtLeast(0))
                    }
                }
            } else if (isFallbackMode && fallbacks != null) {
                if (getOsdChannelIndex(osdChannelIndex) > 0) {
                    setOsdChannelIndex(osdChannelIndex, getOsdChannelIndex(osdChannelIndex) - 1)
                    scope.launch {
                        channelListState.animateScrollToItem((getOsdChannelIndex(osdChannelIndex) - 1).coerceAtLeast(0))
                    }
                }
            } else {
                return false
            }
        } else {
            // With the OSD hidden, Up plays the next channel (index +1) and stops at the last one.
            // In fallback mode it plays the next source and wraps.
            if (isPlaylistMode && playlist != null) {
                playChannelFromPlaylist(
                    isPlaylistMode, playlist, prefManager, currentPlaylistIdx, currentUrl, currentSource, 
                    currentDisplayTitle, currentIsIframe, currentIsM3u8, currentHeaders, statusMessage, adWatched, 
                    getCurrentPlaylistIdx(currentPlaylistIdx) + 1
                )
            } else if (isFallbackMode && fallbacks != null) {
                playFallbackSource(
                    isFallbackMode, fallbacks, currentFallbackIndex, currentUrl, currentSource, 
                    currentIsIframe, currentIsM3u8, currentHeaders, statusMessage, adWatched, 
                    getCurrentFallbackIndex(currentFallbackIndex) + 1
                )
            } else {
                return false
            }
        }
        return true
    } else if (isDown) {
        if (getShowOsd(showOsd)) {
            if (isPlaylistMode) {
                // In playlist mode the lower bound is osdChannels, the filtered channels of the
                // selected category, not the whole playlist.
                if (getOsdChannelIndex(osdChannelIndex) < osdChannels.size - 1) {
                    setOsdChannelIndex(osdChannelIndex, getOsdChannelIndex(osdChannelIndex) + 1)
                    scope.launch {
                        channelListState.animateScrollToItem((getOsdChannelIndex(osdChannelIndex) - 1).coerceAtLeast(0))
                    }
                }
            } else if (isFallbackMode && fallbacks != null) {
                if (getOsdChannelIndex(osdChannelIndex) < fallbacks.size - 1) {
                    setOsdChannelIndex(osdChannelIndex, getOsdChannelIndex(osdChannelIndex) + 1)
                    scope.launch {
                        channelListState.animateScrollToItem((getOsdChannelIndex(osdChannelIndex) - 1).coerceAtLeast(0))
                    }
                }
            } else {
                return false
            }
        } else {
            // With the OSD hidden, Down plays the previous channel or source, the mirror of Up.
            if (isPlaylistMode && playlist != null) {
                playChannelFromPlaylist(
                    isPlaylistMode, playlist, prefManager, currentPlaylistIdx, currentUrl, currentSource, 
                    currentDisplayTitle, currentIsIframe, currentIsM3u8, currentHeaders, statusMessage, adWatched, 
                    getCurrentPlaylistIdx(currentPlaylistIdx) - 1
                )
            } else if (isFallbackMode && fallbacks != null) {
                playFallbackSource(
                    isFallbackMode, fallbacks, currentFallbackIndex, currentUrl, currentSource, 
                    currentIsIframe, currentIsM3u8, currentHeaders, statusMessage, adWatched, 
                    getCurrentFallbackIndex(currentFallbackIndex) - 1
                )
            } else {
                return false
            }
        }
        return true
    } else if (isEnter) {
        if (isPlaylistMode) {
            // The first Enter opens the OSD on the playing channel's own category with that
            // channel highlighted. A second Enter plays whatever is highlighted.
            if (!getShowOsd(showOsd)) {
                // Find current playing channel's category
                val currentCh = playlist?.getOrNull(getCurrentPlaylistIdx(currentPlaylistIdx))
                // The category falls back to the league. A blank, null or unlisted category leaves
                // selectedCategoryIndex unchanged, and the channel list used is then the current
                // osdChannels.
                val chCat = currentCh?.category ?: currentCh?.league
                val chCatIdx = if (!chCat.isNullOrBlank()) categories.indexOf(chCat).takeIf { it >= 0 } else null
                if (chCatIdx != null) {
                    setSelectedCategoryIndex(selectedCategoryIndex, chCatIdx)
                }
                
                // Example: categories ["TÜMÜ", "FAVORİLER", "Spor"] and a playing channel in
                // "Spor". chCatIdx is 2 and the list is every playlist entry in "Spor". If the
                // playing channel is fourth in that list, the highlight becomes 3 and the list
                // scrolls to 2.
                val categoryChannelsVal = run {
                    val cat = chCatIdx?.let { categories[it] }
                    if (cat == null) osdChannels 
                    else playlist?.filter { ch ->
                        (ch.category ?: ch.league) == cat
                    } ?: emptyList()
                }
                // Index of the playing channel within the category's channel list
                val playingChIdx = currentCh?.let { categoryChannelsVal.indexOf(it) }?.coerceAtLeast(0) ?: 0
                // A playing channel missing from the list makes indexOf return -1, which is
                // clamped to 0, so the first row is highlighted.
                setOsdChannelIndex(osdChannelIndex, playingChIdx)
                setShowOsd(showOsd, true)
                scope.launch {
                    channelListState.scrollToItem((playingChIdx - 1).coerceAtLeast(0))
                }
            } else {
                // The second Enter rebuilds the selected category's list here, reading favourites
                // afresh, and applies the highlighted index to it. An index with no entry plays
                // nothing, but the OSD still closes.
                val activeCat = categories.getOrNull(getSelectedCategoryIndex(selectedCategoryIndex)) ?: "TÜMÜ"
                val activeChannels = when (activeCat) {
                    "FAVORİLER" -> {
                        val favSet = prefManager.getFavoriteChannels()
                        playlist?.filter { favSet.contains(it.playUrl) } ?: emptyList()
                    }
                    "TÜMÜ" -> playlist ?: emptyList()
                    else -> playlist?.filter { (it.category ?: it.league) == activeCat } ?: emptyList()
                }
                val selectedChannel = activeChannels.getOrNull(getOsdChannelIndex(osdChannelIndex))
                if (selectedChannel != null) {
                    playChannel(
                        playlist, prefManager, currentPlaylistIdx, currentUrl, currentSource, 
                        currentDisplayTitle, currentIsIframe, currentIsM3u8, currentHeaders, statusMessage, adWatched, 
                        selectedChannel
                    )
                }
                setShowOsd(showOsd, false)
            }
            return true
        } else if (isFallbackMode && fallbacks != null) {
            // Fallback mode follows the same two-step Enter. Opening highlights the currently
            // playing source and scrolls so that it sits one row below the top.
            if (!getShowOsd(showOsd)) {
                setShowOsd(showOsd, true)
                setOsdChannelIndex(osdChannelIndex, getCurrentFallbackIndex(currentFallbackIndex))
                scope.launch {
                    channelListState.scrollToItem((getCurrentFallbackIndex(currentFallbackIndex) - 1).coerceAtLeast(0))
                }
            } else {
                // The range check keeps an out-of-range highlight from playing anything. Passed
                // straight to playFallbackSource, such an index would wrap to some other source.
                if (getOsdChannelIndex(osdChannelIndex) in fallbacks.indices) {
                    playFallbackSource(
                        isFallbackMode, fallbacks, currentFallbackIndex, currentUrl, currentSource, 
                        currentIsIframe, currentIsM3u8, currentHeaders, statusMessage, adWatched, 
                        getOsdChannelIndex(osdChannelIndex)
                    )
                }
                setShowOsd(showOsd, false)
            }
            return true
        }
    } else if (isLeft) {
        // With the OSD open in playlist mode, Left selects the previous category and resets the
        // highlight and scroll to the first channel. At the first category nothing changes. In
        // fallback mode Left and Right only close the list.
        if (getShowOsd(showOsd)) {
            if (isPlaylistMode) {
                if (getSelectedCategoryIndex(selectedCategoryIndex) > 0) {
                    setSelectedCategoryIndex(selectedCategoryIndex, getSelectedCategoryIndex(selectedCategoryIndex) - 1)
                    setOsdChannelIndex(osdChannelIndex, 0)
                    scope.launch {
                        channelListState.scrollToItem(0)
                    }
                }
            } else if (isFallbackMode) {
                setShowOsd(showOsd, false)
            } else {
                return false
            }
        } else {
            // With the OSD hidden, Left steps back one channel or source, the same as Down.
            if (isPlaylistMode && playlist != null) {
                playChannelFromPlaylist(
                    isPlaylistMode, playlist, prefManager, currentPlaylistIdx, currentUrl, currentSource, 
                    currentDisplayTitle, currentIsIframe, currentIsM3u8, currentHeaders, statusMessage, adWatched, 
                    getCurrentPlaylistIdx(currentPlaylistIdx) - 1
                )
            } else if (isFallbackMode && fallbacks != null) {
                playFallbackSource(
                    isFallbackMode, fallbacks, currentFallbackIndex, currentUrl, currentSource, 
                    currentIsIframe, currentIsM3u8, currentHeaders, statusMessage, adWatched, 
                    getCurrentFallbackIndex(currentFallbackIndex) - 1
                )
            } else {
                return false
            }
        }
        return true
    } else if (isRight) {
        if (getShowOsd(showOsd)) {
            // Right selects the next category and resets the highlight, mirroring Left, until the
            // last category.
            if (isPlaylistMode) {
                if (getSelectedCategoryIndex(selectedCategoryIndex) < categories.size - 1) {
                    setSelectedCategoryIndex(selectedCategoryIndex, getSelectedCategoryIndex(selectedCategoryIndex) + 1)
                    setOsdChannelIndex(osdChannelIndex, 0)
                    scope.launch {
                        channelListState.scrollToItem(0)
                    }
                } else {
                    // Last category reached — hide the OSD
                    setShowOsd(showOsd, false)
                }
            } else if (isFallbackMode) {
                setShowOsd(showOsd, false)
            } else {
                return false
            }
        } else {
            // With the OSD hidden, Right plays the next channel or source, the same as Up.
            if (isPlaylistMode && playlist != null) {
                playChannelFromPlaylist(
                    isPlaylistMode, playlist, prefManager, currentPlaylistIdx, currentUrl, currentSource, 
                    currentDisplayTitle, currentIsIframe, currentIsM3u8, currentHeaders, statusMessage, adWatched, 
                    getCurrentPlaylistIdx(currentPlaylistIdx) + 1
                )
            } else if (isFallbackMode && fallbacks != null) {
                playFallbackSource(
                    isFallbackMode, fallbacks, currentFallbackIndex, currentUrl, currentSource, 
                    currentIsIframe, currentIsM3u8, currentHeaders, statusMessage, adWatched, 
                    getCurrentFallbackIndex(currentFallbackIndex) + 1
                )
            } else {
                return false
            }
        }
        return true
    } else if (keyCode == android.view.KeyEvent.KEYCODE_MEDIA_NEXT) {
        // Media-next tries playlist first, then fallbacks, then episodes. An episode advances only
        // when a later one exists, and it counts as manual, so non-premium users meet the ad gate.
        // The key is consumed even when nothing changes.
        if (isPlaylistMode && playlist != null) {
            playChannelFromPlaylist(
                isPlaylistMode, playlist, prefManager, currentPlaylistIdx, currentUrl, currentSource, 
                currentDisplayTitle, currentIsIframe, currentIsM3u8, currentHeaders, statusMessage, adWatched, 
                getCurrentPlaylistIdx(currentPlaylistIdx) + 1
            )
        } else if (isFallbackMode && fallbacks != null) {
            playFallbackSource(
                isFallbackMode, fallbacks, currentFallbackIndex, currentUrl, currentSource, 
                currentIsIframe, currentIsM3u8, currentHeaders, statusMessage, adWatched, 
                getCurrentFallbackIndex(currentFallbackIndex) + 1
            )
        } else if (episodes != null && getCurrentIdx(currentIdx) < episodes.size - 1) {
            playEpisode(
                episodes, scope, source, prefManager, currentUrl, currentSource, currentIdx, 
                currentIsIframe, currentIsM3u8, currentHeaders, currentDisplayTitle, statusMessage, adWatched, 
                getCurrentIdx(currentIdx) + 1, false
            )
        }
        return true
    } else if (keyCode == android.view.KeyEvent.KEYCODE_MEDIA_PREVIOUS) {
        // Media-previous mirrors media-next. An episode steps back only from an index above 0.
        if (isPlaylistMode && playlist != null) {
            playChannelFromPlaylist(
                isPlaylistMode, playlist, prefManager, currentPlaylistIdx, currentUrl, currentSource, 
                currentDisplayTitle, currentIsIframe, currentIsM3u8, currentHeaders, statusMessage, adWatched, 
                getCurrentPlaylistIdx(currentPlaylistIdx) - 1
            )
        } else if (isFallbackMode && fallbacks != null) {
            playFallbackSource(
                isFallbackMode, fallbacks, currentFallbackIndex, currentUrl, currentSource, 
                currentIsIframe, currentIsM3u8, currentHeaders, statusMessage, adWatched, 
                getCurrentFallbackIndex(currentFallbackIndex) - 1
            )
        } else if (episodes != null && getCurrentIdx(currentIdx) > 0) {
            playEpisode(
                episodes, scope, source, prefManager, currentUrl, currentSource, currentIdx, 
                currentIsIframe, currentIsM3u8, currentHeaders, currentDisplayTitle, statusMessage, adWatched, 
                getCurrentIdx(currentIdx) - 1, false
            )
        }
        return true
    }
    // Any other key returns false, as do Back with the OSD hidden and Enter in episode mode, so
    // the key is left for other handlers.
    return false
}

// Helpers that wire up the player:
// remote key handling, WebView creation and URL loading, and playback listener setup.
private fun currentRemoteKeyHandler(currentHandleRemoteKeyEvent: androidx.compose.runtime.State<(KeyEvent) -> Boolean>): (KeyEvent) -> Boolean {
    // Reads the State on every call. The lambda installed once in MainActivity therefore always
    // runs the handler from the latest composition, with the current osdChannels and categories.
    return currentHandleRemoteKeyEvent.value
}

/**
 * On entry, forces landscape, lets content extend into short-edge display cutouts on API 28 and
 * later, hides the system bars (a swipe reveals them briefly), and installs the global key
 * handler. On dispose, orientation is reset only on non-TV devices and the bars are shown again.
 * With no Activity, only the key handler is installed.
 */
private fun remoteKeyEffect(activity: Activity?, currentHandleRemoteKeyEvent: androidx.compose.runtime.State<(KeyEvent) -> Boolean>, isTv: Boolean, effectScope: DisposableEffectScope): DisposableEffectResult {
    activity?.let { act ->
        act.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
        val window = act.window
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            val params = window.attributes
            params.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES
        }
        val decorView = window.decorView
        val controller = WindowInsetsControllerCompat(window, decorView)
        controller.hide(WindowInsetsCompat.Type.systemBars())
        controller.systemBarsBehavior = WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
    }
    // The lambda reads through the State instead of capturing one handler, so it never needs
    // reinstalling when the screen recomposes.
    MainActivity.playerKeyHandler = { event -> currentRemoteKeyHandler(currentHandleRemoteKeyEvent).invoke(event) }
    return effectScope.onDispose {
        // Undo the fullscreen landscape setup when leaving the player
        if (activity != null) {
            if (!isTv) {
                activity.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
            }
            val window = activity.window
            WindowInsetsControllerCompat(window, window.decorView).show(WindowInsetsCompat.Type.systemBars())
        }
    }
}

internal fun MutableState<WebView?>.webViewInstance(): WebView? = this.value

private fun MutableState<WebView?>.setWebViewInstance(view: WebView?) { this.value = view }

/**
 * Builds the full-size black WebView used for iframe sources and stores it in webViewInstance so
 * that it can be disposed later. JavaScript, DOM storage, databases, autoplay without a user
 * gesture and mixed content are enabled. Script-opened and multiple windows are refused so that
 * popups do not replace the player page.
 */
private fun createPlayerWebView(context: Context, webViewInstance: MutableState<WebView?>, isTv: Boolean, scope: CoroutineScope, source: String?, currentIsIframe: MutableState<Boolean>, currentUrl: MutableState<String>, currentIsM3u8: MutableState<Boolean>, currentHeaders: MutableState<Map<String, String>?>, factoryContext: Context): WebView {
    return WebView(context).apply {
        webViewInstance.setWebViewInstance(this)
        layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        setBackgroundColor(android.graphics.Color.BLACK)

        val androidMobileUA = "Mozilla/5.0 (Linux; Android 14) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/120.0.0.0 Mobile Safari/537.36"
        settings.javaScriptEnabled = true
        settings.domStorageEnabled = true
        settings.databaseEnabled = true
        settings.mediaPlaybackRequiresUserGesture = false
        settings.mixedContentMode = WebSettings.MIXED_CONTENT_ALWAYS_ALLOW
        settings.setSupportMultipleWindows(false)
        settings.javaScriptCanOpenWindowsAutomatically = false
        // The user-agent string depends on the device: a TV-style string on TV, a mobile Android
        // string otherwise.
        settings.userAgentString = if (isTv) {
            "Mozilla/5.0 (SMART-TV; Linux; Tizen 6.0) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/88.0.4324.182 TV Safari/537.36"
        } else {
            androidMobileUA
        }

        // The client receives the same stream state cells and the source name, so it can write to
        // the cells while a page loads.
        webViewClient = PlayerWebViewClient(scope, source, currentIsIframe, currentUrl, currentIsM3u8, currentHeaders)
        webChromeClient = PlayerWebChromeClient()
    }
}

/**
 * Runs on each AndroidView update. It loads only when the wanted URL differs from the WebView's
 * current URL, so a recomposition does not restart the page. The source name, lowercased and
 * trimmed, is matched by substring to decide which extra request headers go with the load.
 */
private fun loadPlayerUrl(source: String?, currentUrl: MutableState<String>, webView: WebView) {
    val finalUrlToLoad = getCurrentUrl(currentUrl)
    val headers = mutableMapOf<String, String>()
    val srcLower = source?.lowercase()?.trim() ?: ""
    if (srcLower.contains("dizipal") || srcLower.contains("exxen") || srcLower.contains("gain") || srcLower.contains("hbo") || srcLower.contains("tabi")) {
        headers["Referer"] = "https://mobileuygulama.com/"
        headers["Origin"] = "https://mobileuygulama.com"
    } else if (srcLower.contains("filmhane")) {
        headers["Referer"] = "https://www.filmhane.shop/"
    }
    // The headers apply only to this top-level load call, not to the requests the page makes
    // afterwards.
    if (webView.url != finalUrlToLoad) {
        webView.loadUrl(finalUrlToLoad, headers)
    }
}

private fun MutableState<String?>.readPlayerError(): String? = this.value

internal fun MutableState<String?>.writePlayerError(value: String?) { this.value = value }

internal fun androidx.compose.runtime.State<String>.readCurrentUrl(): String = this.value

private fun androidx.compose.runtime.State<String?>.readCurrentSource(): String? = this.value

private fun androidx.compose.runtime.State<Map<String, String>?>.readCurrentHeaders(): Map<String, String>? = this.value

private fun androidx.compose.runtime.State<Boolean>.readCurrentIsM3u8(): Boolean = this.value

/**
 * Attaches one PlayerPlaybackListener that shares the player's state cells, the saved position and
 * a fresh mutable Boolean box starting false. Each run of the effect creates its own box. The
 * listener is removed on dispose so that a released player holds no callbacks into this screen.
 */
private fun playerListenerEffect(exoPlayer: ExoPlayer, prefManager: PreferencesManager, url: String, playerError: MutableState<String?>, lastPlaybackTime: MutableState<Long>, savedPosition: Long, episodes: List<Episode>?, hasPlayed: MutableState<Boolean>, retryCount: MutableState<Int>, currentUrlState: androidx.compose.runtime.State<String>, currentIdx: MutableState<Int>, statusMessage: MutableState<String?>, scope: CoroutineScope, source: String?, currentUrl: MutableState<String>, currentSource: MutableState<String?>, currentIsIframe: MutableState<Boolean>, currentIsM3u8: MutableState<Boolean>, currentHeaders: MutableState<Map<String, String>?>, currentDisplayTitle: MutableState<String?>, adWatched: MutableState<Boolean>, effectScope: DisposableEffectScope): DisposableEffectResult {
    val didSeekToSavedPos = Ref.BooleanRef()
    val listener = PlayerPlaybackListener(didSeekToSavedPos, prefManager, url, playerError, lastPlaybackTime, savedPosition, exoPlayer, episodes, hasPlayed, retryCount, currentUrlState, currentIdx, statusMessage, scope, source, currentUrl, currentSource, currentIsIframe, currentIsM3u8, currentHeaders, currentDisplayTitle, adWatched)
    exoPlayer.addListener(listener)

    return effectScope.onDispose {
        exoPlayer.removeListener(listener)
    }
}

// Helpers for the player screen: the disposal effect, the on-screen channel and fallback
// lists, the back control and the ad dialog actions.

private fun DisposableEffectScope.playerDisposeEffect(
    exoPlayer: ExoPlayer,
    prefManager: PreferencesManager,
    url: String,
    title: String?,
    currentDisplayTitle: MutableState<String?>,
): DisposableEffectResult = onDispose {
    // Remember what was playing before the player goes away
    (title ?: currentDisplayTitle.value)?.let { prefManager.saveTitleForUrl(url, it) }
    // The title passed in when the screen opened takes precedence over the current display title.
    // A screen opened as "Dizi" that moved on to a later episode still saves "Dizi". The player is
    // released last, and nothing may touch exoPlayer afterwards.
    exoPlayer.release()
}

private fun onBackControlTap(
    onBack: () -> Unit,
    showPlayerControls: MutableState<Boolean>,
    controlsInteractionCount: MutableState<Int>,
) {
    showPlayerControls.value = true
    // Bumping the counter restarts the hide timer before leaving, matching every other interaction
    // with the bar.
    controlsInteractionCount.value++
    onBack()
}

/**
 * One button per channel of the selected category. A row is current when it equals the playlist
 * entry at currentPlaylistIdx. A tap writes the stream cells straight from the channel's own
 * fields: raw playUrl, iframe and m3u8 flags from channel.type, empty source, headers and status.
 * adWatched is left untouched, and the last live TV URL is stored by the currentPlaylistIdx effect
 * when the index changes.
 */
private fun LazyListScope.osdChannelItems(
    osdChannels: List<Movie>,
    playlist: List<Movie>,
    currentPlaylistIdx: MutableState<Int>,
    favChannelsTrigger: MutableState<Int>,
    prefManager: PreferencesManager,
    osdChannelIndex: MutableState<Int>,
    currentUrl: MutableState<String>,
    currentSource: MutableState<String?>,
    currentDisplayTitle: MutableState<String?>,
    currentIsIframe: MutableState<Boolean>,
    currentIsM3u8: MutableState<Boolean>,
    currentHeaders: MutableState<Map<String, String>?>,
    statusMessage: MutableState<String?>,
    adWatched: MutableState<Boolean>,
    showOsd: MutableState<Boolean>,
) {
    itemsIndexed(osdChannels) { idx, channel ->
        // Reading the trigger makes the list recompose when favourites change
        val isFavorite = favChannelsTrigger.value >= 0 && prefManager.getFavoriteChannels().contains(channel.playUrl)
        val isCurrent = playlist.getOrNull(currentPlaylistIdx.value) == channel
        Button(
            onClick = {
                val playlistIdx = playlist.indexOf(channel)
                if (playlistIdx >= 0) currentPlaylistIdx.value = playlistIdx
                osdChannelIndex.value = idx
                currentUrl.value = channel.playUrl
                currentSource.value = ""
                currentDisplayTitle.value = channel.title
                currentIsIframe.value = channel.type == "iframe"
                currentIsM3u8.value = channel.type == "m3u8"
                currentHeaders.value = emptyMap()
                statusMessage.value = ""
                showOsd.value = false
            },
            shape = RoundedCornerShape(4.dp),
            colors = ButtonDefaults.buttonColors(
                containerColor = if (isCurrent) Color.Green else CardDarkSurface,
            ),
            modifier = Modifier.height(32.dp),
        ) {
            // Favourites get a star prefix. The current row shows black text so it stays readable
            // on the green button.
            PlayerLabelText(
                text = if (isFavorite) "★ ${channel.title}" else channel.title,
                fontWeight = FontWeight.Bold,
                color = if (isCurrent) Color.Black else Color.White,
            )
        }
    }
}

/**
 * One button per fallback source. A tap writes the source's own url and type straight into the
 * cells and sets currentFallbackIndex and the highlight to the tapped row. The row colour shows
 * green for the active source in fallback mode, one fixed colour for m3u8, another for iframe, and
 * the dark surface otherwise.
 */
private fun LazyListScope.fallbackItems(
    fallbacks: List<FallbackSource>,
    osdChannelIndex: MutableState<Int>,
    currentFallbackIndex: MutableState<Int>,
    isFallbackMode: Boolean,
    currentUrl: MutableState<String>,
    currentSource: MutableState<String?>,
    currentIsIframe: MutableState<Boolean>,
    currentIsM3u8: MutableState<Boolean>,
    currentHeaders: MutableState<Map<String, String>?>,
    statusMessage: MutableState<String?>,
    adWatched: MutableState<Boolean>,
    showOsd: MutableState<Boolean>,
) {
    itemsIndexed(fallbacks) { fbIdx, fb ->
        val isActiveFallback = isFallbackMode && currentFallbackIndex.value == fbIdx
        Button(
            onClick = {
                currentFallbackIndex.value = fbIdx
                osdChannelIndex.value = fbIdx
                currentUrl.value = fallbacks[fbIdx].url
                currentSource.value = fb.label
                currentIsIframe.value = fb.type == "iframe"
                currentIsM3u8.value = fb.type == "m3u8"
                currentHeaders.value = emptyMap()
                statusMessage.value = ""
                showOsd.value = false
            },
            shape = RoundedCornerShape(4.dp),
            colors = ButtonDefaults.buttonColors(
                containerColor = when {
                    isActiveFallback -> Color.Green
                    fb.type == "m3u8" -> Color(0xFFE50914)
                    fb.type == "iframe" -> Color(0xFF2196F3)
                    else -> CardDarkSurface
                },
            ),
            modifier = Modifier.height(32.dp),
        ) {
            PlayerLabelText(
                text = fb.label,
                fontWeight = FontWeight.Bold,
                color = if (isActiveFallback) Color.Black else Color.White,
            )
        }
    }
}

// =============================================================================
// Reklam diyaloğu aksiyonları
// =============================================================================

private fun onAdWatchClick(
    scope: CoroutineScope,
    activity: Activity,
    adManager: AdManager,
    showAdBlockerDialog: MutableState<Boolean>,
    showAdIncompleteDialog: MutableState<Boolean>,
    adWatched: MutableState<Boolean>,
) {
    // Closes the blocker dialog first, then shows a rewarded ad. Earning the reward sets adWatched
    // true, which renders the video and lets the load effect start. A close without the reward
    // opens the incomplete dialog instead. When the reward is earned, the dismiss callback
    // receives true and does nothing.
    showAdBlockerDialog.value = false
    scope.launch {
        adManager.showRewardedAd(
            activity = activity,
            onUserEarnedReward = { adWatched.value = true },
            onAdDismissedOrFailed = { earned ->
                if (!earned) { showAdIncompleteDialog.value = true }
            },
        )
    }
}

private fun onAdIncompleteDismiss(
    showAdIncompleteDialog: MutableState<Boolean>,
    onBack: () -> Unit,
) {
    // Dismissing the incomplete dialog leaves the player altogether; no second ad is offered from
    // here.
    showAdIncompleteDialog.value = false
    onBack()
}

@Composable
fun PlayerLabelText(text: String, fontWeight: FontWeight, color: Color) {
    // Fixed 12 sp, one line with an ellipsis, so long titles cannot grow the fixed 32 dp buttons
    // that use this text.
    Text(text = text, fontWeight = fontWeight, color = color, fontSize = 12.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
}

// A stream the iframe page requests moves playback from the WebView to ExoPlayer, with the
// headers the page sent for it; once moved, later requests of the page change nothing.
internal fun interceptStream(view: WebView?, url: String, isM3u8: Boolean, request: WebResourceRequest, source: String?, currentIsIframe: MutableState<Boolean>, currentUrl: MutableState<String>, currentIsM3u8: MutableState<Boolean>, currentHeaders: MutableState<Map<String, String>?>) {
    // Acts only while the iframe flag is set, so after the first capture later requests are
    // ignored. Clearing the flag last swaps the WebView for the SurfaceView. The load effect,
    // which skips iframe sources, then builds a media source carrying the copied request headers.
    if (!getCurrentIsIframe(currentIsIframe)) return
    view?.stopLoading()
    setCurrentHeaders(currentHeaders, request.requestHeaders)
    setCurrentIsM3u8(currentIsM3u8, isM3u8)
    setCurrentUrl(currentUrl, url)
    setCurrentIsIframe(currentIsIframe, false)
}

/**
 * Owns all of the player's state and wires the helpers together. The parameters only seed the
 * state: each remember has no keys, so later changes to url, source, title or indexes are ignored
 * while the screen stays composed.
 */
@Composable
fun PlayerScreen(
    url: String,
    source: String?,
    isIframe: Boolean,
    episodes: List<Episode>?,
    currentIndex: Int,
    headers: Map<String, String>?,
    isM3u8: Boolean,
    title: String?,
    fallbacks: List<FallbackSource>?,
    playlist: List<Movie>?,
    playlistIndex: Int,
    startPosition: Long,
    onBack: () -> Unit
) {
    val context = LocalContext.current
    // When the context is not an Activity, orientation and system-bar handling are skipped, and
    // dismissing the ad blocker dialog does nothing.
    val activity = context as? Activity
    val isTv = rememberIsTv()
    val scope = rememberCoroutineScope()
    val prefManager = remember { PreferencesManager(context) }
    val adManager = remember { AdManager() }

    val currentUrl = remember { mutableStateOf(url) }
    val currentSource = remember { mutableStateOf(source) }
    val currentIdx = remember { mutableStateOf(currentIndex) }
    val currentIsIframe = remember { mutableStateOf(isIframe) }
    val currentIsM3u8 = remember { mutableStateOf(isM3u8) }
    val currentHeaders = remember { mutableStateOf(headers) }
    val currentDisplayTitle = remember { mutableStateOf(title) }
    val showAdBlockerDialog = remember { mutableStateOf(false) }
    val showAdIncompleteDialog = remember { mutableStateOf(false) }
    // A premium user plays at once; everyone else passes the ad gate first.
    val adWatched = remember { mutableStateOf(prefManager.isPremium()) }
    // The fallback index starts at 0, so the first source counts as current even when url came
    // from somewhere else.
    val currentFallbackIndex = remember { mutableStateOf(0) }
    val retryCount = remember { mutableStateOf(0) }
    val hasPlayed = remember { mutableStateOf(false) }
    val lastPlaybackTime = remember { mutableStateOf(0L) }
    val statusMessage = remember { mutableStateOf<String?>(null) }
    val showOsd = remember { mutableStateOf(false) }
    val osdChannelIndex = remember { mutableStateOf(0) }
    val selectedCategoryIndex = remember { mutableStateOf(0) }
    val channelNumberInput = remember { mutableStateOf("") }
    val showPlayerControls = remember { mutableStateOf(true) }
    val controlsInteractionCount = remember { mutableStateOf(0) }
    val favChannelsTrigger = remember { mutableStateOf(0) }
    val currentPlaylistIdx = remember { mutableStateOf(playlistIndex) }
    val showZappingInfo = remember { mutableStateOf(false) }
    val playerError = remember { mutableStateOf<String?>(null) }
    val webViewInstance = remember { mutableStateOf<WebView?>(null) }
    val channelListState = rememberLazyListState()

    // Both modes can be true at once. Every handler checks playlist mode first, so a playlist wins
    // over fallbacks.
    val isPlaylistMode = !playlist.isNullOrEmpty()
    val isFallbackMode = !fallbacks.isNullOrEmpty()
    val categories = remember(playlist) {
        // Two fixed entries come first, then the distinct non-blank category-or-league values in
        // playlist order. Entries tagged Spor, Haber, Spor and blank give ["TÜMÜ", "FAVORİLER",
        // "Spor", "Haber"].
        listOf("TÜMÜ", "FAVORİLER") + (playlist ?: emptyList()).mapNotNull { it.category ?: it.league }.filter { it.isNotBlank() }.distinct()
    }
    // The channels of the chosen category, as the OSD lists them; favourites are read again when toggled
    val osdChannels = remember(playlist, getSelectedCategoryIndex(selectedCategoryIndex), getFavChannelsTrigger(favChannelsTrigger)) {
        // A selected index with no category falls back to "TÜMÜ", the whole playlist. The
        // favourites branch reads preferences once per channel on each rebuild.
        when (val cat = categories.getOrNull(getSelectedCategoryIndex(selectedCategoryIndex)) ?: "TÜMÜ") {
            "FAVORİLER" -> playlist?.filter { prefManager.getFavoriteChannels().contains(it.playUrl) } ?: emptyList()
            "TÜMÜ" -> playlist ?: emptyList()
            else -> playlist?.filter { (it.category ?: it.league) == cat } ?: emptyList()
        }
    }

    // Ad gate: runs whenever playback waits for an ad (at start, and after a manual episode change)
    LaunchedEffect(getAdWatched(adWatched)) {
        // The premium flag is read again when the effect runs, so a user who turned premium after
        // the screen opened skips the gate.
        if (!getAdWatched(adWatched) && !prefManager.isPremium()) {
            checkAdGate(adManager, activity, showAdBlockerDialog, adWatched, showAdIncompleteDialog)
        }
    }

    // ExoPlayer: resumes at startPosition, else at the position stored for this URL.
    val exoPlayer = remember { ExoPlayer.Builder(context).build() }
    // A startPosition above 0 wins. Otherwise the position stored for the original url is used.
    // The value is computed once and stays tied to that url after episode or channel changes.
    val savedPosition = remember { if (startPosition > 0) startPosition else prefManager.getPlaybackPosition(url) }
    // Keyed on the player instance, which never changes, so the listener is attached once for the
    // screen's lifetime.
    DisposableEffect(exoPlayer) {
        playerListenerEffect(exoPlayer, prefManager, url, playerError, lastPlaybackTime, savedPosition, episodes, hasPlayed, retryCount, currentUrl, currentIdx, statusMessage, scope, source, currentUrl, currentSource, currentIsIframe, currentIsM3u8, currentHeaders, currentDisplayTitle, adWatched, this)
    }
    // Effects are disposed in reverse order: SavePlaybackOnDispose reads the position before either releases the player
    DisposableEffect(exoPlayer) { playerDisposeEffect(exoPlayer, prefManager, url, title, currentDisplayTitle) }
    DisposableEffect(exoPlayer) { SavePlaybackOnDispose(exoPlayer, prefManager, url, title, currentDisplayTitle) }
    // Restarts whenever the URL, headers, iframe flag or adWatched changes; isM3u8 is not a key.
    // Headers become default request properties on every HTTP request, and redirects between http
    // and https are followed. For an iframe source, or before the ad is watched, the player is
    // stopped instead.
    LaunchedEffect(getCurrentUrl(currentUrl), getCurrentHeaders(currentHeaders), getCurrentIsIframe(currentIsIframe), getAdWatched(adWatched)) {
        if (!getCurrentIsIframe(currentIsIframe) && getAdWatched(adWatched)) {
            val dataSourceFactory = DefaultHttpDataSource.Factory()
                .setAllowCrossProtocolRedirects(true)
                .setDefaultRequestProperties(currentHeaders.readCurrentHeaders() ?: emptyMap())
            // The stream type follows the URL (.m3u8 → HLS, played by the HLS stand-in in stubs/media3-hls)
            try {
                exoPlayer.setMediaSource(DefaultMediaSourceFactory(dataSourceFactory).createMediaSource(MediaItem.fromUri(currentUrl.readCurrentUrl())))
                exoPlayer.prepare()
                exoPlayer.playWhenReady = true
            } catch (e: IllegalStateException) {
                // Only IllegalStateException is caught here. The text lands in playerError, which
                // shows in red and starts the retry effect below.
                playerError.writePlayerError("Hata: ${e.localizedMessage}")
            }
        } else {
            // stop keeps the player for reuse when a non-iframe URL comes back; only the dispose
            // effect releases it.
            exoPlayer.stop()
        }
    }

    // A failed stream is tried again a few times (the listener resets retryCount once it plays);
    // then fallback mode moves on to the next source, and with none the error stays on screen.
    // An iframe source plays in the web view, so ExoPlayer's last error is not its own.
    // Keyed on the count too: an error that comes back at once still leads to the next try.
    LaunchedEffect(playerError.readPlayerError(), getCurrentUrl(currentUrl), getRetryCount(retryCount)) {
        if (playerError.readPlayerError() == null || getCurrentIsIframe(currentIsIframe)) return@LaunchedEffect
        // Three retries run 2 s apart. An error at count 0 waits, sets count 1, clears the error
        // and prepares again, and so on up to count 3. A fourth error moves to the next source in
        // fallback mode. A change of URL or error cancels a pending delay.
        if (getRetryCount(retryCount) < 3) {
            delay(2000)
            setRetryCount(retryCount, getRetryCount(retryCount) + 1)
            playerError.writePlayerError(null)
            // prepare reuses the media source already set, so the same URL and headers are tried
            // again.
            exoPlayer.prepare()
        } else if (isFallbackMode) {
            setRetryCount(retryCount, 0)
            // The count is reset before switching, so the new source gets its own three retries.
            // The index wraps, so after the last source the first is tried again.
            playFallbackSource(isFallbackMode, fallbacks, currentFallbackIndex, currentUrl, currentSource, currentIsIframe, currentIsM3u8, currentHeaders, statusMessage, adWatched, getCurrentFallbackIndex(currentFallbackIndex) + 1)
        }
    }

    // Remote keys reach handleRemoteKeyEvent through MainActivity.playerKeyHandler.
    val currentHandleRemoteKeyEvent = rememberUpdatedState<(KeyEvent) -> Boolean> { event ->
        handleRemoteKeyEvent(
            isPlaylistMode, isFallbackMode, scope, fallbacks, playlist, osdChannels, categories, prefManager, episodes,
            showPlayerControls, controlsInteractionCount, showOsd, channelNumberInput, osdChannelIndex, channelListState,
            currentPlaylistIdx, currentUrl, currentSource, currentDisplayTitle, currentIsIframe, currentIsM3u8, currentHeaders,
            statusMessage, adWatched, currentFallbackIndex, selectedCategoryIndex, currentIdx, source, event
        )
    }
    // Both effects are keyed on Unit, so they run once on entry and clean up when the screen
    // leaves composition.
    DisposableEffect(Unit) { RestoreOrientationOnDispose(isTv, activity) }
    DisposableEffect(Unit) { remoteKeyEffect(activity, currentHandleRemoteKeyEvent, isTv, this) }

    // A typed channel number changes channel once no digit has followed for a moment.
    LaunchedEffect(getChannelNumberInput(channelNumberInput)) {
        // Empty or non-numeric input stops here. Each new digit restarts the effect and cancels
        // the pending delay, so "1" then "2" typed within 1.5 s plays number 12, which is index
        // 11.
        val number = getChannelNumberInput(channelNumberInput).takeIf { it.isNotEmpty() }?.toIntOrNull() ?: return@LaunchedEffect
        delay(1500)
        if (isPlaylistMode) {
            // A typed 0 asks for index -1. The playlist ignores it, while fallbacks wrap it to the
            // last source.
            playChannelFromPlaylist(isPlaylistMode, playlist, prefManager, currentPlaylistIdx, currentUrl, currentSource, currentDisplayTitle, currentIsIframe, currentIsM3u8, currentHeaders, statusMessage, adWatched, number - 1)
        } else {
            playFallbackSource(isFallbackMode, fallbacks, currentFallbackIndex, currentUrl, currentSource, currentIsIframe, currentIsM3u8, currentHeaders, statusMessage, adWatched, number - 1)
        }
        // The input is cleared after the jump even when the number matched nothing, so the next
        // digit starts a new number.
        setChannelNumberInput(channelNumberInput, "")
    }
    LaunchedEffect(getCurrentPlaylistIdx(currentPlaylistIdx)) {
        // Also runs on first composition, so the opening channel is recorded and announced.
        // playlist!! holds because playlist mode requires a non-empty playlist.
        if (isPlaylistMode) {
            // The channel that plays, however it was chosen, is the one live TV auto start opens
            playlist!!.getOrNull(getCurrentPlaylistIdx(currentPlaylistIdx))?.let { prefManager.setLastLiveTvUrl(it.playUrl) }
            // The zapping banner shows for 3 s. A newer index change cancels the delay and starts
            // a fresh 3 s.
            setShowZappingInfo(showZappingInfo, true)
            delay(3000)
            setShowZappingInfo(showZappingInfo, false)
        }
    }
    LaunchedEffect(getShowPlayerControls(showPlayerControls), getControlsInteractionCount(controlsInteractionCount)) {
        if (getShowPlayerControls(showPlayerControls)) {
            // The counter is a key so that every interaction restarts the 5 s countdown. Hiding
            // the bar ends the effect until the next interaction.
            delay(5000)
            setShowPlayerControls(showPlayerControls, false)
        }
    }

    // System back goes through onBackPressed, so an open OSD is closed before the screen is left.
    BackHandler { onBackPressed(onBack, showOsd) }

    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Color.Black)
            .clickable {
                // A tap anywhere on the player toggles the top bar, and the counter bump restarts
                // its hide timer.
                setShowPlayerControls(showPlayerControls, !getShowPlayerControls(showPlayerControls))
                setControlsInteractionCount(controlsInteractionCount, getControlsInteractionCount(controlsInteractionCount) + 1)
            }
    ) {
        // No video surface exists until adWatched is true. Iframe sources get the WebView,
        // everything else a SurfaceView bound to ExoPlayer.
        if (getAdWatched(adWatched)) {
            if (getCurrentIsIframe(currentIsIframe)) {
                AndroidView(
                    factory = { createPlayerWebView(context, webViewInstance, isTv, scope, getCurrentSource(currentSource), currentIsIframe, currentUrl, currentIsM3u8, currentHeaders, it) },
                    update = { loadPlayerUrl(getCurrentSource(currentSource), currentUrl, it) },
                    modifier = Modifier.fillMaxSize()
                )
                // This effect belongs to the iframe branch. When that branch leaves composition,
                // for example after interceptStream clears the flag, DisposeWebView runs with the
                // stored instance.
                DisposableEffect(Unit) { DisposeWebView(webViewInstance) }
            } else {
                // The factory runs once each time this branch enters, binding the new SurfaceView
                // as ExoPlayer's video output.
                AndroidView(factory = { SurfaceView(it).apply { exoPlayer.setVideoSurfaceView(this) } }, modifier = Modifier.fillMaxSize())
            }
        }

        Column(modifier = Modifier.align(Alignment.Center), horizontalAlignment = Alignment.CenterHorizontally) {
            // An empty status is hidden, so the empty string written by the OSD buttons behaves
            // like null.
            getStatusMessage(statusMessage)?.takeIf { it.isNotEmpty() }?.let { Text(it, color = TextWhite) }
            playerError.readPlayerError()?.let { Text(it, color = Color.Red) }
        }
        if (getChannelNumberInput(channelNumberInput).isNotEmpty()) {
            // The digits typed so far are shown large in the top-right corner until the jump
            // clears them.
            Text(getChannelNumberInput(channelNumberInput), color = TextWhite, fontSize = 48.sp, fontWeight = FontWeight.Bold, modifier = Modifier.align(Alignment.TopEnd).padding(24.dp))
        }
        if (getShowZappingInfo(showZappingInfo)) {
            // The banner numbers channels from 1: playlist index 2 with title "Haber" shows "3.
            // Haber".
            Text(
                "${getCurrentPlaylistIdx(currentPlaylistIdx) + 1}. ${getCurrentDisplayTitle(currentDisplayTitle) ?: ""}",
                color = TextWhite, fontSize = 20.sp, fontWeight = FontWeight.Bold,
                modifier = Modifier.align(Alignment.BottomStart).background(CardDarkSurface).padding(16.dp)
            )
        }

        if (getShowPlayerControls(showPlayerControls)) {
            Row(
                modifier = Modifier.align(Alignment.TopStart).fillMaxWidth().background(Color.Black.copy(alpha = 0.6f)).padding(8.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                // The back button leaves the screen directly, even when the OSD is open, unlike
                // system back.
                Button(onClick = { onBackControlTap(onBack, showPlayerControls, controlsInteractionCount) }) { PlayerLabelText("◀ Geri", FontWeight.Bold, TextWhite) }
                Text(getCurrentDisplayTitle(currentDisplayTitle) ?: "", color = TextWhite, fontWeight = FontWeight.Bold, maxLines = 1, modifier = Modifier.weight(1f))
                // The list button appears only when there is a channel or source list to open; its
                // label follows the mode.
                if (isPlaylistMode || isFallbackMode) {
                    Button(onClick = {
                        setShowOsd(showOsd, true)
                        scope.launch { if (isPlaylistMode) scrollToOsdChannel(channelListState, osdChannelIndex) else scrollToFallbackChannel(channelListState, currentFallbackIndex) }
                    }) { PlayerLabelText(if (isPlaylistMode) "Kanallar" else "Kaynaklar", FontWeight.Bold, TextWhite) }
                }
                if (isPlaylistMode) {
                    // Toggles the playing channel's playUrl in the favourites, then bumps the
                    // trigger so osdChannels and the star labels rebuild from preferences.
                    Button(onClick = {
                        playlist?.getOrNull(getCurrentPlaylistIdx(currentPlaylistIdx))?.let { prefManager.toggleFavoriteChannel(it.playUrl) }
                        setFavChannelsTrigger(favChannelsTrigger, getFavChannelsTrigger(favChannelsTrigger) + 1)
                    }) { PlayerLabelText("★ Favori", FontWeight.Bold, TextWhite) }
                } else if (isFallbackMode) {
                    // Previous and next source wrap, as in playFallbackSource, and never trigger
                    // an ad.
                    Button(onClick = { playFallbackSource(isFallbackMode, fallbacks, currentFallbackIndex, currentUrl, currentSource, currentIsIframe, currentIsM3u8, currentHeaders, statusMessage, adWatched, getCurrentFallbackIndex(currentFallbackIndex) - 1) }) { PlayerLabelText("◀ Önceki Kaynak", FontWeight.Bold, TextWhite) }
                    Button(onClick = { playFallbackSource(isFallbackMode, fallbacks, currentFallbackIndex, currentUrl, currentSource, currentIsIframe, currentIsM3u8, currentHeaders, statusMessage, adWatched, getCurrentFallbackIndex(currentFallbackIndex) + 1) }) { PlayerLabelText("Sonraki Kaynak ▶", FontWeight.Bold, TextWhite) }
                } else if (episodes != null) {
                    // Episode buttons appear only when a neighbour exists. These count as manual
                    // changes, so non-premium users pass the ad gate again.
                    if (getCurrentIdx(currentIdx) > 0) {
                        Button(onClick = { playEpisode(episodes, scope, source, prefManager, currentUrl, currentSource, currentIdx, currentIsIframe, currentIsM3u8, currentHeaders, currentDisplayTitle, statusMessage, adWatched, getCurrentIdx(currentIdx) - 1) }) { PlayerLabelText("◀ Önceki Bölüm", FontWeight.Bold, TextWhite) }
                    }
                    if (getCurrentIdx(currentIdx) < episodes.size - 1) {
                        Button(onClick = { playEpisode(episodes, scope, source, prefManager, currentUrl, currentSource, currentIdx, currentIsIframe, currentIsM3u8, currentHeaders, currentDisplayTitle, statusMessage, adWatched, getCurrentIdx(currentIdx) + 1) }) { PlayerLabelText("Sonraki Bölüm ▶", FontWeight.Bold, TextWhite) }
                    }
                }
            }
        }

        // On-screen display: the channels of the chosen category (playlist) or the sources (fallbacks)
        if (getShowOsd(showOsd)) {
            // The overlay sits on the left at full height over the video. The category column
            // appears only in playlist mode.
            Row(
                modifier = Modifier.align(Alignment.CenterStart).fillMaxHeight().background(Color.Black.copy(alpha = 0.85f)).padding(8.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                if (isPlaylistMode) {
                    LazyColumn(modifier = Modifier.width(140.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                        // Tapping a category selects it and resets the highlight and scroll to the
                        // first channel, just as Left and Right do on a remote.
                        itemsIndexed(categories) { catIdx, cat ->
                            val isSelected = getSelectedCategoryIndex(selectedCategoryIndex) == catIdx
                            Button(
                                onClick = {
                                    setSelectedCategoryIndex(selectedCategoryIndex, catIdx)
                                    setOsdChannelIndex(osdChannelIndex, 0)
                                    scope.launch { scrollToFirstChannel(channelListState) }
                                },
                                shape = RoundedCornerShape(4.dp),
                                colors = ButtonDefaults.buttonColors(containerColor = if (isSelected) TextWhite else CardDarkSurface),
                                modifier = Modifier.height(32.dp)
                            ) { PlayerLabelText(cat, FontWeight.Bold, if (isSelected) Color.Black else TextWhite) }
                        }
                    }
                    // channelListState is shared with the key handler, so remote navigation and
                    // these rows scroll the same list.
                    LazyColumn(state = channelListState, modifier = Modifier.width(260.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                        osdChannelItems(osdChannels, playlist ?: emptyList(), currentPlaylistIdx, favChannelsTrigger, prefManager, osdChannelIndex, currentUrl, currentSource, currentDisplayTitle, currentIsIframe, currentIsM3u8, currentHeaders, statusMessage, adWatched, showOsd)
                    }
                } else if (isFallbackMode) {
                    LazyColumn(state = channelListState, modifier = Modifier.width(260.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                        fallbackItems(fallbacks ?: emptyList(), osdChannelIndex, currentFallbackIndex, isFallbackMode, currentUrl, currentSource, currentIsIframe, currentIsM3u8, currentHeaders, statusMessage, adWatched, showOsd)
                    }
                }
            }
        }
    }

    // The dialogs are siblings of the Box, so they draw above the player. Any dismissal of the
    // blocker dialog starts the ad, and only when an Activity is available.
    if (getShowAdBlockerDialog(showAdBlockerDialog)) {
        AdBlockerDialog(onDismissRequest = {
            activity?.let { onAdWatchClick(scope, it, adManager, showAdBlockerDialog, showAdIncompleteDialog, adWatched) }
        })
    }
    if (getShowAdIncompleteDialog(showAdIncompleteDialog)) {
        // Dismissing this dialog closes the player through onAdIncompleteDismiss.
        AdIncompleteDialog(onDismissRequest = { onAdIncompleteDismiss(showAdIncompleteDialog, onBack) })
    }
}
