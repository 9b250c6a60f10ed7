/*
 * Tests PlayerScreen on its own and as the app opens it: live TV auto-start and channel zapping,
 * iframe pages, HLS variants, the ad blocker check, fallback switching, the next episode and
 * saving on exit. Media is served by the test server, and short silent WAV bodies built by wav
 * give ended or resumable streams. The player's clock only moves when the main looper is idled, so
 * waits go through until, and key presses go through dispatchKeyEvent. Premium is set in most
 * tests so that the ad step is skipped.
 */
package com.bratenex

import android.app.Application
import android.net.Uri
import android.os.Looper
import android.view.KeyEvent
import android.webkit.WebResourceRequest
import androidx.activity.compose.setContent
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.espresso.Espresso
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.bratenex.data.Episode
import com.bratenex.data.FallbackSource
import com.bratenex.data.PreferencesManager
import com.bratenex.ui.PlayerScreen
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

@RunWith(AndroidJUnit4::class)
class PlayerScreenTest {
    @get:Rule val api = ApiTestServer()
    @get:Rule val compose = createEmptyComposeRule()
    /**
     * Stored preferences set up auto-start and premium before launch and are read back after
     * playback.
     */
    private val prefs = PreferencesManager(ApplicationProvider.getApplicationContext<Application>())
    /**
     * PlayerScreen is composed only while this is true; its back callback sets it false.
     */
    private val shown = mutableStateOf(true)

    // The ad check looks this host up: surefire's plain address (no lookup) is no blocker, a loopback one is.
    @After fun noBlocker() { System.setProperty("bratenex.ad.host", "192.0.2.1") }

    // The player's clock is the device clock, which Robolectric moves only when told to
    private fun until(condition: () -> Boolean) = compose.waitUntil(10_000) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10)); condition() }
    /**
     * Waits for an exact path, moving the player's clock while it polls.
     */
    private fun requested(path: String) = until { api.requests.any { it.path == path } }
    private fun ActivityScenario<MainActivity>.key(code: Int) {
        // Sends a full press, down then up, then waits for Compose to settle.
        onActivity { it.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, code)); it.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, code)) }
        compose.waitForIdle()
    }

    /** The player as MainScreenContent shows it; leaving it (onBack) removes it. */
    private fun player(url: String, source: String? = null, isIframe: Boolean = false, episodes: List<Episode>? = null, title: String? = null, fallbacks: List<FallbackSource>? = null, startPosition: Long = 0L) =
        launchApp(touchscreen = true).also { scenario ->
            scenario.onActivity { it.setContent { if (shown.value) PlayerScreen(url, source, isIframe, episodes, if (episodes == null) -1 else 0, null, false, title, fallbacks, null, -1, startPosition) { shown.value = false } } }
        }

    // 16-bit mono silence at 4352 Hz (8704 bytes a second); every header byte stays below 0x80, so it travels as a String body.
    private fun wav(bytes: Int): String {
        // Encodes v as n characters, least significant byte first; le(16, 4) gives the characters
        // 16, 0, 0, 0.
        fun le(v: Int, n: Int) = (0 until n).map { ((v shr (8 * it)) and 0xFF).toChar() }.joinToString("")
        // A standard RIFF/WAVE header is followed by bytes of zero samples. Its fields are the
        // sizes, PCM format, one channel, the sample and byte rates, 2-byte frames and 16 bits per
        // sample. wav(8704) is one second long.
        return "RIFF" + le(36 + bytes, 4) + "WAVEfmt " + le(16, 4) + le(1, 2) + le(1, 2) + le(4352, 4) + le(8704, 4) + le(2, 2) + le(16, 2) + "data" + le(bytes, 4) + "\u0000".repeat(bytes)
    }

    @Test
    fun liveTvStartPlaysLastChannelAndUpKeyZapsToTheNext() {
        // Channels 1 and 2 are in category Ulusal and channel 3 in Spor.
        val channels = (1..3).joinToString(",") { """{"title":"Kanal $it","url":"${api.url("/live/ch$it.mp4")}","category":"${if (it < 3) "Ulusal" else "Spor"}"}""" }
        api.on("live_tv", """{"status":"success","data":[$channels]}""")
        prefs.setAutoStartLiveTv(true)
        // With auto-start on and a stored last channel, launching opens the player on channel 1
        // without touching the home screen.
        prefs.setLastLiveTvUrl(api.url("/live/ch1.mp4"))
        val scenario = launchApp(touchscreen = true)
        requested("/live/ch1.mp4")
        // Auto-started live TV shows no ad.
        assertTrue(!compose.hasText("Reklam"))
        // Up moves to the next channel in the list, and the new URL is stored as the last one.
        scenario.key(KeyEvent.KEYCODE_DPAD_UP)
        requested("/live/ch2.mp4")
        assertEquals(api.url("/live/ch2.mp4"), prefs.getLastLiveTvUrl())
        // Enter opens the channel list with its favourites and category headings.
        scenario.key(KeyEvent.KEYCODE_ENTER)
        compose.waitForText("FAVORİLER")
        compose.onNodeWithText("Spor").assertExists()
    }

    @Test
    fun channelFromTheListIsStoredAndAutoStartPlaysItOnceThenBackTwiceGoesHome() {
        val channels = (1..2).joinToString(",") { """{"title":"Kanal $it","url":"${api.url("/live/ch$it.mp4")}"}""" }
        api.on("live_tv", """{"status":"success","data":[$channels]}""")
        launchApp(touchscreen = true)
        compose.waitForText("FİLMLER")
        // The live TV entry is below the fold of the home grid.
        compose.onAllNodes(hasScrollAction()).onFirst().performScrollToNode(hasText("Canlı TV"))
        compose.onNodeWithText("Canlı TV").performClick()
        compose.waitForText("Kanal 2")
        compose.onNodeWithText("Kanal 2").performClick()
        requested("/live/ch2.mp4")
        assertEquals(api.url("/live/ch2.mp4"), prefs.getLastLiveTvUrl())
        // Closes the first launch and takes it off the teardown list, so only the relaunched app
        // plays.
        launchedScenarios.removeLast().close()
        prefs.setAutoStartLiveTv(true)
        // Only requests made after this count as a play from the relaunch.
        val plays = api.requests.size
        launchApp(touchscreen = true)
        until { api.requests.drop(plays).any { it.path == "/live/ch2.mp4" } }
        compose.waitForText("Kanallar")
        // Moves the Compose clock one second so the list overlay shown on start has faded before
        // back is pressed.
        compose.mainClock.advanceTimeBy(1000) // the list has faded out
        // The first back stays inside the live TV screen, and the second returns to the home
        // screen.
        Espresso.pressBack()
        compose.waitForText("Kanal 1")
        compose.waitForIdle()
        assertTrue(!compose.hasText("Kanallar"))
        Espresso.pressBack()
        compose.waitForText("FİLMLER")
    }

    @Test
    fun iframeLoadsWithSourceRefererAndHandsItsStreamToExoPlayer() {
        // Premium skips the ad step, so the iframe loads at once.
        prefs.setPremium(true)
        val scenario = player(api.url("/embed/1"), source = "filmhane", isIframe = true)
        compose.waitForIdle()
        val webView = scenario.webView()!!
        assertEquals(api.url("/embed/1"), shadowOf(webView).lastLoadedUrl)
        // The Referer comes from the source name, not from the embed address.
        assertEquals("https://www.filmhane.shop/", shadowOf(webView).lastAdditionalHttpHeaders["Referer"])
        // Calls the client as WebView would for a media request inside the page; the player should
        // then fetch that URL itself with the page's Referer.
        webView.webViewClient.shouldInterceptRequest(webView, object : WebResourceRequest {
            override fun getUrl() = Uri.parse(api.url("/v/page.mp4"))
            override fun isForMainFrame() = false
            override fun isRedirect() = false
            override fun hasGesture() = false
            override fun getMethod() = "GET"
            override fun getRequestHeaders() = mapOf("Referer" to "https://embed.example/")
        })
        requested("/v/page.mp4")
        assertEquals("https://embed.example/", api.requests.first { it.path == "/v/page.mp4" }.getHeader("Referer"))
    }

    @Test
    fun premiumPlaysAtOnceEvenBehindABlocker() {
        // A loopback answer for the ad host counts as a blocker.
        System.setProperty("bratenex.ad.host", "127.0.0.1")
        prefs.setPremium(true)
        player(api.url("/v/a.mp4"))
        requested("/v/a.mp4")
        // Premium plays without showing the blocker dialog.
        assertTrue(!compose.hasText("Reklam Engelleyici"))
    }

    @Test
    fun hlsStreamFollowsItsFirstVariantAndPlaysTheSegmentsInOrder() {
        prefs.setPremium(true)
        // A master playlist with two variants, the lower bandwidth one listed first.
        api.on("/tv/index.m3u8", "#EXTM3U\n#EXT-X-STREAM-INF:BANDWIDTH=800000\nlow/index.m3u8\n#EXT-X-STREAM-INF:BANDWIDTH=1600000\nhigh/index.m3u8\n")
        // The low variant lists two one-second segments and ends.
        api.on("/tv/low/index.m3u8", "#EXTM3U\n#EXT-X-TARGETDURATION:1\n#EXTINF:1.0,\ns0.wav\n#EXTINF:1.0,\ns1.wav\n#EXT-X-ENDLIST\n")
        // One answer serves both segment paths, each one second of silence.
        api.on("/tv/low/s", wav(8704))
        player(api.url("/tv/index.m3u8"))
        // s1 is requested only after s0 has played, so this shows the segments are played in
        // order.
        requested("/tv/low/s1.wav")
        assertTrue(api.requests.none { it.path!!.startsWith("/tv/high/") } && !compose.hasText("Hata"))
    }

    @Test
    fun blockerShowsItsDialogAndTheAdThenLetsPlaybackStart() {
        System.setProperty("bratenex.ad.host", "127.0.0.1")
        player(api.url("/v/a.mp4"))
        compose.waitForText("Reklam Engelleyici Algılandı")
        // Playback waits behind the blocker dialog.
        assertTrue(api.requests.none { it.path == "/v/a.mp4" })
        compose.onNodeWithText("Reklamı İzle").performClick()
        requested("/v/a.mp4")
    }

    @Test
    fun leftKeyOnTheFirstFallbackWrapsToTheLastAndEnterListsThem() {
        prefs.setPremium(true)
        // Three fallbacks, a, b and c; playback starts on a, the first.
        val fallbacks = listOf("a", "b", "c").map { FallbackSource("Kaynak $it", api.url("/v/$it.mp4")) }
        val scenario = player(api.url("/v/a.mp4"), fallbacks = fallbacks)
        requested("/v/a.mp4")
        // Left from the first source wraps round to the last, c.
        scenario.key(KeyEvent.KEYCODE_DPAD_LEFT)
        requested("/v/c.mp4")
        // Enter lists all the sources.
        scenario.key(KeyEvent.KEYCODE_ENTER)
        compose.waitForText("Kaynak b")
    }

    @Test
    fun nextEpisodeStartsWithItsHeadersWhenOneEnds() {
        prefs.setPremium(true)
        // A one-second first episode ends quickly and triggers the next episode.
        api.on("/v/ep1.wav", wav(8704))
        api.on("action=play", """{"status":"success","data":{"stream_url":"${api.url("/v/ep2.mp4")}","type":"mp4","headers":{"Referer":"https://ep.example/"}}}""")
        val episodes = listOf(Episode(title = "Bölüm 1", url = "https://site.example/ep1"), Episode(title = "Bölüm 2", url = "https://site.example/ep2"))
        player(api.url("/v/ep1.wav"), source = "dizipal", episodes = episodes, title = "Dizi - Bölüm 1")
        requested("/v/ep2.mp4")
        // The next episode is resolved with the series source and its URL encoded with Uri.encode.
        assertTrue(api.requests.any { it.path!!.contains("action=play") && it.path!!.contains("source=dizipal") && it.path!!.contains(Uri.encode("https://site.example/ep2")) })
        assertEquals("https://ep.example/", api.requests.first { it.path == "/v/ep2.mp4" }.getHeader("Referer"))
        // The title follows the new episode, from "Bölüm 1" to "Bölüm 2".
        compose.onNodeWithText("Dizi - Bölüm 2").assertExists()
    }

    @Test
    fun leavingSavesPositionAndHistory() {
        prefs.setPremium(true)
        // 0x500000 bytes at 8704 bytes a second is about 602 seconds, longer than the 300-second
        // resume point.
        api.on("/v/film.wav", wav(0x500000))
        val url = api.url("/v/film.wav")
        player(url, title = "Film", startPosition = 300_000L)
        // Resuming past the buffered part makes the player ask for the stream again from there
        until { api.requests.count { it.path == "/v/film.wav" } == 2 }
        Espresso.pressBack()
        compose.waitForIdle()
        // The saved position is at least the start position, because playback resumed there.
        assertTrue(prefs.getPlaybackPosition(url) >= 300_000L)
        // History holds exactly one entry, pairing the title with the played URL.
        assertEquals(listOf("Film" to url), prefs.getWatchHistory().map { it.title to it.url })
    }
}
