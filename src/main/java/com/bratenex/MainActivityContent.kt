/*
 * Builds the app's root Compose UI, where one screen state drives an animated switch between
 * screens and remembered flags decide which dialogs (exit, update, announcement, ad) are drawn
 * above it. On first composition a launched effect runs the update check and hands it the update
 * and announcement state holders that gate their dialogs. Two back handlers split back presses: on
 * Home they open the exit dialog, and on other screens except Splash they move to a parent screen.
 * The companion's navigateToPlayer extension resolves a stream URL and replaces the screen with a
 * Player that records the screen it was opened from.
 */
package com.bratenex

import androidx.activity.compose.BackHandler
import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.AnimatedContentTransitionScope
import androidx.compose.animation.ContentTransform
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.togetherWith
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.window.Dialog
import com.bratenex.data.Episode
import com.bratenex.data.FallbackSource
import com.bratenex.data.Movie
import com.bratenex.data.PreferencesManager
import com.bratenex.data.UpdateInfo
import com.bratenex.ui.Screen
import com.bratenex.ui.StartupAnnouncementDialog
import com.bratenex.ui.UpdateDialog
import com.bratenex.ui.resolveStreamUrl
import com.bratenex.utils.AdBlockerDialog
import com.bratenex.utils.AdIncompleteDialog
import com.bratenex.utils.UpdateManager
import com.bratenex.utils.rememberIsTv
import kotlinx.coroutines.launch

/**
 * Implements the composable function type, so an instance can be passed wherever a composable
 * lambda is expected; the activity is kept only to hand to the exit dialog.
 */
class MainActivityContent(
    private val activity: MainActivity
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        val context = LocalContext.current
        val isTv = rememberIsTv()
        val prefManager = remember { PreferencesManager(context) }

        // Starts at Splash; every navigation writes this one state, and both back handlers and the
        // AnimatedContent below read it.
        val currentScreen = remember { mutableStateOf<Screen>(Screen.Splash) }
        val showExitDialog = remember { mutableStateOf(false) }

        if (showExitDialog.value) {
            Dialog(
                onDismissRequest = { showExitDialog.value = false }
            ) {
                // Builds an ExitDialogSurface and immediately invokes it as the dialog's content,
                // passing the flag so the surface can close itself.
                ExitDialogSurface(activity, showExitDialog)()
            }
        }
        val showAdBlockerDialog = remember { mutableStateOf(false) }
        val showAdIncompleteDialog = remember { mutableStateOf(false) }

        val scope = rememberCoroutineScope()
        val updateManager = remember { UpdateManager(context) }
        val updateInfo = remember { mutableStateOf<UpdateInfo?>(null) }
        val showUpdateDialog = remember { mutableStateOf(false) }
        // Holds -1 until a download starts; here it is only handed to UpdateDownloader and shown
        // by the dialog.
        val downloadProgress = remember { mutableStateOf(-1) }
        val announcementInfo = remember { mutableStateOf<Map<String, Any>?>(null) }
        val showAnnouncementDialog = remember { mutableStateOf(false) }

        // Keyed on Unit, so the check runs once when this content enters composition, not on each
        // recomposition.
        LaunchedEffect(Unit) {
            MainActivityUpdateCheck(updateManager, prefManager, context, updateInfo, showUpdateDialog, announcementInfo, showAnnouncementDialog)()
        }

        // Needs both the flag and a non-null info, so the dialog never opens without data; a
        // missing version name or force flag falls back to a default.
        if (showUpdateDialog.value && updateInfo.value != null) {
            UpdateDialog(
                updateMessage = updateInfo.value?.updateMessage,
                versionName = updateInfo.value?.versionName ?: "",
                isForce = updateInfo.value?.isForce ?: false,
                downloadProgress = downloadProgress.value,
                onDownloadClick = { scope.launch { UpdateDownloader(updateInfo, updateManager, downloadProgress)() } },
                onDismissRequest = { showUpdateDialog.value = false }
            )
        }

        // On dismiss, the announcement's message entry is stored as the last viewed one before the
        // dialog hides.
        if (showAnnouncementDialog.value && announcementInfo.value != null) {
            StartupAnnouncementDialog(
                announcement = announcementInfo.value!!,
                onDismissRequest = {
                    val msg = announcementInfo.value!!["message"]?.toString() ?: ""
                    prefManager.saveLastViewedAnnouncement(msg)
                    showAnnouncementDialog.value = false
                }
            )
        }

        // Enabled only on Home, where back asks to exit instead of leaving at once.
        BackHandler(enabled = currentScreen.value is Screen.Home) {
            showExitDialog.value = true
        }
        
        // Its condition never overlaps the Home handler's; on Splash neither handler here is
        // enabled.
        BackHandler(enabled = currentScreen.value !is Screen.Home && currentScreen.value !is Screen.Splash) {
            // Player and Episodes return to the screen they recorded, or Home if none; for
            // example, a Player opened from Episodes goes back to Episodes, and back again goes to
            // that Episodes' own previous screen.
            val parentScreen = when (val screen = currentScreen.value) {
                is Screen.Player -> screen.previousScreen ?: Screen.Home
                is Screen.Episodes -> screen.previousScreen ?: Screen.Home
                is Screen.MovieList -> Screen.Home
                is Screen.Search -> Screen.Home
                is Screen.LiveMatches -> Screen.Home
                else -> Screen.Home
            }
            currentScreen.value = parentScreen
        }
        if (showAdBlockerDialog.value) {
            AdBlockerDialog(onDismissRequest = { showAdBlockerDialog.value = false })
        }
        if (showAdIncompleteDialog.value) {
            AdIncompleteDialog(onDismissRequest = { showAdIncompleteDialog.value = false })
        }

        // TV'de animasyon süresini kısalt
        val animDuration = if (isTv) 150 else 250
        // Remembered per duration, so the spec is rebuilt only when the TV flag changes; on TV
        // both fades run together over 150 ms.
        val transitionSpec: AnimatedContentTransitionScope<Screen>.() -> ContentTransform = remember(animDuration) {
            {
                fadeIn(animationSpec = tween(animDuration)) togetherWith
                fadeOut(animationSpec = tween(animDuration))
            }
        }

        // The content lambda renders the screen it is given, not currentScreen.value, so the
        // outgoing screen keeps drawing its own state while it fades out.
        AnimatedContent(
            targetState = currentScreen.value,
            transitionSpec = transitionSpec,
            label = "screen_transition"
        ) { screen ->
            MainScreenContent(
                isTv = isTv,
                prefManager = prefManager,
                currentScreen = currentScreen,
                showExitDialog = showExitDialog,
                screen = screen
            )
        }
    }

    companion object {
        /**
         * Extension on the screen state, so callers navigate by writing the same state the root
         * content observes.
         */
        fun MutableState<Screen>.navigateToPlayer(
            url: String,
            source: String?,
            isIframe: Boolean? = null,
            episodes: List<Episode>? = null,
            currentIndex: Int = -1,
            headers: Map<String, String>? = null,
            isM3u8: Boolean = false,
            title: String? = null,
            fallbacks: List<FallbackSource>? = null,
            playlist: List<Movie>? = null,
            playlistIndex: Int = -1,
            startPosition: Long = 0L
        ) {
            val (finalUrl, resolvedIsIframe) = resolveStreamUrl(url)
            // An explicit isIframe argument overrides what URL resolution decided.
            val finalIsIframe = isIframe ?: resolvedIsIframe
            // Checks the resolved URL case-insensitively, so a path ending in INDEX.M3U8 sets the
            // flag even when the caller passed false.
            val finalIsM3u8 = isM3u8 || finalUrl.lowercase().contains(".m3u8")
            
            // value is read before it is replaced, so the new Player keeps the
            // screen it was opened from, and the back handler returns there.
            value = Screen.Player(
                finalUrl, 
                source, 
                finalIsIframe,
                value,
                episodes,
                currentIndex,
                headers,
                finalIsM3u8,
                title,
                fallbacks,
                playlist,
                playlistIndex,
                startPosition
            )
        }
    }
}
