/*
 * Draws the composable for one Screen value and turns that screen's callbacks into writes to the
 * shared currentScreen state. Moving between screens means replacing currentScreen.value. Whatever
 * reads that state then shows the next screen. Player routes go through the navigateToPlayer
 * extension on the same MutableState. Episode screens store the screen that opened them as
 * previousScreen, so back can return there. showExitDialog is only ever set to true here, and
 * prefManager is read only when the splash times out.
 */
package com.bratenex

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.bratenex.MainActivityContent.Companion.navigateToPlayer
import com.bratenex.data.PreferencesManager
import com.bratenex.ui.EpisodesScreen
import com.bratenex.ui.HomeScreen
import com.bratenex.ui.LiveMatchesScreen
import com.bratenex.ui.MovieListScreen
import com.bratenex.ui.PlayerScreen
import com.bratenex.ui.Screen
import com.bratenex.ui.SearchScreen
import com.bratenex.ui.SplashScreen
import com.bratenex.ui.TvHomeScreen

/**
 * The isTv flag changes only the Home branch; every other screen is drawn the same way on TV and
 * phone.
 */
@Composable
fun AnimatedContentScope.MainScreenContent(
    screen: Screen,
    isTv: Boolean,
    prefManager: PreferencesManager,
    currentScreen: MutableState<Screen>,
    showExitDialog: MutableState<Boolean>
) {
    // Branches on the screen passed in, not on currentScreen.value, so a screen still animating
    // out keeps its own data, and the callbacks below see it smart-cast.
    when (screen) {
        is Screen.Splash -> {
            // The first destination is decided when the splash times out. Auto-play of live TV is
            // used only when the setting is on and a last live TV URL is stored; if either check
            // fails, the app goes to Home.
            SplashScreen(onTimeout = {
                if (prefManager.isAutoStartLiveTv() && prefManager.getLastLiveTvUrl() != null) {
                    // This opens the live TV list with autoPlayLastLiveTv set to true. The
                    // MovieList branch forwards the flag to MovieListScreen, and that branch
                    // clears it when the playlist player opens.
                    currentScreen.value = Screen.MovieList("Canlı TV", "api.php?action=live_tv", autoPlayLastLiveTv = true)
                } else {
                    // Home is the destination both when auto-start is off and when no last URL was
                    // saved.
                    currentScreen.value = Screen.Home
                }
            })
        }
        is Screen.Home -> {
            // This is the only branch that reads isTv.
            if (isTv) {
                // Only the TV home gets an exit hook. It sets showExitDialog to true, and nothing
                // in this function sets it back to false.
                TvHomeScreen(
                    onNavigate = { currentScreen.value = it },
                    onExitRequest = { showExitDialog.value = true }
                )
            } else {
                // The phone home gets no exit callback, so showExitDialog is never set from this
                // path.
                HomeScreen(onNavigate = { currentScreen.value = it })
            }
        }
        is Screen.MovieList -> {
            // Back from a list always goes to Home rather than to a stored previous screen.
            // Opening episodes reads currentScreen.value when the callback runs, so the episode
            // screen's back returns to this list. In the playlist path, the copy with auto-play
            // off is written before navigateToPlayer runs, so anything that call reads from
            // currentScreen already sees the cleared flag.
            MovieListScreen(
                title = screen.title,
                action = screen.action,
                onBack = { currentScreen.value = Screen.Home },
                onNavigateToPlayer = { url, source, isIframe, headers, isM3u8, title ->
                    currentScreen.navigateToPlayer(
                        url = url,
                        source = source,
                        isIframe = isIframe,
                        headers = headers,
                        isM3u8 = isM3u8,
                        title = title
                    )
                },
                onNavigateToEpisodes = { url, source, title ->
                    currentScreen.value = Screen.Episodes(url, source, title, currentScreen.value)
                },
                onNavigateToPlayerWithPlaylist = { url, source, isIframe, headers, isM3u8, title, playlist, index ->
                    // The auto-play runs once: back from its player shows the list without it
                    currentScreen.value = screen.copy(autoPlayLastLiveTv = false)
                    currentScreen.navigateToPlayer(
                        url = url,
                        source = source,
                        isIframe = isIframe,
                        headers = headers,
                        isM3u8 = isM3u8,
                        title = title,
                        playlist = playlist,
                        playlistIndex = index
                    )
                },
                autoPlayLastLiveTv = screen.autoPlayLastLiveTv
            )
        }
        is Screen.Search -> {
            // Search follows the same pattern as the list screen but has no playlist route. Back
            // always goes to Home, and episodes record the search screen as the place to return
            // to.
            SearchScreen(
                onBack = { currentScreen.value = Screen.Home },
                onNavigateToPlayer = { url, source, isIframe, headers, isM3u8, title ->
                    currentScreen.navigateToPlayer(
                        url = url,
                        source = source,
                        isIframe = isIframe,
                        headers = headers,
                        isM3u8 = isM3u8,
                        title = title
                    )
                },
                onNavigateToEpisodes = { url, source, title ->
                    currentScreen.value = Screen.Episodes(url, source, title, currentScreen.value)
                }
            )
        }
        is Screen.LiveMatches -> {
            // Live matches pass fallbacks and no headers or m3u8 flag, so those navigateToPlayer
            // arguments are left at their defaults. Back always goes to Home.
            LiveMatchesScreen(
                onBack = { currentScreen.value = Screen.Home },
                onPlay = { url, source, isIframe, title, fallbacks ->
                    currentScreen.navigateToPlayer(
                        url = url,
                        source = source,
                        isIframe = isIframe,
                        title = title,
                        fallbacks = fallbacks
                    )
                }
            )
        }
        is Screen.Episodes -> {
            // Back returns to the screen recorded when episodes opened, or Home if none was
            // stored. remember(screen) keeps one back lambda per screen instance.
            EpisodesScreen(
                url = screen.url,
                source = screen.source,
                title = screen.title,
                onNavigateToPlayer = { url, source, isIframe, episodes, index, headers, isM3u8, title ->
                    currentScreen.navigateToPlayer(
                        url = url,
                        source = source,
                        isIframe = isIframe,
                        episodes = episodes,
                        currentIndex = index,
                        headers = headers,
                        isM3u8 = isM3u8,
                        title = title
                    )
                },
                onBack = remember(screen) { { currentScreen.value = screen.previousScreen ?: Screen.Home } }
            )
        }
        is Screen.Player -> {
            // Back follows previousScreen, falling back to Home when it is null; the lambda is
            // rebuilt only when screen changes.
            PlayerScreen(
                url = screen.url,
                source = screen.source,
                isIframe = screen.isIframe,
                episodes = screen.episodes,
                currentIndex = screen.currentIndex,
                headers = screen.headers,
                isM3u8 = screen.isM3u8,
                title = screen.title,
                fallbacks = screen.fallbacks,
                playlist = screen.playlist,
                playlistIndex = screen.playlistIndex,
                startPosition = screen.startPosition,
                onBack = remember(screen) { { currentScreen.value = screen.previousScreen ?: Screen.Home } }
            )
        }
    }
}
