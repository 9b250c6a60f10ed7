/*
 * Reacts to ExoPlayer events for one URL. It resumes once at a saved position, records readiness
 * and errors in shared Compose state, and moves on to the next episode when playback ends. The
 * BooleanRef is owned by the caller, so the caller can see whether the resume seek already
 * happened and can reset it. The saved position is fixed when the listener is built and is never
 * re-read.
 */
package com.bratenex.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer

import com.bratenex.data.Episode
import com.bratenex.data.PreferencesManager

import kotlin.jvm.internal.Ref

import kotlinx.coroutines.CoroutineScope

class PlayerPlaybackListener(
    private val didSeekToSavedPos: Ref.BooleanRef,
    private val prefManager: PreferencesManager,
    private val url: String,
    private val playerError: MutableState<String?>,
    private val lastPlaybackTime: MutableState<Long>,
    private val savedPosition: Long,
    private val exoPlayer: ExoPlayer,
    private val episodes: List<Episode>?,
    private val hasPlayed: MutableState<Boolean>,
    private val retryCount: MutableState<Int>,
    private val currentUrlState: State<String>,
    private val currentIdx: MutableState<Int>,
    private val statusMessage: MutableState<String?>,
    private val scope: CoroutineScope,
    private val source: String?,
    private val currentUrl: MutableState<String>,
    private val currentSource: MutableState<String?>,
    private val currentIsIframe: MutableState<Boolean>,
    private val currentIsM3u8: MutableState<Boolean>,
    private val currentHeaders: MutableState<Map<String, String>?>,
    private val currentDisplayTitle: MutableState<String?>,
    private val adWatched: MutableState<Boolean>
) : Player.Listener {
    override fun onPlayerError(error: PlaybackException) {
        // The error text keeps its prefix and appends the exception's localized message, which may
        // itself be null.
        playerError.value = "Hata: ${error.localizedMessage}"
        lastPlaybackTime.value = 0L
        // Only a position that was actually resumed is wiped from preferences, and the flag is
        // reset along with it.
        if (didSeekToSavedPos.element) {
            prefManager.savePlaybackPosition(url, 0L)
            didSeekToSavedPos.element = false
        }
    }

    override fun onPlaybackStateChanged(state: Int) {
        when (state) {
            Player.STATE_READY -> {
                // Readiness stamps the current time, marks that playback happened, and clears both
                // the retry count and any earlier error.
                lastPlaybackTime.value = System.currentTimeMillis()
                hasPlayed.value = true
                retryCount.value = 0
                playerError.value = null
                // Seeks at most once per flag, only for a positive saved position, and only while
                // the current URL is still the one this listener was built for.
                if (!didSeekToSavedPos.element && savedPosition > 0 && currentUrlState.value == url) {
                    // Example: for d = 100000 ms the cutoff is 92000. A saved 50000 is seeked to,
                    // while a saved 95000 is cleared to 0 instead. A non-positive duration skips
                    // the check and always seeks.
                    val d = exoPlayer.duration
                    // Resume only when the saved position lies before the last 8% of the video
                    if (d <= 0 || savedPosition < (d * 0.92).toLong()) {
                        didSeekToSavedPos.element = true
                        exoPlayer.seekTo(savedPosition)
                    } else {
                        prefManager.savePlaybackPosition(url, 0L)
                    }
                }
            }
            Player.STATE_ENDED -> {
                // With 5 episodes, index 3 advances to 4, while index 4, or an index of -1, does
                // nothing. A null list never advances.
                if (episodes != null && currentIdx.value >= 0 && currentIdx.value < episodes.size - 1) {
                    statusMessage.value = "Bölüm bitti, sonraki bölüme geçiliyor..."
                    // Passes the next index and true, together with all the shared playback state,
                    // to playEpisode.
                    playEpisode(
                        episodes, scope, source, prefManager, currentUrl, currentSource, currentIdx,
                        currentIsIframe, currentIsM3u8, currentHeaders, currentDisplayTitle, statusMessage, adWatched,
                        currentIdx.value + 1, true
                    )
                }
            }
        }
    }
}
