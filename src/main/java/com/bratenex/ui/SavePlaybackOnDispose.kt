/*
 * On disposal, saves the stop position, adds a history entry, then releases the player, which must
 * come last because both earlier steps read it.
 */
package com.bratenex.ui

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState
import androidx.media3.exoplayer.ExoPlayer

import com.bratenex.data.PreferencesManager
import com.bratenex.data.WatchHistoryItem

class SavePlaybackOnDispose(
    private val exoPlayer: ExoPlayer,
    private val prefManager: PreferencesManager,
    private val url: String,
    private val title: String?,
    private val currentDisplayTitle: MutableState<String?>,
) : DisposableEffectResult {
    override fun dispose() {
        val pos = exoPlayer.currentPosition
        val duration = exoPlayer.duration
        // Within the last 5 seconds counts as finished, so the position is reset
        val finalPos = if (pos > 0L && (duration <= 0L || pos < duration - 5000)) pos else 0L
        prefManager.savePlaybackPosition(url, finalPos)

        prefManager.addToHistory(
            WatchHistoryItem(
                currentDisplayTitle.value ?: title ?: "Bilinmeyen Kaynak",
                url,
                null,
                finalPos,
            ),
        )
        exoPlayer.release()
    }
}
