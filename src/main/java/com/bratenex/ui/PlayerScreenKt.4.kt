package com.bratenex.ui

import android.app.Activity
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.media3.exoplayer.ExoPlayer
import com.bratenex.data.Channel
import com.bratenex.data.PreferencesManager
import com.bratenex.data.StreamSource
import com.bratenex.ui.theme.CardDarkSurface
import com.bratenex.utils.AdManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// Helpers for the player screen: the disposal effect, the on-screen channel and fallback
// lists, the back control and the ad dialog actions.

private fun DisposableEffectScope.playerDisposeEffect(
    exoPlayer: ExoPlayer,
    prefManager: PreferencesManager,
    url: String,
    title: String?,
    currentDisplayTitle: MutableState<String>,
): DisposableEffectResult = onDispose {
    // Remember what was playing before the player goes away
    prefManager.saveLastWatched(url, title ?: currentDisplayTitle.value)
    // This runs after the last-watched save, so the entry is stored before the player is released.
    // When no title was passed in, the displayed title is saved instead.
    exoPlayer.release()
}

private fun onBackControlTap(
    onBack: () -> Unit,
    showPlayerControls: MutableState<Boolean>,
    controlsInteractionCount: MutableState<Int>,
) {
    // A back tap counts as interaction with the controls, so they are shown and the counter is
    // bumped before onBack runs.
    showPlayerControls.value = true
    controlsInteractionCount.value++
    onBack()
}

private fun LazyListScope.osdChannelItems(
    osdChannels: List<Channel>,
    playlist: List<Channel>,
    currentPlaylistIdx: MutableState<Int>,
    favChannelsTrigger: MutableState<Int>,
    prefManager: PreferencesManager,
    osdChannelIndex: MutableState<Int>,
    currentUrl: MutableState<String>,
    currentSource: MutableState<String>,
    currentDisplayTitle: MutableState<String>,
    currentIsIframe: MutableState<Boolean>,
    currentIsM3u8: MutableState<Boolean>,
    currentHeaders: MutableState<Map<String, String>>,
    statusMessage: MutableState<String>,
    adWatched: MutableState<Boolean>,
    showOsd: MutableState<Boolean>,
) {
    itemsIndexed(osdChannels) { idx, channel ->
        // Reading the trigger makes the list recompose when favourites change
        val isFavorite = favChannelsTrigger.value >= 0 && prefManager.isFavorite(channel.url)
        // An out-of-range playlist index gives null, so no row is highlighted then. Rows are
        // matched by equality with the playlist entry, not by their row index.
        val isCurrent = playlist.getOrNull(currentPlaylistIdx.value) == channel
        // A click maps the row back to the playlist with indexOf. A channel that is not in the
        // playlist keeps the old playlist index but still plays. Source, headers and status are
        // reset so nothing from the previous stream carries over.
        Button(
            onClick = {
                val playlistIdx = playlist.indexOf(channel)
                if (playlistIdx >= 0) currentPlaylistIdx.value = playlistIdx
                osdChannelIndex.value = idx
                currentUrl.value = channel.url
                currentSource.value = ""
                currentDisplayTitle.value = channel.name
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
            PlayerLabelText(
                text = if (isFavorite) "★ ${channel.name}" else channel.name,
                fontWeight = FontWeight.Bold,
                color = if (isCurrent) Color.Black else Color.White,
            )
        }
    }
}

private fun LazyListScope.fallbackItems(
    fallbacks: List<StreamSource>,
    osdChannelIndex: MutableState<Int>,
    currentFallbackIndex: MutableState<Int>,
    isFallbackMode: Boolean,
    currentUrl: MutableState<String>,
    currentSource: MutableState<String>,
    currentIsIframe: MutableState<Boolean>,
    currentIsM3u8: MutableState<Boolean>,
    currentHeaders: MutableState<Map<String, String>>,
    statusMessage: MutableState<String>,
    adWatched: MutableState<Boolean>,
    showOsd: MutableState<Boolean>,
) {
    itemsIndexed(fallbacks) { fbIdx, fb ->
        val isActiveFallback = isFallbackMode && currentFallbackIndex.value == fbIdx
        // Picking a fallback also moves osdChannelIndex to the same position in the fallback list.
        // It clears headers and status the same way a channel pick does.
        Button(
            onClick = {
                currentFallbackIndex.value = fbIdx
                osdChannelIndex.value = fbIdx
                currentUrl.value = fallbacks[fbIdx].url
                currentSource.value = fb.source
                currentIsIframe.value = fb.type == "iframe"
                currentIsM3u8.value = fb.type == "m3u8"
                currentHeaders.value = emptyMap()
                statusMessage.value = ""
                showOsd.value = false
            },
            shape = RoundedCornerShape(4.dp),
            colors = ButtonDefaults.buttonColors(
                containerColor = when {
                    // The active fallback is checked first, so it shows green whatever its type.
                    // The type colours apply only to the other fallbacks.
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
    // The blocker dialog is hidden before the ad is requested.
    showAdBlockerDialog.value = false
    scope.launch {
        // The reward callback sets adWatched. If the ad is dismissed or fails without a reward,
        // the incomplete dialog opens instead.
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
    // The dialog flag is cleared before onBack runs.
    showAdIncompleteDialog.value = false
    onBack()
}
