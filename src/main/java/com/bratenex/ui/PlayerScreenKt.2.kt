package com.bratenex.ui

import android.view.KeyEvent
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableState
import com.bratenex.data.Movie
import com.bratenex.data.PreferencesManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// Remote key event handler: maps key presses to channel, episode and OSD changes.
// Returns true when the event is consumed.
private fun handleRemoteKeyEvent(
    isPlaylistMode: Boolean,
    isFallbackMode: Boolean,
    scope: CoroutineScope,
    fallbacks: List<PlayableItem>?,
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
    currentSource: MutableState<String>,
    currentDisplayTitle: MutableState<String>,
    currentIsIframe: MutableState<Boolean>,
    currentIsM3u8: MutableState<Boolean>,
    currentHeaders: MutableState<Map<String, String>?>,
    statusMessage: MutableState<String>,
    adWatched: MutableState<Boolean>,
    currentFallbackIndex: MutableState<Int>,
    selectedCategoryIndex: MutableState<Int>,
    currentIdx: MutableState<Int>,
    source: String?,
    nativeEvent: KeyEvent
): Boolean {
    // Only key-down events are handled; the matching key-up returns false unconsumed, so each
    // press acts once.
    if (nativeEvent.action != android.view.KeyEvent.ACTION_DOWN) return false
    
    // Runs on every key-down, including keys that end up returned unconsumed, so any press reveals
    // the controls and bumps the interaction count.
    setShowPlayerControls(showPlayerControls, true)
    setControlsInteractionCount(controlsInteractionCount, getControlsInteractionCount(controlsInteractionCount) + 1)
    
    val keyCode = nativeEvent.keyCode
    
    val digit = when {
        // Key codes 7..16 are KEYCODE_0..KEYCODE_9 and 144..153 are
        // KEYCODE_NUMPAD_0..KEYCODE_NUMPAD_9. For example, keyCode 12 gives "5" and keyCode 149
        // also gives "5".
        keyCode in 7..16 -> (keyCode - 7).toString()
        keyCode in 144..153 -> (keyCode - 144).toString()
        // Covers keys whose code is outside both ranges but which still report a digit character.
        nativeEvent.number in '0'..'9' -> nativeEvent.number.toString()
        else -> null
    }
    
    // Digits are consumed only in playlist or fallback mode. The OSD is hidden and the digit is
    // appended to the typed channel number, with no length limit applied here.
    if (digit != null && (isPlaylistMode || isFallbackMode)) {
        setOsdShown(showOsd, false)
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
    
    // Back is consumed only while the OSD is open. With the OSD hidden it falls through to the
    // final return false, leaving Back to the caller.
    if (isBack) {
        if (isOsdShown(showOsd)) {
            setOsdShown(showOsd, false)
            return true
        }
    } else if (isUp) {
        if (isOsdShown(showOsd)) {
            if (isPlaylistMode) {
                if (getOsdChannelIndex(osdChannelIndex) > 0) {
                    setOsdChannelIndex(osdChannelIndex, getOsdChannelIndex(osdChannelIndex) - 1)
                    scope.launch {
                        // The scroll target is one row above the highlighted channel, so the
                        // highlight is not flush with the top edge. The coroutine reads the index
                        // after it has been decremented: 5 becomes 4, and the list scrolls to item
                        // 3.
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
                // With the OSD open in neither mode, the key is left unconsumed.
                return false
            }
        } else {
            // With the OSD hidden, Up moves to index + 1 and Down to index − 1. The index is not
            // bounds-checked here.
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
        if (isOsdShown(showOsd)) {
            if (isPlaylistMode) {
                // In playlist mode the upper bound is osdChannels.size, not the size of the
                // category-filtered list used when Enter is pressed.
                if (getOsdChannelIndex(osdChannelIndex) < osdChannels.size - 1) {
                    setOsdChannelIndex(osdChannelIndex, getOsdChannelIndex(osdChannelIndex) + 1)
                    scope.launch {
                        // The same one-row offset as when moving up: index 4 becomes 5, and the
                        // list scrolls to item 4.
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
            if (!isOsdShown(showOsd)) {
                // Find current playing channel's category
                val currentCh = playlist?.getOrNull(getCurrentPlaylistIdx(currentPlaylistIdx))
                // A channel with no category is grouped by its league. A blank or unknown category
                // leaves chCatIdx null, because indexOf's −1 is dropped.
                val chCat = currentCh?.category ?: currentCh?.league
                val chCatIdx = if (!chCat.isNullOrBlank()) categories.indexOf(chCat).takeIf { it >= 0 } else null
                if (chCatIdx != null) {
                    setSelectedCategoryIndex(selectedCategoryIndex, chCatIdx)
                }
                
                // If the playing channel's category is not found, the unfiltered osdChannels list
                // is used instead.
                val categoryChannelsVal = run {
                    val cat = chCatIdx?.let { categories[it] }
                    if (cat == null) osdChannels 
                    else playlist?.filter { ch ->
                        (ch.category ?: ch.league) == cat
                    } ?: emptyList()
                }
                // Index of the playing channel within the category's channel list
                val playingChIdx = currentCh?.let { categoryChannelsVal.indexOf(it) }?.coerceAtLeast(0) ?: 0
                // If the playing channel is absent from the list, indexOf's −1 is coerced to 0, so
                // the first row is highlighted.
                setOsdChannelIndex(osdChannelIndex, playingChIdx)
                setOsdShown(showOsd, true)
                scope.launch {
                    channelListState.scrollToItem((playingChIdx - 1).coerceAtLeast(0))
                }
            } else {
                // An out-of-range category index falls back to "TÜMÜ", which is the whole
                // playlist.
                val activeCat = categories.getOrNull(getSelectedCategoryIndex(selectedCategoryIndex)) ?: "TÜMÜ"
                val activeChannels = when (activeCat) {
                    "FAVORİLER" -> {
                        // Favorites are matched by playUrl, so two entries sharing a URL are both
                        // included.
                        val favSet = prefManager.getFavoriteChannels()
                        playlist?.filter { favSet.contains(it.playUrl) } ?: emptyList()
                    }
                    "TÜMÜ" -> playlist ?: emptyList()
                    else -> playlist?.filter { (it.category ?: it.league) == activeCat } ?: emptyList()
                }
                // An out-of-range OSD index plays nothing, but the OSD still closes below.
                val selectedChannel = activeChannels.getOrNull(getOsdChannelIndex(osdChannelIndex))
                if (selectedChannel != null) {
                    playChannel(
                        playlist, prefManager, currentPlaylistIdx, currentUrl, currentSource, 
                        currentDisplayTitle, currentIsIframe, currentIsM3u8, currentHeaders, statusMessage, adWatched, 
                        selectedChannel
                    )
                }
                setOsdShown(showOsd, false)
            }
            return true
        } else if (isFallbackMode && fallbacks != null) {
            if (!isOsdShown(showOsd)) {
                setOsdShown(showOsd, true)
                // The OSD opens with the currently playing fallback highlighted, scrolled one row
                // above it.
                setOsdChannelIndex(osdChannelIndex, getCurrentFallbackIndex(currentFallbackIndex))
                scope.launch {
                    channelListState.scrollToItem((getCurrentFallbackIndex(currentFallbackIndex) - 1).coerceAtLeast(0))
                }
            } else {
                // The OSD index is checked against fallbacks before use, so a stale index never
                // reaches playFallbackSource.
                if (getOsdChannelIndex(osdChannelIndex) in fallbacks.indices) {
                    playFallbackSource(
                        isFallbackMode, fallbacks, currentFallbackIndex, currentUrl, currentSource, 
                        currentIsIframe, currentIsM3u8, currentHeaders, statusMessage, adWatched, 
                        getOsdChannelIndex(osdChannelIndex)
                    )
                }
                setOsdShown(showOsd, false)
            }
            return true
        }
    } else if (isLeft) {
        if (isOsdShown(showOsd)) {
            if (isPlaylistMode) {
                // Changing category resets the highlight to the first channel and jumps to the
                // top. At the first category Left does nothing but is still consumed.
                if (getSelectedCategoryIndex(selectedCategoryIndex) > 0) {
                    setSelectedCategoryIndex(selectedCategoryIndex, getSelectedCategoryIndex(selectedCategoryIndex) - 1)
                    setOsdChannelIndex(osdChannelIndex, 0)
                    scope.launch {
                        channelListState.scrollToItem(0)
                    }
                }
            } else if (isFallbackMode) {
                // Fallback mode has no categories, so Left and Right with the OSD open just close
                // it.
                setOsdShown(showOsd, false)
            } else {
                return false
            }
        } else {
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
        if (isOsdShown(showOsd)) {
            if (isPlaylistMode) {
                // At the last category Right closes the OSD instead of wrapping around.
                if (getSelectedCategoryIndex(selectedCategoryIndex) < categories.size - 1) {
                    setSelectedCategoryIndex(selectedCategoryIndex, getSelectedCategoryIndex(selectedCategoryIndex) + 1)
                    setOsdChannelIndex(osdChannelIndex, 0)
                    scope.launch {
                        channelListState.scrollToItem(0)
                    }
                } else {
                    // Last category reached — hide the OSD
                    setOsdShown(showOsd, false)
                }
            } else if (isFallbackMode) {
                setOsdShown(showOsd, false)
            } else {
                return false
            }
        } else {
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
                currentIsIframe, currentIsM3u8, currentHeaders, currentDisplayTitle, adWatched, 
                getCurrentIdx(currentIdx) + 1, false
            )
        }
        // Media keys are always consumed, even when nothing could be played.
        return true
    } else if (keyCode == android.view.KeyEvent.KEYCODE_MEDIA_PREVIOUS) {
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
                currentIsIframe, currentIsM3u8, currentHeaders, currentDisplayTitle, adWatched, 
                getCurrentIdx(currentIdx) - 1, false
            )
        }
        return true
    }
    // Reached for unmapped keys, for Back with no OSD open, and for Enter outside playlist or
    // fallback mode.
    return false
}
