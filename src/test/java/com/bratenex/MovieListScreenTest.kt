/*
 * Tests the film list screen and MovieListCardPlayAction, the object a list card runs when tapped.
 * The screen tests stub the first page, later pages and play answers, then check three things:
 * paging and de-duplication, the disk cache kept across failures, and the retry countdown. They
 * also cancel a loading dialog. The play tests build MovieListCardPlayAction directly with
 * recording lambdas and shared state holders, then compare the recorded calls to see which route
 * each kind of movie takes: error, episodes, playlist or player.
 */
package com.bratenex

import android.app.Application
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.bratenex.data.Movie
import com.bratenex.data.PreferencesManager
import com.bratenex.data.VideoSourceItem
import com.bratenex.ui.MovieListCardPlayAction
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class MovieListScreenTest {
    @get:Rule val api = ApiTestServer()
    @get:Rule val compose = createEmptyComposeRule()

    /**
     * The key under which the app stores the first films page on disk, with an empty query.
     */
    private val films = "api.php?action=search&query=&category=film"
    private val prefs get() = PreferencesManager(ApplicationProvider.getApplicationContext<Application>())
    /**
     * Builds a success answer in which each title also serves as the URL, with source S; for
     * example, list("Film A") gives one item whose title and url are both "Film A".
     */
    private fun list(vararg titles: String) = """{"status":"success","data":[${titles.joinToString(",") { """{"title":"$it","url":"$it","source":"S"}""" }}]}"""
    private fun requests(part: String) = api.requests.count { (it.path ?: "").contains(part) }
    private fun openFilms() {
        launchApp(touchscreen = true)
        compose.waitForText("Filmler")
        // Filmler matches more than one node on the phone home, so the first is tapped.
        compose.onAllNodesWithText("Filmler").onFirst().performClick()
    }

    @Test
    fun homeButtonOpensListNextPageAppendsNewAndCardAsksForSources() {
        // Page 2 repeats Film B and adds Film C; the empty page 3 ends the paging.
        api.on("page=2", list("Film B", "Film C"))
        api.on("page=3", """{"data":[]}""")
        api.on("action=play", """{"data":{"sources":[{"url":"a.m3u8","label":"Kaynak 1"},{"url":"b.m3u8","label":"Kaynak 2"}]}}""")
        api.on("category=film", list("Film A", "Film B"))
        openFilms()
        compose.waitForText("Film C")
        compose.waitUntil(10_000) { requests("page=3") > 0 }
        // Only later pages carry page=, so the first page adds nothing here; pages 2 and 3 are
        // each asked for once, in order.
        assertEquals(listOf("page=2", "page=3"), api.requests.mapNotNull { Regex("page=\\d+").find(it.path ?: "")?.value })
        // The repeated Film B appears once, so duplicates across pages are dropped.
        assertEquals(1, compose.onAllNodesWithText("Film B").fetchSemanticsNodes().size)
        // The disk cache holds the merged three-title list, not just the first page.
        assertEquals(listOf("Film A", "Film B", "Film C"), prefs.getApiCache(films)?.map { it.title })
        compose.onNodeWithText("Film A").performClick()
        // Two sources in the play answer open the source picker instead of the player.
        compose.waitForText("ALTERNATİF KAYNAK SEÇİN")
        compose.onNodeWithText("Kaynak 2").assertExists()
        // The title used as the URL is sent percent-encoded, with %20 for its space.
        assertTrue(api.requests.any { (it.path ?: "").contains("action=play&url=Film%20A&source=S") })
    }

    @Test
    fun scraperHtmlListOpensSeriesEpisodes() {
        // Scraper answers are HTML cards: the first card has a title and links to episodes, while
        // the second has only a source tag and a title parameter.
        api.on("scraper.php", """
            <a href="episodes.php?url=dizi-x&source=Gain" class="movie-card"><div class="movie-title">Dizi X</div></a>
            <a href="watch.php?url=film-y&title=Film+Y" class="movie-card"><div class="source-tag">Gain</div></a>""")
        launchApp(touchscreen = true)
        compose.waitForText("FİLMLER")
        // The scraper source's home tile is below the fold, so the grid scrolls to it first.
        compose.onAllNodes(hasScrollAction()).onFirst().performScrollToNode(hasText("Gain"))
        compose.onNodeWithText("Gain").performClick()
        // The second card is listed as "Film Y", so the + in its title parameter reads as a space.
        compose.waitForText("Film Y")
        compose.onNodeWithText("Dizi X").performClick()
        compose.waitUntil(10_000) { requests("action=episodes&url=dizi-x&source=Gain") > 0 }
    }

    @Test
    fun diskCacheStaysWhenTheServerFails() {
        // Seeds the disk cache under the first page's key before the app starts.
        prefs.saveApiCache(films, listOf(Movie(title = "Kayıtlı Film", url = "k1")))
        api.on("category=film", "", code = 500)
        openFilms()
        compose.waitForText("Kayıtlı Film")
        // Waits for three failed first-page requests, allowing up to fifteen seconds for the
        // retries.
        compose.waitUntil(15_000) { requests("category=film") >= 3 }
        Thread.sleep(500) // the third failure has been handled
        compose.waitForIdle()
        // The cached film stays and no retry button appears, because cached data is on screen.
        assertTrue(compose.hasText("Kayıtlı Film") && !compose.hasText("TEKRAR DENE"))
    }

    @Test
    fun failedFirstPageShowsErrorAndRetriesAfterFiveSeconds() {
        api.on("category=film", "", code = 500)
        openFilms()
        // With no cache, the error and retry button appear once the failures are handled, which
        // can take up to twenty seconds.
        compose.waitForText("TEKRAR DENE", 20_000)
        assertTrue(compose.hasText("Bağlantı hatası"))
        api.on("category=film", list("Film A"))
        compose.waitForText("Film A", 10_000) // no click: the countdown retries
    }

    @Test
    fun cancellingTheLoadingDialogOpensNoPlayer() {
        api.on("page=", """{"data":[]}""")
        // The 1.5 s delay keeps the loading dialog open long enough to cancel it.
        api.on("action=play", """{"data":{"stream_url":"${api.url("/s/a.mp4")}"}}""", delayMillis = 1500)
        api.on("category=film", list("Film A"))
        openFilms()
        compose.waitForText("Film A")
        compose.onNodeWithText("Film A").performClick()
        compose.waitForText("Yayın hazırlanıyor")
        compose.onNodeWithText("İptal").performClick()
        Thread.sleep(2500) // past the answer's delay
        compose.waitForIdle()
        // Cancelling opens no player and never fetches the stream the late answer names.
        assertTrue(!compose.hasText("◀ Geri") && api.requests.none { it.path == "/s/a.mp4" })
        compose.onNodeWithText("Film A").assertExists()
    }

    // MovieListCardPlayAction, branch by branch; calls records what the card asked for.
    private val calls = mutableListOf<String>()
    /**
     * error, sources and selector receive what play() sets, so tests read them after each call.
     */
    private val error = mutableStateOf<String?>(null)
    private val sources = mutableStateOf<List<VideoSourceItem>>(emptyList())
    private val selector = mutableStateOf(false)
    /**
     * play runs the action to completion with runBlocking, so every recorded call and state change
     * is in place before the next line runs.
     */
    private fun play(movie: Movie, isLive: Boolean = false, all: List<Movie>? = null) = MovieListCardPlayAction(movie,
        { u, s, t -> calls += "episodes $u $s $t" }, isLive,
        { u, s, i, h, m, t, l, idx -> calls += "playlist $u $s $i $h $m $t ${l.size} $idx" }, all, 1,
        { u, s, i, h, m, t -> calls += "player $u $s $i $h $m $t" },
        mutableStateOf(false), error, sources, selector).also { runBlocking { it.play() } }

    @Test
    fun playEmptyUrlSeriesAndLiveChannel() {
        // A movie with no URL records no call and only sets the error text.
        play(Movie(title = "Boş"))
        assertEquals("Yayın yok ya da kaldırılmıştır", error.value)
        // The episodes link's own url and source, d1 and S2, take precedence over the movie's url
        // and source.
        play(Movie(title = "Dizi", url = "d", link = "episodes.php?url=d1&source=S2", source = "S"))
        val ch = Movie(title = "Kanal", url = "http://127.0.0.1:18765/c.m3u8", source = "TV")
        // A live channel goes to the playlist call with the whole list, recorded as 2 items.
        play(ch, isLive = true, all = listOf(ch, ch))
        assertEquals(listOf("episodes d1 S2 Dizi", "playlist http://127.0.0.1:18765/c.m3u8 TV false null true Kanal 2 1"), calls)
    }

    @Test
    fun playFilmStreamSourcesAndLocalFallback() {
        // A single stream answer passes its URL, headers and HLS flag straight to the player.
        api.on("url=f1", """{"data":{"stream_url":"http://127.0.0.1:18765/f.m3u8","headers":{"Referer":"r"},"is_m3u8":true}}""")
        api.on("url=f2", """{"data":{"sources":[{"url":"x.mp4","label":"A"},{"url":"y.m3u8","label":"B","source":"SB"}]}}""")
        api.on("url=f3", """{"data":{}}""")
        play(Movie(title = "F", url = "f1", source = "S"))
        // A sources answer opens the selector. Playing its second entry uses that entry's own
        // source, SB, not the movie's.
        play(Movie(title = "F", url = "f2", source = "S")).playSource(sources.value[1])
        assertTrue(selector.value)
        // An answer with no data fields, like a failed call, falls back to a URL built from the
        // movie's url. The fallback is recorded with the third value true and no headers.
        play(Movie(title = "F", url = "f3", source = "S"))
        play(Movie(title = "F", url = "f4", source = "S")) // 404: the call fails
        assertEquals(listOf(
            "player http://127.0.0.1:18765/f.m3u8 S false {Referer=r} true F",
            "player y.m3u8 SB false null true F",
            "player https://media-host.example/app/f3 S true null false F",
            "player https://media-host.example/app/f4 S true null false F"), calls)
    }
}
