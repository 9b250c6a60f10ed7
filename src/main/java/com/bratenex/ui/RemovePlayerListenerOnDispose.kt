/*
 * Detaches one listener from an ExoPlayer when the owning Compose effect is disposed; the player
 * is not stopped or released here.
 */
package com.bratenex.ui

import androidx.compose.runtime.DisposableEffectResult
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer

class RemovePlayerListenerOnDispose(
    private val exoPlayer: ExoPlayer,
    private val listener: Player.Listener,
) : DisposableEffectResult {
    override fun dispose() {
        exoPlayer.removeListener(listener)
    }
}
