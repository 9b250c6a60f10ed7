package com.bratenex.ui

import android.app.Activity
import android.content.Context
import android.content.pm.ActivityInfo
import android.graphics.Color
import android.os.Build
import android.view.KeyEvent
import android.view.ViewGroup
import android.view.WindowManager
import android.webkit.WebSettings
import android.webkit.WebView
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import androidx.media3.exoplayer.ExoPlayer
import com.bratenex.MainActivity
import com.bratenex.data.PreferencesManager
import kotlinx.coroutines.CoroutineScope
import kotlin.jvm.internal.Ref

// This part of the PlayerScreen file holds the helpers that wire up the player:
// remote key handling, WebView creation and URL loading, and playback listener setup.
private fun currentRemoteKeyHandler(currentHandleRemoteKeyEvent: androidx.compose.runtime.State<(KeyEvent) -> Boolean>): (KeyEvent) -> Boolean {
    val thisValue by currentHandleRemoteKeyEvent
    return thisValue
}

private fun remoteKeyEffect(activity: Activity?, currentHandleRemoteKeyEvent: androidx.compose.runtime.State<(KeyEvent) -> Boolean>, isTv: Boolean, effectScope: DisposableEffectScope): DisposableEffectResult {
    activity?.let { act ->
        act.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
        val window = act.window
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            val params = window.attributes
            // Cutout mode exists only from API 28, so the video can extend into the short-edge
            // cutout area there.
            params.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES
        }
        val decorView = window.decorView
        val controller = WindowInsetsControllerCompat(window, decorView)
        controller.hide(WindowInsetsCompat.Type.systemBars())
        // A swipe shows the bars temporarily; they hide again on their own.
        controller.systemBarsBehavior = WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
    }
    // The handler reads through the State on every key event, so it always calls the latest lambda
    // without being registered again.
    MainActivity.playerKeyHandler = { event -> currentRemoteKeyHandler(currentHandleRemoteKeyEvent).invoke(event) }
    return effectScope.onDispose {
        // Undo the fullscreen landscape setup when leaving the player
        if (activity != null) {
            // On TV the landscape orientation is kept after leaving; only other devices get their
            // orientation released.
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

private fun createPlayerWebView(context: Context, webViewInstance: MutableState<WebView?>, isTv: Boolean, scope: CoroutineScope, source: String?, currentIsIframe: MutableState<Boolean>, currentUrl: MutableState<String>, currentIsM3u8: MutableState<Boolean>, currentHeaders: MutableState<Map<String, String>>, it: Context): WebView {
    return WebView(context).apply {
        // The instance is published before configuration so other code can reach this WebView.
        webViewInstance.setWebViewInstance(this)
        layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        setBackgroundColor(Color.BLACK)

        val androidMobileUA = "Mozilla/5.0 (Linux; Android 14) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/120.0.0.0 Mobile Safari/537.36"
        settings.javaScriptEnabled = true
        settings.domStorageEnabled = true
        settings.databaseEnabled = true
        // Lets page media start without a tap.
        settings.mediaPlaybackRequiresUserGesture = false
        settings.mixedContentMode = WebSettings.MIXED_CONTENT_ALWAYS_ALLOW
        settings.setSupportMultipleWindows(false)
        settings.javaScriptCanOpenWindowsAutomatically = false
        settings.userAgentString = if (isTv) {
            "Mozilla/5.0 (SMART-TV; Linux; Tizen 6.0) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/88.0.4324.182 TV Safari/537.36"
        } else {
            androidMobileUA
        }

        webViewClient = PlayerWebViewClient(scope, source, currentIsIframe, currentUrl, currentIsM3u8, currentHeaders)
        webChromeClient = PlayerWebChromeClient()
    }
}

private fun loadPlayerUrl(source: String?, currentUrl: MutableState<String>, webView: WebView) {
    val finalUrlToLoad = currentUrlOf(currentUrl)
    val headers = mutableMapOf<String, String>()
    // A null source becomes an empty string, which matches no branch and sends no headers.
    val srcLower = source?.lowercase()?.trim() ?: ""
    // Certain sources get a fixed Referer, and some also an Origin, sent with the initial load;
    // any other source sends no extra headers.
    if (srcLower.contains("dizipal") || srcLower.contains("exxen") || srcLower.contains("gain") || srcLower.contains("hbo") || srcLower.contains("tabi")) {
        headers["Referer"] = "https://mobileuygulama.com/"
        headers["Origin"] = "https://mobileuygulama.com"
    } else if (srcLower.contains("filmhane")) {
        headers["Referer"] = "https://www.filmhane.shop/"
    }
    // Load only when the WebView is not already on this URL, so running this again for the same
    // URL does not reload the page and restart playback.
    if (webView.url != finalUrlToLoad) {
        webView.loadUrl(finalUrlToLoad, headers)
    }
}

private fun MutableState<String?>.readPlayerError(): String? = this.value

internal fun MutableState<String?>.writePlayerError(value: String?) { this.value = value }

internal fun androidx.compose.runtime.State<String>.readCurrentUrl(): String = this.value

private fun androidx.compose.runtime.State<String>.readCurrentSource(): String = this.value

private fun androidx.compose.runtime.State<Map<String, String>>.readCurrentHeaders(): Map<String, String> = this.value

private fun androidx.compose.runtime.State<Boolean>.readCurrentIsM3u8(): Boolean = this.value

private fun playerListenerEffect(exoPlayer: ExoPlayer, prefManager: PreferencesManager, url: String, playerError: MutableState<String?>, lastPlaybackTime: MutableState<Long>, savedPosition: Long, episodes: List<TamilaEpisode>?, hasPlayed: MutableState<Boolean>, retryCount: MutableState<Int>, currentUrlState: androidx.compose.runtime.State<String>, currentIdx: MutableState<Int>, statusMessage: MutableState<String>, scope: CoroutineScope, source: String?, currentUrl: MutableState<String>, currentSource: MutableState<String>, currentIsIframe: MutableState<Boolean>, currentIsM3u8: MutableState<Boolean>, currentHeaders: MutableState<Map<String, String>>, currentDisplayTitle: MutableState<String>, adWatched: MutableState<Boolean>, effectScope: DisposableEffectScope): DisposableEffectResult {
    // This flag is shared by reference with the listener, so the saved-position seek is tracked
    // once per run of this effect.
    val didSeekToSavedPos = Ref.BooleanRef()
    val listener = PlayerListener(didSeekToSavedPos, prefManager, url, playerError, lastPlaybackTime, savedPosition, exoPlayer, episodes, hasPlayed, retryCount, currentUrlState, currentIdx, statusMessage, scope, source, currentUrl, currentSource, currentIsIframe, currentIsM3u8, currentHeaders, currentDisplayTitle, adWatched)
    exoPlayer.addListener(listener)

    // Remove the listener on dispose so that re-running the effect does not leave several
    // listeners on the same player.
    return effectScope.onDispose {
        exoPlayer.removeListener(listener)
    }
}
