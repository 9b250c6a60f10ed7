/*
 * Covers the live matches list and the series episode list, from tapping an item through to the
 * stream URL the player requests. Each test first registers answers with api.on, then navigates
 * from the home screen with openMatches or openSeries. It then proves what happened from the
 * recorded requests: which stream was fetched, with which header, or that nothing was fetched.
 * Player retries run on Robolectric's paused main looper, so one test moves the looper's clock by
 * hand.
 */
package com.bratenex

import android.os.Looper
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.bratenex.data.DataCache
import com.bratenex.data.Episode
import com.bratenex.data.EpisodesData
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

@RunWith(AndroidJUnit4::class)
class LiveMatchesEpisodesTest {
    @get:Rule val api = ApiTestServer()
    @get:Rule val compose = createEmptyComposeRule()

    private fun path(r: okhttp3.mockwebserver.RecordedRequest) = java.net.URLDecoder.decode(r.path ?: "", "UTF-8")
    /**
     * Waits as requested does, then returns the first matching request so the caller can read its
     * headers.
     */
    private fun request(part: String) = compose.waitUntil(10_000) { api.requests.any { path(it).contains(part) } }
        .let { api.requests.first { path(it).contains(part) } }

    /** Home → Maçlar, until the match with this title shows. */
    private fun openMatches(title: String) {
        launchApp(touchscreen = true)
        compose.waitForText("FİLMLER")
        // The first scrollable node is the home grid; Maçlar sits below the fold and would not be
        // composed without the scroll.
        compose.onAllNodes(hasScrollAction()).onFirst().performScrollToNode(hasText("Maçlar"))
        compose.onNodeWithText("Maçlar").performClick()
        compose.waitForText(title)
    }

    @Test
    fun maclarListsMatchesAndClickPlaysWithFallbacks() {
        // One match with a primary URL and one labelled fallback; each URL points back at the test
        // server, so playing it shows up as a recorded request.
        api.on("action=live_matches", """{"status":"success","data":[{"match":"Galatasaray - Fenerbahçe","league":"Süper Lig","time":"CANLI",
            "url":"${api.url("/live/m1.mp4")}","fallbacks":[{"label":"Yedek","url":"${api.url("/live/m1b.mp4")}"}]}]}""")
        openMatches("Galatasaray - Fenerbahçe")
        // The subtitle joins the league and the time with a bullet, as in "Süper Lig • CANLI".
        compose.onNodeWithText("Süper Lig • CANLI").assertExists()
        compose.onNodeWithText("Galatasaray - Fenerbahçe").performClick()
        // Tapping plays the primary URL first, not the fallback.
        request("/live/m1.mp4")
        // Kaynaklar is the player's sources control, and the match title stays visible in the
        // player.
        compose.waitForText("Kaynaklar")
        compose.onNodeWithText("Galatasaray - Fenerbahçe").assertExists()
    }

    @Test
    fun failingMatchStreamIsRetriedThenItsFallbackPlays() {
        api.on("action=live_matches", """{"status":"success","data":[{"match":"Kartallar - Martılar","time":"CANLI",
            "url":"${api.url("/live/m2.m3u8")}","fallbacks":[{"label":"Alternatif A","url":"${api.url("/live/m2a.mp4")}"}]}]}""")
        openMatches("Kartallar - Martılar")
        compose.onNodeWithText("Kartallar - Martılar").performClick()
        // The player's clock is the device clock, which Robolectric moves only when told to
        compose.waitUntil(30_000) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)); api.requests.any { it.path == "/live/m2a.mp4" } }
        // The HLS stand-in loads the playlist once a try: the first load and three retries
        assertTrue(api.requests.count { it.path == "/live/m2.m3u8" } >= 4)
    }

    /** Home → Filmler → a series, whose episodes the server answers with this body. */
    private fun openSeries(episodes: String) {
        // Later list pages answer with no items, so only the first page's single series is shown.
        api.on("page=", """{"data":[]}""")
        // The item's link carries url=dizi-kg and source=dizi, which the app passes on to the
        // action=episodes request checked below.
        api.on("category=film", """{"status":"success","data":[{"title":"Kuzey Güney","type":"series","url":"episodes.php?url=dizi-kg&source=dizi"}]}""")
        api.on("action=episodes", episodes)
        launchApp(touchscreen = true)
        compose.waitForText("Filmler")
        // Filmler can match more than one node on the phone home, so the first one is tapped.
        compose.onAllNodesWithText("Filmler").onFirst().performClick()
        compose.waitForText("Kuzey Güney")
        compose.onNodeWithText("Kuzey Güney").performClick()
    }

    /** Home → Filmler → a series → its episodes; clicks the second episode of season 1. */
    private fun openSecondEpisode() {
        // Season 1 has two episodes and season 2 has one, so both a second episode and a second
        // season tab exist.
        openSeries("""{"status":"success","data":{"seasons":{"1":[{"title":"1x1 Başlangıç","url":"${api.url("/watch/e1.mp4")}"},
            {"title":"1x2 Veda","url":"${api.url("/watch/e2.mp4")}"}],"2":[{"title":"2x1 Dönüş","url":"${api.url("/watch/e3.mp4")}"}]}}}""")
        compose.waitForText("1x2 Veda")
        compose.onNodeWithText("2. Sezon").assertExists()
        request("action=episodes&url=dizi-kg&source=dizi")
        // Tapping the second episode, index 1, starts resolving its stream.
        compose.onNodeWithText("1x2 Veda").performClick()
    }

    @Test
    fun episodeFromListPlaysWithItsTitleAndIndex() {
        api.on("action=play", """{"status":"success","data":{"stream_url":"${api.url("/s/e2.mp4")}"}}""")
        openSecondEpisode()
        // The previous-episode control marks the player being open on this episode.
        compose.waitForText("◀ Önceki Bölüm")
        compose.onNodeWithText("1x2 Veda").assertExists()
        // The source value must not leak into visible text; hasText matches substrings, so any
        // text containing it would fail the check.
        assertFalse(compose.hasText("dizi"))
        // The resolver gets the episode's own URL and the series' source.
        request("action=play&url=${api.url("/watch/e2.mp4")}&source=dizi")
    }

    @Test
    fun secondResolverPlaysItsStreamWithItsHeaders() {
        // The first resolver fails, so the app moves on to the ask_vid resolver.
        api.on("action=play", """{"status":"error"}""")
        api.on("action=ask_vid", """{"status":"success","data":{"stream_url":"${api.url("/s/ask.mp4")}","headers":{"Referer":"ask"}}}""")
        openSecondEpisode()
        // The Referer from ask_vid's headers map must be sent with the stream request.
        assertEquals("ask", request("/s/ask.mp4").getHeader("Referer"))
        compose.waitForText("◀ Önceki Bölüm")
    }

    @Test
    fun failingResolversPlayTheEpisodeUrl() {
        // Both resolvers fail, the second with an empty body and status 500.
        api.on("action=play", """{"status":"error"}""")
        api.on("action=ask_vid", "", code = 500)
        openSecondEpisode()
        // With no resolved stream, the player falls back to the episode's own URL.
        request("/watch/e2.mp4")
        compose.waitForText("1x2 Veda")
    }

    @Test
    fun cancellingTheLoadingDialogOpensNoPlayer() {
        // The 1.5 s delay keeps the loading dialog open long enough to cancel it.
        api.on("action=play", """{"status":"success","data":{"stream_url":"${api.url("/s/e2.mp4")}"}}""", delayMillis = 1500)
        openSecondEpisode()
        compose.waitForText("Yayın hazırlanıyor")
        compose.onNodeWithText("İptal").performClick()
        // 2500 ms of real time is longer than the 1500 ms delay, so the late answer has already
        // arrived when the checks run.
        Thread.sleep(2500) // past the answer's delay
        compose.waitForIdle()
        assertFalse(compose.hasText("◀ Önceki Bölüm"))
        // Neither the resolved stream nor the episode URL fallback may be fetched after
        // cancelling.
        assertFalse(api.requests.any { it.path == "/s/e2.mp4" || it.path == "/watch/e2.mp4" })
        compose.onNodeWithText("1x2 Veda").assertExists()
    }

    @Test
    fun failedRefreshKeepsTheCachedEpisodes() {
        // Seeds the in-memory episode cache under the series' url value, dizi-kg, before the app
        // asks the server.
        DataCache.getEpisodeCache()["dizi-kg"] = EpisodesData(seasons = mapOf("1" to listOf(Episode(title = "1x1 Kayıtlı"))))
        openSeries("""{"status":"error","message":"Bölümler bulunamadı"}""")
        request("action=episodes&url=dizi-kg&source=dizi")
        Thread.sleep(500) // the failed answer has been handled
        compose.waitForIdle()
        // The error answer's message must not replace the cached list on screen.
        assertFalse(compose.hasText("Bölümler bulunamadı"))
        compose.onNodeWithText("1x1 Kayıtlı").assertExists()
    }
}
