/*
 * Undoes the player-screen setup when its Compose effect is disposed: it clears the activity's
 * shared key handler, forces portrait on non-TV devices, and shows the system bars again.
 */
package com.bratenex.ui

import android.app.Activity
import android.view.Window

import androidx.compose.runtime.DisposableEffectResult
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat

import com.bratenex.MainActivity

class RestoreOrientationOnDispose(
    private val isTv: Boolean,
    private val activity: Activity?,
) : DisposableEffectResult {
    override fun dispose() {
        // This runs even when activity is null, so the shared handler is always cleared.
        MainActivity.playerKeyHandler = null
        if (!isTv) {
            activity?.requestedOrientation = android.content.pm.ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        }
        activity?.let { activity ->
            val window: Window = activity.window
            val windowInsetsController = WindowInsetsControllerCompat(window, window.decorView)
            windowInsetsController.show(WindowInsetsCompat.Type.systemBars())
        }
    }
}
